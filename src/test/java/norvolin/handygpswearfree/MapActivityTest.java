/*
 * Drives MapActivity under Robolectric. start seeds the waypoint, last-location and track-point
 * preferences, and the assertions read back the positions of drawn bitmaps and red track lines
 * from DrawLog. The touch helpers build multi-pointer MotionEvents, so drags and pinches reach the
 * panel as real gesture sequences. The tests then inspect the activity's world-range and scale
 * fields, the MapPref centre request, timed redraws and menu toggles.
 */
package norvolin.handygpswearfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(ctx);

    // Two waypoints, the current location between them, and three track points, the third not joined.
    MapActivity start() throws Exception {
        // Keys are numbered from 1 up to NofWaypoints.
        ctx.getSharedPreferences("WaypointPref", Context.MODE_PRIVATE).edit().putInt("NofWaypoints", 2)
                .putString("WPT1Name", "Car park").putFloat("WPT1Lat", 54.45f).putFloat("WPT1Lon", -3.21f)
                .putString("WPT2Name", "Summit").putFloat("WPT2Lat", 54.46f).putFloat("WPT2Lon", -3.20f).commit();
        // The last location, 54.455, -3.205, lies midway between the two waypoints.
        ctx.getSharedPreferences("GotoMapPref", Context.MODE_PRIVATE).edit()
                .putFloat("LastLat", 54.455f).putFloat("LastLon", -3.205f).commit();
        // Only BCJ3 is set; the trail test expects a single red line, from point 1 to point 2.
        ctx.getSharedPreferences("BreadcrumbPref", Context.MODE_PRIVATE).edit().putInt("NofBreadcrumbs", 3)
                .putFloat("BCX1", -3.21f).putFloat("BCY1", 54.45f)
                .putFloat("BCX2", -3.208f).putFloat("BCY2", 54.452f)
                .putFloat("BCX3", -3.206f).putFloat("BCY3", 54.454f).putBoolean("BCJ3", false).commit();
        return (MapActivity) RunScreen.launch("MapActivity");
    }

    DrawLog.Image location(DrawLog log) {
        // Picks the drawn bitmap that is pixel-equal to the decoded location icon; get throws if
        // the icon was not drawn.
        return log.images.stream().filter(i -> i.bitmap().sameAs(
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.location_icon))).findFirst().get();
    }

    void assertCentred(View panel, DrawLog.Image image) {
        // The image's centre, its top-left plus half its size, must sit within half a pixel of the
        // panel's centre. The NaN position of a matrix draw always fails.
        assertEquals(panel.getWidth() / 2f, image.x() + image.bitmap().getWidth() / 2f, 0.5);
        assertEquals(panel.getHeight() / 2f, image.y() + image.bitmap().getHeight() / 2f, 0.5);
    }

    static void touch(View v, int nAction, float... xy) {
        // xy holds x, y pairs, one pair per pointer; an odd trailing value is dropped by the
        // integer division.
        int nPointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[nPointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[nPointers];
        for ( int n = 0; n < nPointers; n++ ) {
            props[n] = new MotionEvent.PointerProperties();
            props[n].id = n;
            coords[n] = new MotionEvent.PointerCoords();
            coords[n].x = xy[2 * n];
            coords[n].y = xy[2 * n + 1];
        }
        // Down and event times are 0; meta state, buttons, device, edge flags, source and flags
        // are 0, and both precisions are 1. Only the action and the positions vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, nAction, nPointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Down, half way, all the way, up.
    static void drag(View v, float dx, float dy) {
        // Every drag starts at (100, 100), and ACTION_UP repeats the final point.
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(v, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    // Two fingers 100 px apart, then moved to fSpacing apart in nMoves even steps.
    static void pinch(View v, float fSpacing, int nMoves) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 200);
        // Pointer index 1, shifted into the action, marks the second finger going down at (200,
        // 200) while the first stays.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        for ( int n = 1; n <= nMoves; n++ ) {
            // For pinch(v, 200, 2) the steps are 150 then 200, with fingers at 75/225 then 50/250;
            // the midpoint stays at x = 150.
            float fStep = 100 + (fSpacing - 100) * n / nMoves;
            touch(v, MotionEvent.ACTION_MOVE, 150 - fStep / 2, 200, 150 + fStep / 2, 200);
        }
        // The second finger lifts before the first.
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        touch(v, MotionEvent.ACTION_UP, 100, 200);
    }

    @Test
    public void mapShowsWaypointsLocationTrackScaleAndNorthCentredOnLocation() throws Exception {
        // ThickTrackLog makes the expected trail width 4.
        user.edit().putBoolean("ThickTrackLog", true).commit();
        MapActivity activity = start();
        DrawLog log = DrawLog.of(activity.m_panel);

        assertTrue(log.texts.toString(), log.texts.containsAll(List.of("Car park", "Summit", "N")));
        assertTrue(log.texts.stream().anyMatch(s -> s.matches("\\d+ m")));
        // Two waypoint flags plus the location icon.
        assertEquals(3, log.images.size());
        assertCentred(activity.m_panel, location(log));
        for ( DrawLog.Image image : log.images ) {
            // Each image's top-left corner must fall inside the panel.
            assertTrue(image.x() >= 0 && image.x() < activity.m_panel.getWidth());
            assertTrue(image.y() >= 0 && image.y() < activity.m_panel.getHeight());
        }
        // The third track point is not joined: one thick red line from the first to the second.
        List<DrawLog.Line> trail = log.lines(Color.RED);
        assertEquals(1, trail.size());
        assertEquals(4f, trail.get(0).width(), 0);
    }

    @Test
    public void noDataShowsLocationInTheMiddle() throws Exception {
        MapActivity activity = (MapActivity) RunScreen.launch("MapActivity");
        DrawLog log = DrawLog.of(activity.m_panel);
        assertEquals(1, log.images.size());
        assertCentred(activity.m_panel, location(log));
    }

    @Test
    public void redrawsEveryFiveSecondsAndAutoCentres() throws Exception {
        user.edit().putBoolean("AutoCentreMap", true).commit();
        MapActivity activity = start();
        DrawLog.of(activity.m_panel);
        drag(activity.m_panel, 80, 60);
        // With AutoCentreMap on, the location is back in the centre after an 80, 60 drag.
        assertCentred(activity.m_panel, location(DrawLog.of(activity.m_panel)));

        shadowOf(activity.m_panel).clearWasInvalidated();
        // Five simulated seconds must bring at least one invalidation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(activity.m_panel).wasInvalidated());
    }

    @Test
    public void centreRequestCentresOnceAndIsCleared() throws Exception {
        MapActivity activity = start();
        SharedPreferences map = ctx.getSharedPreferences("MapPref", Context.MODE_PRIVATE);
        // The request is stored after launch, so the next draw is what consumes it.
        map.edit().putBoolean("UseMapCentreLocation", true)
                .putFloat("MapCentreLat", 54.46f).putFloat("MapCentreLon", -3.20f).commit();
        DrawLog.of(activity.m_panel);
        // A single draw clears the flag, so the request acts only once.
        assertFalse(map.getBoolean("UseMapCentreLocation", true));

        // The Summit flag, the second waypoint, stands with its foot on the centre.
        DrawLog.Image summit = DrawLog.of(activity.m_panel).images.get(1);
        assertEquals(activity.m_panel.getWidth() / 2f, summit.x(), 0.5);
        assertEquals(activity.m_panel.getHeight() / 2f, summit.y() + summit.bitmap().getHeight(), 0.5);
    }

    /**
     * Each call launches its own seeded activity and returns the location icon's shift in pixels
     * after an 80, 80 drag.
     */
    float[] panned(boolean bLowSensitivity) throws Exception {
        user.edit().putBoolean("SimpleMapLowSensitivity", bLowSensitivity).commit();
        MapActivity activity = start();
        DrawLog.Image before = location(DrawLog.of(activity.m_panel));
        drag(activity.m_panel, 80, 80);
        DrawLog.Image after = location(DrawLog.of(activity.m_panel));
        return new float[] { after.x() - before.x(), after.y() - before.y() };
    }

    @Test
    public void dragPansWithTheFingerAndSlowerAtLowSensitivity() throws Exception {
        // 80 px, halved, then an eighth of it
        float[] shift = panned(false);
        assertEquals(5f, shift[0], 0.01);
        assertEquals(5f, shift[1], 0.01);
        // Low sensitivity is checked on x only, with a fresh activity.
        assertEquals(1.5f, panned(true)[0], 0.01);
    }

    @Test
    public void pinchZoomsAboutTheCentreWithinLimits() throws Exception {
        MapActivity activity = start();
        DrawLog.of(activity.m_panel);
        // The range is taken after the first draw and before any pinch.
        double dRange = activity.m_dMapWorldRangeX;

        pinch(activity.m_panel, 200, 2);
        // Going from 100 to 200 px doubles the finger spacing, so the world range halves.
        assertEquals(dRange / 2, activity.m_dMapWorldRangeX, dRange * 1e-6);
        // The fingers' midpoint is x = 150, yet the location must stay at the panel's centre.
        assertCentred(activity.m_panel, location(DrawLog.of(activity.m_panel)));

        // Forty halvings must drive the range down to the lower limit, landing at or above it and
        // below twice it.
        for ( int n = 0; n < 40; n++ )
            pinch(activity.m_panel, 200, 2);
        assertTrue(activity.m_dMapWorldRangeX >= activity.m_dMinWorldRangeX);
        assertTrue(activity.m_dMapWorldRangeX < 2 * activity.m_dMinWorldRangeX);

        for ( int n = 0; n < 40; n++ )
            pinch(activity.m_panel, 50, 2);
        assertTrue(activity.m_dMapWorldRangeX <= activity.m_dMaxWorldRangeX);
        assertTrue(activity.m_dMapWorldRangeX > activity.m_dMaxWorldRangeX / 2);
    }

    @Test
    public void centreMapFromMenu() throws Exception {
        MapActivity activity = start();
        DrawLog.of(activity.m_panel);
        // Scale recorded before the drag and the pinch.
        double dScale = activity.m_dMapWorldToScreen;
        drag(activity.m_panel, 80, 60);
        pinch(activity.m_panel, 200, 1);

        RunScreen.choose(activity, "Centre map");
        DrawLog log = DrawLog.of(activity.m_panel);
        // Centre map restores the starting scale as well as the centre.
        assertEquals(dScale, activity.m_dMapWorldToScreen, dScale * 1e-9);
        assertCentred(activity.m_panel, location(log));
    }

    @Test
    public void showHideTrackLogsFromMenu() throws Exception {
        MapActivity activity = start();
        // The one red line is the joined pair of track points.
        assertEquals(1, DrawLog.of(activity.m_panel).lines(Color.RED).size());

        RunScreen.choose(activity, "Show/hide track logs");
        assertEquals("Hiding track logs", ShadowToast.getTextOfLatestToast());
        assertFalse(user.getBoolean("ShowBreadcrumbs", true));
        assertEquals(0, DrawLog.of(activity.m_panel).lines(Color.RED).size());

        RunScreen.choose(activity, "Show/hide track logs");
        assertEquals("Showing track logs", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DrawLog.of(activity.m_panel).lines(Color.RED).size());
    }

    @Test
    public void scaleDistanceStringBranches() throws Exception {
        MapActivity.Panel panel = start().m_panel;
        // 3e9 gives "?" and 749.6 m rounds to 750 m. In feet, 4000 stays in feet while 7000
        // becomes 1.3 miles, or 1 mile and 1720 ft when the third argument is true.
        assertEquals("?", panel.DistanceString(3e9, true, false));
        assertEquals("750 m", panel.DistanceString(749.6, true, false));
        assertEquals("12.3 km", panel.DistanceString(12345.6, true, false));
        assertEquals("12.346 km", panel.DistanceString(12345.6, true, true));
        assertEquals("4000 ft", panel.DistanceString(4000, false, false));
        assertEquals("1.3 miles", panel.DistanceString(7000, false, false));
        assertEquals("1 mile, 1720 ft", panel.DistanceString(7000, false, true));
    }
}
