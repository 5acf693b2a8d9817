/*
 * Holds the launch, menu and panel helpers the screen tests share, plus run, which drives one
 * screen by hand. run seeds preferences by copying files into the app's shared_prefs folder before
 * launch and lets simulated time pass. It then applies each menu title in order, reporting any new
 * toast, and renders the panel onto a plain canvas for the PNG.
 */
package norvolin.handygpswearfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start driver: does the host's part (Android's, here Robolectric's) for one screen. Not a test;
 * `mvn test` leaves it out. Run as
 * mvn -q test -Dtest=RunScreen -Dactivity=GotoActivity -Dprefs=examples/walk [-Dmenu="Night mode"]
 * with menu titles separated by commas. Writes target/&lt;activity&gt;.png and prints each toast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    /** Starts the activity through its launcher entry in the manifest: create, start, resume. */
    static Activity launch(String sActivity) throws ClassNotFoundException {
        Context ctx = RuntimeEnvironment.getApplication();
        // The search is limited to this package. Matching on "." plus the name means GotoActivity
        // does not pick up a class such as XGotoActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        for ( ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(intent, 0) ) {
            if ( ri.activityInfo.name.endsWith("." + sActivity) ) {
                // The intent is made explicit for the matched class before the activity is built
                // with it.
                intent.setClassName(ctx, ri.activityInfo.name);
                Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
                return Robolectric.buildActivity(c, intent).setup().get();
            }
        }
        // Also reached when the class exists but has no launcher entry.
        throw new IllegalArgumentException("No launcher entry for " + sActivity);
    }

    /** Chooses the options menu item with this title. */
    static void choose(Activity activity, String sTitle) {
        // A fresh menu is built on each call and filled by the activity itself; the first item
        // with a matching title wins.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for ( int n = 0; n < menu.size(); n++ ) {
            if ( menu.getItem(n).getTitle().toString().equals(sTitle) ) {
                activity.onOptionsItemSelected(menu.getItem(n));
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + sTitle);
    }

    /** The activity's panel, its whole content. */
    static View panel(Activity activity) {
        // The first child of android.R.id.content is the view given to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() throws Exception {
        // Files are copied under their own names before launch, replacing any already there, so
        // they are in place when the activity first reads its preferences.
        File prefsDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs");
        prefsDir.mkdirs();
        // If the prefs directory does not exist, listFiles returns null and the loop throws.
        for ( File f : new File(System.getProperty("prefs", "examples/walk")).listFiles() ) {
            Files.copy(f.toPath(), new File(prefsDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));

        String sActivity = System.getProperty("activity", "GotoActivity");
        Activity activity = launch(sActivity);
        // Two simulated seconds let updates posted at launch run before the menus and the drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int nToasts = printToasts(0);
        String sMenu = System.getProperty("menu", "");
        // An empty property means no titles; split would otherwise yield one empty title for
        // choose to look up.
        for ( String sTitle : sMenu.isEmpty() ? new String[0] : sMenu.split(",") ) {
            choose(activity, sTitle.trim());
            nToasts = printToasts(nToasts);
        }

        View v = panel(activity);
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        File png = new File("target", sActivity + ".png");
        try ( FileOutputStream out = new FileOutputStream(png) ) {
            // PNG is lossless, so the quality value has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    private static int printToasts(int nShown) {
        // Only the latest toast is printed, so if one step shows several, the earlier ones are
        // skipped. The returned total is the baseline for the next call.
        if ( ShadowToast.shownToastCount() > nShown )
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        return ShadowToast.shownToastCount();
    }
}
