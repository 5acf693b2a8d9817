/*
 * Drives GotoActivity under Robolectric. Each test seeds the target values in GotoMapPref and the
 * default user preferences, then launches the screen through RunScreen. The panel's drawing is
 * checked through DrawLog, timed redraws through the main looper's simulated clock, and the
 * proximity alert through shadowed MediaPlayer creation. Menu toggles are checked through toasts
 * and stored preferences, and the Panel's formatting helpers are called directly.
 */
package norvolin.handygpswearfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GotoActivityTest {

    /**
     * Built anew for each test, since JUnit makes one instance per test method.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(ctx);
    final SharedPreferences gotoMap = ctx.getSharedPreferences("GotoMapPref", Context.MODE_PRIVATE);

    // Target "Cairn" 1234 m away at 5 deg true, declination 10 deg, travelling towards 275 deg.
    GotoActivity start(float fSpeed) throws Exception {
        // commit writes synchronously, so the values are stored before the activity reads them at
        // launch.
        gotoMap.edit().putString("TargetWaypoint", "Cairn").putFloat("TargetDistance", 1234)
                .putFloat("TargetDirection", 5).putFloat("DirectionOfTravel", 275)
                .putFloat("SpeedOfTravel", fSpeed).commit();
        user.edit().putFloat("MagDeclination", 10).commit();
        return (GotoActivity) RunScreen.launch("GotoActivity");
    }

    static void idle(int nSeconds) {
        // Advances the paused main looper's clock and runs every task that falls due, so periodic
        // redraws happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(nSeconds));
    }

    @Test
    public void standingShowsMagneticHeadingOverBlackAndWhiteFaceAndPointer() throws Exception {
        GotoActivity activity = start(0);
        DrawLog log = DrawLog.of(activity.m_panel);

        assertTrue(log.texts.contains("Cairn"));
        assertTrue(log.texts.contains("1.234 km"));
        // 5 - 10 = -5 wraps to 355, not 356
        assertTrue(log.texts.toString(), log.texts.contains("Head 355\u00B0 (mag)"));
        // Speed 0 selects m_bitmapCompassBW as the first bitmap drawn.
        assertEquals(activity.m_bitmapCompassBW, log.images.get(0).bitmap());
        // The target is 90 deg right of the direction of travel: the pointer's shaft points right.
        DrawLog.Line shaft = log.lines.get(0);
        assertEquals(3, log.lines.size());
        // The shaft must run more than 30 px to the right and stay level within 1 px.
        assertTrue(shaft.x2() > shaft.x1() + 30);
        assertEquals(shaft.y1(), shaft.y2(), 1);
    }

    @Test
    public void movingShowsImperialSpeedAndEtaOverColourFace() throws Exception {
        // Imperial units in the coarse form: 1234 m / 0.3048 is 4048.6 ft, shown as 4049 ft.
        user.edit().putBoolean("Metric", false).putBoolean("ShowAccurateOdometer", false).commit();
        GotoActivity activity = start(36);
        DrawLog log = DrawLog.of(activity.m_panel);

        assertTrue(log.texts.toString(), log.texts.contains("4049 ft"));
        // A speed of 36 is 10 m/s, as the ETA below takes it; 10 m/s is 22.4 mph, shown as 22.
        assertTrue(log.texts.contains("Speed: 22 m/h"));
        // 1234 m at 10 m/s is 123 s
        assertTrue(log.texts.contains("ETA: 2 mins"));
        // A non-zero speed selects the colour compass instead.
        assertEquals(activity.m_bitmapCompass, log.images.get(0).bitmap());
    }

    @Test
    public void redrawsEverySecondUntilBack() throws Exception {
        GotoActivity activity = start(0);
        // Clears the flag so that only invalidations from the coming second count.
        shadowOf(activity.m_panel).clearWasInvalidated();
        idle(1);
        assertTrue(shadowOf(activity.m_panel).wasInvalidated());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(activity.m_panel).clearWasInvalidated();
        idle(3);
        assertFalse(shadowOf(activity.m_panel).wasInvalidated());

        // Left another way, here by a rotation: the old screen's updates stop too.
        activity = start(0);
        // activity still names the old instance, so the checks that follow are on its panel.
        activity.recreate();
        shadowOf(activity.m_panel).clearWasInvalidated();
        idle(3);
        assertFalse(shadowOf(activity.m_panel).wasInvalidated());
    }

    @Test
    public void proximityAlertSoundsOnceBelow50mAndRearmsAbove100m() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 400 ms length and no preparation delay, so a created player
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // One shadow is collected per MediaPlayer created, so the list size counts the alerts
        // played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        user.edit().putBoolean("UseProxAlert", true).commit();
        start(0);

        // 70 m is below the 100 m re-arm level but above the 50 m trigger, so no sound plays.
        gotoMap.edit().putFloat("TargetDistance", 70).commit();
        // Each idle(1) gives the periodic update one chance to read the newly committed distance.
        idle(1);
        assertEquals(0, players.size());
        gotoMap.edit().putFloat("TargetDistance", 40).commit();
        idle(1);
        assertTrue(user.getBoolean("ProxAlertSounded", false));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Backing off only to 70 m does not re-arm the alert, because 70 is not above 100, so the
        // second approach stays silent.
        gotoMap.edit().putFloat("TargetDistance", 70).commit();
        idle(1);
        gotoMap.edit().putFloat("TargetDistance", 40).commit();
        idle(1);
        assertEquals(1, players.size());

        // 150 m is above 100 m, which clears ProxAlertSounded and lets the next approach sound
        // again.
        gotoMap.edit().putFloat("TargetDistance", 150).commit();
        idle(1);
        assertFalse(user.getBoolean("ProxAlertSounded", true));
        gotoMap.edit().putFloat("TargetDistance", 40).commit();
        idle(1);
        assertEquals(2, players.size());
    }

    @Test
    public void nightModeFromMenu() throws Exception {
        GotoActivity activity = start(0);

        RunScreen.choose(activity, "Night mode");
        assertEquals("Night mode", ShadowToast.getTextOfLatestToast());
        assertTrue(user.getBoolean("NightMode", false));
        // DrawLog.background takes the colour of the panel's drawPaint fill.
        assertEquals(Color.BLACK, DrawLog.of(activity.m_panel).background);

        RunScreen.choose(activity, "Night mode");
        assertEquals("Day mode", ShadowToast.getTextOfLatestToast());
        assertFalse(user.getBoolean("NightMode", true));
        assertEquals(Color.rgb(227, 239, 255), DrawLog.of(activity.m_panel).background);
    }

    @Test
    public void trueBearingsFromMenu() throws Exception {
        GotoActivity activity = start(0);

        RunScreen.choose(activity, "True/magnetic");
        assertEquals("Goto using true bearings", ShadowToast.getTextOfLatestToast());
        assertFalse(user.getBoolean("GotoUseMag", true));
        // Without declination, the target's true direction of 5 degrees shows unchanged, against
        // 355 when magnetic.
        assertTrue(DrawLog.of(activity.m_panel).texts.contains("Head 5\u00B0 (true)"));
    }

    @Test
    public void distanceStringBranches() throws Exception {
        GotoActivity.Panel panel = start(0).m_panel;
        // 999.4 m rounds to 999 m; 12345.6 m gives 12.346 km when the third argument is true and
        // 12.3 km when it is false.
        assertEquals("999 m", panel.DistanceString(999.4, true, true));
        assertEquals("12.346 km", panel.DistanceString(12345.6, true, true));
        assertEquals("12.3 km", panel.DistanceString(12345.6, true, false));
        // The imperial cases take the first argument as feet: 7000 - 5280 leaves 1720, 12000 - 2 x
        // 5280 leaves 1440, and 7000 / 5280 is 1.33, shown as 1.3.
        assertEquals("5000 ft", panel.DistanceString(5000, false, true));
        assertEquals("1 mile, 1720 ft", panel.DistanceString(7000, false, true));
        assertEquals("2 miles, 1440 ft", panel.DistanceString(12000, false, true));
        assertEquals("1.3 miles", panel.DistanceString(7000, false, false));
    }

    @Test
    public void etaBranches() throws Exception {
        GotoActivity.Panel panel = start(0).m_panel;
        // A zero distance or a zero speed gives "?".
        assertEquals("?", panel.ComputeETA(0, 10));
        assertEquals("?", panel.ComputeETA(1000, 0));
        // 3900 s is 3600 + 300, so one hour and five minutes. 150 s shows only whole minutes while
        // 90 s keeps its seconds, and "1 sec" is singular.
        assertEquals("2 hours", panel.ComputeETA(7200, 1));
        assertEquals("1 hour, 5 mins", panel.ComputeETA(3900, 1));
        assertEquals("1 min, 30 secs", panel.ComputeETA(90, 1));
        assertEquals("2 mins", panel.ComputeETA(150, 1));
        assertEquals("1 sec", panel.ComputeETA(1, 1));
        assertEquals("45 secs", panel.ComputeETA(45, 1));
    }
}
