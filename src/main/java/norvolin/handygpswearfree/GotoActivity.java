/*
 * Shows a full-screen goto view that draws the current target and travel state as text, a rotated
 * compass face and a pointer toward the target. onCreate reads display preferences, sizes the view
 * and loads two compass bitmaps from assets, then starts a Handler task that runs every second.
 * That task redraws the Panel and, when proximity alerts are on, plays an asset sound once the
 * target comes within 50 m. The Panel rereads the shared preferences, including direction, speed,
 * distance, bearing and waypoint name from "GotoMapPref", on every draw, so whatever writes them
 * drives the display. The menu toggles night mode and true/magnetic bearings, storing each choice
 * in the default preferences and in fields the Panel reads; the back key and onDestroy remove the
 * repeating task.
 */
package norvolin.handygpswearfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class GotoActivity extends Activity {

    /**
     * Declination in degrees, read once here; it is subtracted from bearings only while
     * m_bGotoUseMag is set. getFloat means it must have been stored as a float.
     */
    double m_dMagDeclination;
    boolean m_bNightMode;
    boolean m_bGotoUseMag;
    /**
     * Side in pixels of the square that both compass bitmaps are scaled to; it also sets the
     * compass position and the text offsets in onDraw.
     */
    int m_nImageWidth;
    /**
     * Colour face drawn while speed is above 3, black-and-white face at or below it; either stays
     * null if its asset fails to decode, and onDraw then skips it.
     */
    Bitmap m_bitmapCompass;
    Bitmap m_bitmapCompassBW;

    Handler m_handler;
    Runnable m_rUpdateTimeTask;

    /**
     * Display size in pixels; the height is reduced below by an amount that depends on density,
     * and onDraw centres text and compass on these values rather than on the canvas.
     */
    int m_nDisplayWidth;
    int m_nDisplayHeight;

    ArrayList<Waypoint> m_waypoints;

    Panel m_panel;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        m_dMagDeclination = userPreferences.getFloat("MagDeclination", 0);
        m_bNightMode = userPreferences.getBoolean("NightMode", false);
        m_bGotoUseMag = userPreferences.getBoolean("GotoUseMag", true);

        int nTextSize = userPreferences.getInt("TextSize", 12);
        // A text size of 15 or less counts as a small screen, which drops the title bar here and
        // shrinks the compass, pointer and text spacing in onDraw. requestWindowFeature has to run
        // before setContentView.
        boolean bSmallScreen = (nTextSize <= 15);
        if ( bSmallScreen ) {
            //No title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        boolean bUseProxAlert = userPreferences.getBoolean("UseProxAlert", false);
        if ( bUseProxAlert ) {
            // Lets the volume keys control the music stream, which the alert's MediaPlayer plays
            // on by default.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        boolean bKeepScreenOn = true;
        // Keeps the display from sleeping while this window is visible.
        if ( bKeepScreenOn )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_panel = new Panel(this);  //Custom view
        setContentView(m_panel);

        Display display = getWindowManager().getDefaultDisplay();
        m_nDisplayWidth = display.getWidth();
        m_nDisplayHeight = display.getHeight();

        // For example, a 320 px wide display gives 224 px on a small screen and 256 px otherwise.
        m_nImageWidth = bSmallScreen ? (m_nDisplayWidth*7/10) : (m_nDisplayWidth*4/5);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int nDensityDpi = dm.densityDpi;
        //Reduce the usable height depending on screen density
        switch ( nDensityDpi ) {
            case DisplayMetrics.DENSITY_HIGH:   m_nDisplayHeight -= 72; break;
            case DisplayMetrics.DENSITY_MEDIUM: m_nDisplayHeight -= 48; break;
            case DisplayMetrics.DENSITY_LOW:    m_nDisplayHeight -= 36; break;
            default: break;
        }

        AssetManager mngr = getAssets();
        try {
            // Both assets are decoded and scaled in one try block, so an IOException on the first
            // leaves both bitmaps null and shows a single toast.
            InputStream iStream = mngr.open("CompassFace.png");
            Bitmap bm = BitmapFactory.decodeStream(iStream);
            iStream.close();
            if ( bm != null ) {
                m_bitmapCompass = Bitmap.createScaledBitmap(bm, m_nImageWidth, m_nImageWidth, true);
            }
            iStream = mngr.open("CompassFaceBW.png");
            bm = BitmapFactory.decodeStream(iStream);
            iStream.close();
            if ( bm != null ) {
                m_bitmapCompassBW = Bitmap.createScaledBitmap(bm, m_nImageWidth, m_nImageWidth, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this, "Couldn't load bitmap", Toast.LENGTH_LONG);
            toast.show();
        }

        m_handler = new Handler();
        // Runs on the main thread through m_handler: it triggers a redraw, checks the proximity
        // alert and reposts itself.
        m_rUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                m_panel.invalidate();

                SharedPreferences GMPreferences = getApplicationContext().getSharedPreferences("GotoMapPref", Context.MODE_PRIVATE);

                // Distance to the target in metres; if the key is missing it reads as 0, which
                // counts as within the alert range.
                double dTargetDistance = GMPreferences.getFloat("TargetDistance", 0);
                SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean bUseProxAlert = userPreferences.getBoolean("UseProxAlert", false);
                if ( bUseProxAlert ) {
                    // The alert uses a stored flag: it sounds once when the distance drops below
                    // 50 m and is re-armed only above 100 m. For example, 40 m sounds it, a later
                    // 80 m does nothing, and 120 m clears the flag for the next approach.
                    boolean bProxAlertSounded = userPreferences.getBoolean("ProxAlertSounded", false);
                    if ( !bProxAlertSounded ) {
                        if ( dTargetDistance < 50.0 ) {
                            // The flag is committed before playback, so a failing sound still does
                            // not repeat every second.
                            SharedPreferences.Editor pEditor = userPreferences.edit();
                            pEditor.putBoolean("ProxAlertSounded", true);
                            pEditor.commit();

                            //Beep
                            try {
                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                // The wake lock is held only across prepare and start and is
                                // released right after start, not when playback ends.
                                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ProximityAlarm");
                                wl.acquire();
                                AssetFileDescriptor sound = getAssets().openFd("proximity_alarm.mp3");
                                MediaPlayer player = new MediaPlayer();
                                player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
                                sound.close();
                                // Releases the player once playback finishes; nothing else keeps a
                                // reference to it.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                player.prepare();
                                player.start();
                                wl.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if ( dTargetDistance > 100.0 ) {
                            SharedPreferences.Editor pEditor = userPreferences.edit();
                            pEditor.putBoolean("ProxAlertSounded", false);
                            pEditor.commit();
                        }
                    }
                }

                // Reposting from inside run keeps the one-second loop going until removeCallbacks
                // is called.
                m_handler.postDelayed(this, 1000);  //1 second
            }
        };
        // Removing any pending run first keeps a single chain of updates, so repeated posts don't
        // stack.
        m_handler.removeCallbacks(m_rUpdateTimeTask); //Stop previous events
        m_handler.postDelayed(m_rUpdateTimeTask, 1000);
    }

    // Called when a key is pressed; back stops the updates.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // The event still reaches super, which finishes the activity as usual.
            m_handler.removeCallbacks(m_rUpdateTimeTask); //Stop updates
        }

        return super.onKeyDown(keyCode, event);
    }

    // Once the activity is destroyed, by finish() or a rotation, its updates stop too.
    @Override
    public void onDestroy() {
        m_handler.removeCallbacks(m_rUpdateTimeTask); //Stop updates
        super.onDestroy();
    }

    /**
     * Flips the stored NightMode value rather than the field, then saves it and updates the field
     * that onDraw reads. The View is used only as the toast's context; the change shows on the
     * next redraw.
     */
    public void ToggleNightMode(View v) {
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        m_bNightMode = !userPreferences.getBoolean("NightMode", false);
        SharedPreferences.Editor pEditor = userPreferences.edit();
        pEditor.putBoolean("NightMode", m_bNightMode);
        pEditor.commit();

        String sDayNightMode = "Day mode";

        if ( m_bNightMode )
            sDayNightMode = "Night mode";

        Toast toast = Toast.makeText(v.getContext(), sDayNightMode, Toast.LENGTH_SHORT );
        toast.show();
    }

    /**
     * Works the same way for GotoUseMag, whose default is true; both the heading text and the
     * compass rotation read m_bGotoUseMag.
     */
    public void ToggleTrueMag(View v) {
        SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        m_bGotoUseMag = !userPreferences.getBoolean("GotoUseMag", true);
        SharedPreferences.Editor pEditor = userPreferences.edit();
        pEditor.putBoolean("GotoUseMag", m_bGotoUseMag);
        pEditor.commit();

        String sTrueMag = "Goto using true bearings";

        if ( m_bGotoUseMag )
            sTrueMag = "Goto using magnetic bearings";

        Toast toast = Toast.makeText(v.getContext(), sTrueMag, Toast.LENGTH_SHORT );
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Night mode");
        menu.add(0, 2, 0, "True/magnetic");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other id is ignored but still reported as handled.
        if ( item.getItemId() == 1 )
            ToggleNightMode(m_panel);
        else if ( item.getItemId() == 2 )
            ToggleTrueMag(m_panel);
        return true;
    }

    @Override
    public void onResume() {
        // Redraws at once so that preferences changed in another screen show now rather than on
        // the next tick.
        m_panel.invalidate();
        super.onResume();
    }

    class Panel extends View {

        public Panel(Context context) {
            super(context);
        }

        /**
         * dDist is in metres when bMetric is set and in feet otherwise; the caller converts it
         * first. Metric: 999.6 rounds to "1000 m" because the test uses the unrounded value, and
         * 12345 gives "12.345 km" when accurate or "12.3 km" otherwise. Imperial: 7000 ft gives "1
         * mile, 1720 ft" when accurate or "1.3 miles" otherwise.
         */
        String DistanceString(double dDist, boolean bMetric, boolean bAccurate) {
            String sDistance = "";
            if ( bMetric ) {
                if ( dDist < 1000 ) {
                    int nDistance = (int)(0.5 + dDist);
                    sDistance = Integer.toString(nDistance) + " m";
                } else {
                    dDist /= 1000.0;  //From m to km
                    DecimalFormat df = null;
                    if ( bAccurate )
                        df = new DecimalFormat("###.###");
                    else
                        df = new DecimalFormat("###.#");
                    sDistance = df.format(dDist) + " km";
                }
            } else {  //Imperial
                if ( dDist < 5280 ) {
                    int nDistance = (int)(0.5 + dDist);
                    sDistance = Integer.toString(nDistance) + " ft";
                } else {
                    DecimalFormat df = null;
                    if ( bAccurate ) {
                        int iMiles = (int)(dDist / 5280);
                        dDist -= 5280 * iMiles;
                        int iFeet = (int)(0.5 + dDist);
                        sDistance = Integer.toString(iMiles);
                        if ( iMiles == 1 )
                            sDistance += " mile, ";
                        else
                            sDistance += " miles, ";
                        sDistance += Integer.toString(iFeet) + " ft";
                    } else {
                        dDist /= 5280.0;  //From ft to miles
                        df = new DecimalFormat("###.#");
                        sDistance = df.format(dDist) + " miles";
                    }
                }
            }
            return sDistance;
        }

        /**
         * Converts metres and metres per second into a text duration, or "?" when either is zero.
         * Seconds are dropped once there are hours, and shown beside minutes only when the minute
         * count is 1. For example, 5000 m at 1.5 m/s is 3333.3 s, which gives "55 mins", and 90 s
         * gives "1 min, 30 secs". Rounding can give "60 secs" for 59.6 s.
         */
        public String ComputeETA(double dMetres, double dMetresPerSec)
        {
            String sETA;
            if ( dMetres == 0 || dMetresPerSec == 0 )
                sETA = "?";
            else {
                double dTimeSec = dMetres/dMetresPerSec;
                int nHours = (int)(dTimeSec/3600);
                dTimeSec -= (nHours * 3600);
                int nMins = (int)(dTimeSec/60);
                dTimeSec -= (nMins * 60);
                int nSecs = (int)(dTimeSec + 0.5);

                if ( nHours > 0 ) {
                    if ( nMins == 0 ) {
                        sETA = Integer.toString(nHours) + " hour";
                        if ( nHours != 1 )
                            sETA += "s";
                    } else {
                        sETA = Integer.toString(nHours) + " hour";
                        if ( nHours != 1 )
                            sETA += "s";
                        sETA += ", " + Integer.toString(nMins) + " min";
                        if ( nMins != 1 )
                            sETA += "s";
                    }
                }
                else if ( nMins > 0 ) {
                    if ( nMins == 1 && nSecs > 0 ) {
                        sETA = Integer.toString(nMins) + " min";
                        if ( nMins != 1 )
                            sETA += "s";
                        sETA += ", " + Integer.toString(nSecs) + " sec";
                        if ( nSecs != 1 )
                            sETA += "s";
                    } else {
                        sETA = Integer.toString(nMins) + " min";
                        if ( nMins != 1 )
                            sETA += "s";
                    }
                } else {
                    sETA = Integer.toString(nSecs) + " sec";
                    if (nSecs != 1)
                        sETA += "s";
                }
            }
            return sETA;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // All preferences are reread on each draw, so changes made elsewhere appear on the
            // next invalidate.
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean bMetric = userPreferences.getBoolean("Metric", true);
            int nTextSize = userPreferences.getInt("TextSize", 12);
            boolean bSmallScreen = (nTextSize <= 15);

            SharedPreferences GMPreferences = getApplicationContext().getSharedPreferences("GotoMapPref", Context.MODE_PRIVATE);

            // Distances are stored in metres and speeds in km/h; imperial display multiplies by
            // these factors to get feet and mph.
            double dDistanceFactor = (bMetric) ? 1.0 : 3.2808333333464565;  //Metres to ft
            double dSpeedFactor = (bMetric) ? 1.0 : 0.621371192; //kph to mph

            double dDirectionOfTravel = GMPreferences.getFloat("DirectionOfTravel", 0);
            double dSpeedOfTravel = GMPreferences.getFloat("SpeedOfTravel", 0);

            double dTargetDistance = GMPreferences.getFloat("TargetDistance", 0);
            double dTargetDirection = GMPreferences.getFloat("TargetDirection", 0);
            String sTargetWaypoint = GMPreferences.getString("TargetWaypoint", "");

            Rect rectClipBounds = canvas.getClipBounds();
            int nWidth = rectClipBounds.width();
            float fWidth = nWidth * 0.8F;

            Paint paint = new Paint();
            paint.setColor(m_bNightMode ? Color.BLACK : Color.rgb(227, 239, 255));
            paint.setStyle(Style.FILL);
            canvas.drawPaint(paint);

            paint.setColor(m_bNightMode ? Color.GRAY : Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);

            Paint textPaint = new Paint();
            textPaint.setColor(m_bNightMode ? Color.GRAY : Color.BLACK);
            textPaint.setStyle(Style.FILL_AND_STROKE);
            textPaint.setTextSize(nTextSize + 10);

            Paint pointerPaint = new Paint();
            pointerPaint.setColor(Color.BLACK);
            pointerPaint.setStyle(Style.FILL_AND_STROKE);
            pointerPaint.setStrokeWidth(bSmallScreen ? 5 : 7);
            pointerPaint.setStrokeCap(Cap.ROUND);

            boolean bAccurate = userPreferences.getBoolean("ShowAccurateOdometer", true);

            String sDistance = DistanceString(dTargetDistance * dDistanceFactor, bMetric, bAccurate);

            String sSpeed;
            String sETA = "";
            // At 3 km/h or less the view shows the heading to the target instead of speed and ETA,
            // and uses the black-and-white face.
            if ( dSpeedOfTravel <= 3.0 ) {
                double dMagDecl;
                if ( m_bGotoUseMag )
                    dMagDecl = m_dMagDeclination;
                else
                    dMagDecl = 0.0;
                // Rounded to the nearest degree before the wrap, e.g. target 5 with declination
                // 10 gives -5, then 355.
                int nDirToHead = (int)Math.floor(dTargetDirection - dMagDecl + 0.5);
                if ( nDirToHead < 0 )
                    nDirToHead += 360;
                sSpeed = "Head " + Integer.toString(nDirToHead) + "\u00B0";
                // The "(mag)" label needs both magnetic mode and a non-zero declination; zero
                // declination shows "(true)" even in magnetic mode.
                if ( m_bGotoUseMag && dMagDecl != 0.0 )
                    sSpeed += " (mag)";
                else
                    sSpeed += " (true)";
            } else {
                // The ETA always uses metres and m/s whatever the unit setting; dividing by 3.6
                // turns km/h into m/s, so 36 km/h becomes 10 m/s.
                sSpeed = "Speed: " + Integer.toString((int)(dSpeedOfTravel * dSpeedFactor + 0.5)) + ((bMetric) ?  " km/h" : " m/h");
                sETA = "ETA: " + ComputeETA(dTargetDistance, dSpeedOfTravel/3.6);
            }

            Rect textrect = new Rect();

            textPaint.getTextBounds(sTargetWaypoint, 0, sTargetWaypoint.length(), textrect);
            int nTextHeightWaypoint = textrect.height();
            // The waypoint's baseline sits at 1.5 times its own text height and the distance's at
            // 3 times it, both centred on the display width.
            canvas.drawText(sTargetWaypoint,(m_nDisplayWidth-textrect.width())/2,nTextHeightWaypoint*1+nTextHeightWaypoint/2,textPaint);

            textPaint.getTextBounds(sDistance, 0, sDistance.length(), textrect);
            canvas.drawText(sDistance,(m_nDisplayWidth-textrect.width())/2,nTextHeightWaypoint*3,textPaint);

            int nBitmapX,nBitmapY;
            if ( bSmallScreen ) {
                // Left offset of 15% (small) or 10% of width pairs with the 70% or 80% image to
                // centre it: for 320 px, 48 + 224 or 32 + 256 leaves equal margins.
                nBitmapX = 3*m_nDisplayWidth/2/10;
            } else {
                nBitmapX = 1*m_nDisplayWidth/10;
            }
            // Example: usable height 480 and image 256 on a large screen give 240 - 128 - 42 = 70
            // px from the top.
            nBitmapY = (m_nDisplayHeight/2) - ((bSmallScreen) ? m_nImageWidth/3 : m_nImageWidth/2) - (m_nImageWidth/6);
            float centreX = nBitmapX + m_nImageWidth/2;
            float centreY = nBitmapY + m_nImageWidth/2;
            Matrix mtx = new Matrix();
            mtx.reset();
            mtx.setTranslate(nBitmapX,nBitmapY);
            double dMagDecl;
            if ( m_bGotoUseMag )
                dMagDecl = m_dMagDeclination;
            else
                dMagDecl = 0.0;
            // The face turns opposite to the direction of travel, less declination in magnetic
            // mode; for example, travelling at 90 rotates it by -90 about its centre.
            mtx.postRotate((float)(-(dDirectionOfTravel-dMagDecl)), centreX, centreY);

            if ( dSpeedOfTravel <= 3.0 ) {
                if ( m_bitmapCompassBW != null ) {
                    canvas.drawBitmap(m_bitmapCompassBW, mtx, null);
                }
            } else {
                if ( m_bitmapCompass != null ) {
                    canvas.drawBitmap(m_bitmapCompass, mtx, null);
                }
            }

            textPaint.getTextBounds(sSpeed, 0, sSpeed.length(), textrect);
            int nTextHeightSpeed = textrect.height();
            // The speed or heading line sits one (small) or two text heights below the compass's
            // bottom edge.
            canvas.drawText(sSpeed,(m_nDisplayWidth-textrect.width())/2,
                    (bSmallScreen ? nTextHeightSpeed : nTextHeightSpeed*2) + nBitmapY + m_nImageWidth, textPaint); //Speed

            // sETA is empty at 3 km/h or less, so the ETA line is drawn only while moving.
            if ( sETA.length() > 0 ) {
                textPaint.getTextBounds(sETA, 0, sETA.length(), textrect);
                int nWidthETA = textrect.width();
                canvas.drawText(sETA,(m_nDisplayWidth-nWidthETA)/2,
                        (bSmallScreen ? nTextHeightSpeed*2 : nTextHeightSpeed*3 + nTextHeightSpeed / 2) + nBitmapY + m_nImageWidth, textPaint); //ETA
            }

            float fArrowWidth;

            if ( bSmallScreen )
                fArrowWidth = 9.0F;
            else
                fArrowWidth = 12.0F;

            // The pointer is built pointing straight up from the origin: a shaft to (0, tY), where
            // negative y is up, and two arrowhead ends fArrowWidth to each side and below the tip.
            // With a 320 px canvas, fWidth is 256 and tY is -85.3 on a large screen.
            float tX = 0.0F;
            float tY;
            if ( bSmallScreen )
                tY = -fWidth/4;
            else
                tY = -fWidth/3;
            float arrowX = -fArrowWidth;
            float arrowY = tY + fArrowWidth;
            float pX = fArrowWidth;
            float pY = tY + fArrowWidth;

            // Bearing of the target relative to the direction of travel, in radians; for example,
            // target 90 and travel 0 gives π/2.
            double dt = (dTargetDirection-dDirectionOfTravel);

            dt = Math.PI * dt / 180.0;

            float trX,trY;
            // A standard 2D rotation about the origin followed by a shift to the compass centre.
            // Because screen y points down, a positive angle turns clockwise: π/2 moves the tip
            // (0, -85.3) to (85.3, 0), right of centre.
            trX = (float)(tX * Math.cos(dt) - tY * Math.sin(dt)); trX += centreX;
            trY = (float)(tX * Math.sin(dt) + tY * Math.cos(dt)); trY += centreY;
            float arX,arY;
            arX = (float)(arrowX * Math.cos(dt) - arrowY * Math.sin(dt)); arX += centreX;
            arY = (float)(arrowX * Math.sin(dt) + arrowY * Math.cos(dt)); arY += centreY;
            float lpX,lpY;
            lpX = (float)(pX * Math.cos(dt) - pY * Math.sin(dt)); lpX += centreX;
            lpY = (float)(pX * Math.sin(dt) + pY * Math.cos(dt)); lpY += centreY;

            //Pointer
            canvas.drawCircle(centreX, centreY, bSmallScreen ? 2 : 6, pointerPaint);
            // The shaft and both arrowhead strokes all start from the rotated tip; the pointer
            // paint stays black in night mode as well.
            canvas.drawLine(centreX, centreY, trX, trY, pointerPaint);
            canvas.drawLine(trX, trY, arX, arY, pointerPaint);
            canvas.drawLine(trX, trY, lpX, lpY, pointerPaint);
        }

    }

}
