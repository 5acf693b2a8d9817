/*
 * Shows a simple map of saved waypoints, the last goto point and the breadcrumb track, all read
 * from SharedPreferences. DetermineDataExtents sets the origin and world range and sets the scale
 * to zero. The Panel's first onDraw treats that zero as a signal: it takes the screen size,
 * computes the pixels-per-degree scale and centres the view. Dragging and pinching change the
 * shared offset, scale and origin through PanMap and ZoomMap, then invalidate the panel. While the
 * activity is resumed, a Handler also redraws every five seconds so newly saved data appears.
 */
package norvolin.handygpswearfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MapActivity extends Activity {

	Handler m_handler;
	Runnable m_rUpdateTimeTask;
	boolean m_bClicked;
	float m_fClickedX;
	float m_fClickedY;

	/**
	 * World offsets in degrees, added to (coordinate minus origin) before scaling, so changing
	 * them pans the whole map.
	 */
	double m_dXOffset;
	double m_dYOffset;
	double m_dMapOriginX;
	double m_dMapOriginY;
	/**
	 * Longitude span in degrees across the screen width; ZoomMap keeps it equal to screen width
	 * divided by m_dMapWorldToScreen, and zooming is clamped between the min and max ranges below.
	 */
	double m_dMapWorldRangeX;
	double m_dMaxWorldRangeX;
	double m_dMinWorldRangeX;
	/**
	 * Pixels per degree; a value of zero means onDraw has not yet computed the initial scale.
	 */
	double m_dMapWorldToScreen;
	double m_dScreenWidthPixels;
	double m_dScreenHeightPixels;

	/**
	 * Set when a nonzero goto point exists; onDraw and auto-centre use m_dCurrentX/Y
	 * (longitude/latitude) as the point to centre on.
	 */
	boolean m_bHaveCurrentXY;
	double m_dCurrentX;
	double m_dCurrentY;

	ArrayList<Waypoint> m_waypoints;

	Panel m_panel;

	/**
	 * Gesture transforms that the touch handler updates in step with PanMap and ZoomMap.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	/**
	 * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands far enough
	 * away, NONE after any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	float oldDist = 0f;

	float start_x = 0f;
	float start_y = 0f;

	float mid_x = 0f;
	float mid_y = 0f;

	/**
	 * Pixel distance between the first two pointers, used as the pinch size; valid only while at
	 * least two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * The scale is multiplied by dScale and the new range is derived from it; the change is
	 * rejected outright if the range leaves [min, max]. The origin is shifted by half the range
	 * change (scaled by height/width for Y), which keeps the world point at the screen centre
	 * fixed. Example: width 400 px, scale 1000 → range 0.4; dScale 2 gives scale 2000, range 0.2,
	 * diff −0.2, origin X += 0.1. Depends on m_dScreenWidthPixels, which is only set in onDraw's
	 * initial-scale branch.
	 */
	void ZoomMap(double dScale) {
		double dNewMapWorldToScreen = m_dMapWorldToScreen * dScale;
		double dOldMapWorldRangeX = m_dMapWorldRangeX;
		double dNewMapWorldRangeX = m_dScreenWidthPixels / dNewMapWorldToScreen;
		if (dNewMapWorldRangeX >= m_dMinWorldRangeX
				&& dNewMapWorldRangeX <= m_dMaxWorldRangeX) {
			m_dMapWorldToScreen = dNewMapWorldToScreen;
			m_dMapWorldRangeX = dNewMapWorldRangeX;
			double dWorldRangeDiff = dNewMapWorldRangeX - dOldMapWorldRangeX;
			m_dMapOriginX -= (dWorldRangeDiff / 2.);
			m_dMapOriginY -= (dWorldRangeDiff / 2.)
					* (m_dScreenHeightPixels / m_dScreenWidthPixels);
		}
	}

	/**
	 * Converts a pixel drag to degrees and applies an eighth of it. Y is subtracted because screen
	 * Y grows downward while latitude grows upward. Example: dx 80 px at 1000 px/deg adds 0.01° to
	 * the X offset, which moves the map 10 px right.
	 */
	void PanMap(double dDeltaX, double dDeltaY) {

		double dXOffset = m_dXOffset + (dDeltaX / m_dMapWorldToScreen) / 8.;
		double dYOffset = m_dYOffset - (dDeltaY / m_dMapWorldToScreen) / 8.;

		m_dXOffset = dXOffset;
		m_dYOffset = dYOffset;

	}

	/**
	 * Rebuilds m_waypoints and the map extents, then zeroes the scale so the next onDraw
	 * recomputes the initial scale and centring.
	 */
	public void DetermineDataExtents() {

		// Get all the programmed waypoints
		m_waypoints = new ArrayList<Waypoint>();

		SharedPreferences wpPreferences = getApplicationContext()
				.getSharedPreferences("WaypointPref",
						Context.MODE_PRIVATE);
		// Read the overall set data
		int nNofWaypoints = wpPreferences.getInt("NofWaypoints", 0);
		// Waypoint keys are 1-based ("WPT1Name", "WPT1Lat", …), so n + 1 is used; missing entries
		// fall back to "Unknown" or 0.
		if (nNofWaypoints > 0) {
			for (int n = 0; n < nNofWaypoints; n++) {
				Waypoint w = new Waypoint();
				w.sName = wpPreferences.getString(
						"WPT" + Integer.toString(n + 1) + "Name", "Unknown");
				w.dLatWGS84 = wpPreferences.getFloat(
						"WPT" + Integer.toString(n + 1) + "Lat", 0);
				w.dLonWGS84 = wpPreferences.getFloat(
						"WPT" + Integer.toString(n + 1) + "Lon", 0);
				w.dAltitudeInMetres = wpPreferences.getFloat(
						"WPT" + Integer.toString(n + 1) + "Alt", 0);
				w.nTime = wpPreferences.getLong("WPT"
						+ Integer.toString(n + 1) + "Time", 0);
				m_waypoints.add(w);
			}
		}

		// Also get the details of the last map guide (i.e. track to a point),
		// if there is one
		SharedPreferences gmPreferences = getApplicationContext()
				.getSharedPreferences("GotoMapPref",
						Context.MODE_PRIVATE);
		float fLastLat = gmPreferences.getFloat("LastLat", 0);
		float fLastLon = gmPreferences.getFloat("LastLon", 0);

		// If we have a saved point for the last "goto", add this to the
		// waypoint list
		if (fLastLon != 0 && fLastLat != 0) {
			Waypoint w = new Waypoint();
			w.sName = "***";
			w.dLatWGS84 = fLastLat;
			w.dLonWGS84 = fLastLon;
			w.dAltitudeInMetres = 0;
			w.nTime = 0;
			m_waypoints.add(w);
			m_bHaveCurrentXY = true;
			m_dCurrentX = fLastLon;
			m_dCurrentY = fLastLat;
		}

		// Sentinels far outside any latitude/longitude, so the first point always replaces them.
		double dMinY = 1000000;
		double dMaxY = -1000000;
		double dMinX = 1000000;
		double dMaxX = -1000000;

		double x;
		double y;

		// Find range of all the waypoints
		for (int n = 0; n < m_waypoints.size(); n++) {
			x = m_waypoints.get(n).dLonWGS84;
			y = m_waypoints.get(n).dLatWGS84;
			if (x < dMinX)
				dMinX = x;
			if (x > dMaxX)
				dMaxX = x;
			if (y < dMinY)
				dMinY = y;
			if (y > dMaxY)
				dMaxY = y;
		}

		// Fetch breadcrumb data
		SharedPreferences userPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean bShowBreadcrumbs = userPreferences.getBoolean(
				"ShowBreadcrumbs", true);

		// Breadcrumbs widen the extents only when they are being shown, so hiding them can change
		// the initial zoom.
		if (bShowBreadcrumbs) {
			SharedPreferences bcPreferences = getApplicationContext()
					.getSharedPreferences("BreadcrumbPref",
							Context.MODE_PRIVATE);

			// Read the overall set data
			int nNofBreadcrumbs = bcPreferences.getInt("NofBreadcrumbs", 0);
			String sBreadcrumb;
			for (int nBC = 0; nBC < nNofBreadcrumbs; nBC++) {
				sBreadcrumb = Integer.toString(nBC + 1);
				x = bcPreferences.getFloat("BCX" + sBreadcrumb, 0);
				y = bcPreferences.getFloat("BCY" + sBreadcrumb, 0);
				if (x < dMinX)
					dMinX = x;
				if (x > dMaxX)
					dMaxX = x;
				if (y < dMinY)
					dMinY = y;
				if (y > dMaxY)
					dMaxY = y;
			}
		}

		// Finally compute map range
		double dXRange = dMaxX - dMinX;
		double dYRange = dMaxY - dMinY;
		// A single point gives zero range; 0.1° is used instead so the scale stays finite.
		if (dXRange == 0 && dYRange == 0) {
			dXRange = 0.1;
			dYRange = 0.1;
		}

		double dRange;
		if (dXRange > dYRange)
			dRange = dXRange;
		else
			dRange = dYRange;

		// The screen initially spans three times the larger data extent. Zooming out is allowed up
		// to ten times that, and zooming in down to 0.000005°.
		m_dMapWorldRangeX = 3 * dRange;
		m_dMaxWorldRangeX = m_dMapWorldRangeX * 10.0;
		m_dMinWorldRangeX = 0.000005;

		// Set origin
		m_dMapOriginX = dMinX;
		m_dMapOriginY = dMinY;

		m_dMapWorldToScreen = 0;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_panel = new Panel(this);
		setContentView(m_panel);

		// Initialize data
		m_bClicked = false;

		m_dXOffset = 0.;
		m_dYOffset = 0.;
		m_dMapOriginX = 0.;
		m_dMapOriginY = 0.;
		m_dMapWorldRangeX = 0.;
		m_dMaxWorldRangeX = 0.;
		m_dMinWorldRangeX = 0.;
		// Set to 1 here, but DetermineDataExtents below resets it to 0, which forces onDraw's
		// initial-scale branch.
		m_dMapWorldToScreen = 1.;
		m_dScreenWidthPixels = 0.;
		m_dScreenHeightPixels = 0.;

		m_bHaveCurrentXY = false;
		m_dCurrentX = 0.;
		m_dCurrentY = 0.;
		DetermineDataExtents();

		// Read user preferences
		boolean bLowSensitivity = false;
		float fSensitivity = 1;
		bLowSensitivity = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("SimpleMapLowSensitivity",
				false);
		// Low sensitivity scales drags by 0.3 instead of 1; the handler then halves this, giving
		// pan factors 0.15 or 0.5.
		if (bLowSensitivity)
			fSensitivity = 0.3f;

		// Read user preferences
		boolean bKeepScreenOn = true;
		// The flag is constant, so the screen is always kept on while this activity is shown.
		if (bKeepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final float fPanSensitivity = fSensitivity;
		m_panel.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_MASK strips the pointer index bits, so secondary-pointer down and up
				// events match their cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// On touch
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start_x = event.getX();
					start_y = event.getY();
					mode = DRAG;
					break;
				// On release
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				// On multiple fingers
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Pinch starts only when the fingers are more than 10 px apart, which avoids
					// dividing by a tiny oldDist later.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						mid_x = (event.getX(0) + event.getX(1)) / 2;
						mid_y = (event.getY(0) + event.getY(1)) / 2;
						mode = ZOOM;
					}
					break;
				// On pan
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						// The start position is reset after each move, so dx/dy are incremental
						// deltas since the last event, not totals since touch-down.
						float dx = (event.getX() - start_x) * (fPanSensitivity / 2);
						float dy = (event.getY() - start_y) * (fPanSensitivity / 2);
						matrix.postTranslate(dx, dy);
						PanMap(dx, dy);
						savedMatrix.set(matrix);
						start_x = event.getX();
						start_y = event.getY();
						m_bClicked = true;
						m_fClickedX = event.getX();
						m_fClickedY = event.getY();
						m_panel.invalidate();
					}
					// On pinch
					else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// The ratio is taken against the previous event's spacing, then
							// oldDist is updated, so each ZoomMap call applies only the
							// incremental scale.
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid_x, mid_y);
							ZoomMap(scale);
							savedMatrix.set(matrix);
							oldDist = newDist;
							m_panel.invalidate();
						}
					}
					break;
				}

				return true;
			}
		});

	}

	public void onResume() {
		super.onResume();
		m_panel.invalidate();

		// Redraw the map every 5 seconds
		m_handler = new Handler();
		// The task re-posts itself only while m_handler is non-null, so a run that happens after
		// onPause has cleared it stops the loop.
		m_rUpdateTimeTask = new Runnable() {
			public void run() {
				m_panel.invalidate();
				if (m_handler != null)
					m_handler.postDelayed(this, 5000);
			}
		};

		// A new handler and runnable are created on every resume; onPause removes the callback and
		// drops both.
		m_handler.removeCallbacks(m_rUpdateTimeTask);
		m_handler.postDelayed(m_rUpdateTimeTask, 5000);
	}

	public void onPause() {
		super.onPause();
		m_handler.removeCallbacks(m_rUpdateTimeTask);
		m_handler = null;
		m_rUpdateTimeTask = null;
	}

	public void CentreMap() {

		// DetermineDataExtents zeroes the scale, so the invalidate below makes onDraw recompute
		// the scale and centre on the goto point, or on the middle of the data range if there is
		// none.
		DetermineDataExtents();
		int nWidth = m_panel.getWidth();
		int nHeight = m_panel.getHeight();
		double dFullWidth = nWidth;
		double dFullHeight = nHeight;

		// Centre on current location
		for (int n = 0; n < m_waypoints.size(); n++) {
			if (m_waypoints.get(n).sName == "***") {
				m_dXOffset = dFullWidth / 2. / m_dMapWorldToScreen
						- m_waypoints.get(n).dLonWGS84 + m_dMapOriginX;
				m_dYOffset = dFullHeight / 2. / m_dMapWorldToScreen
						- m_waypoints.get(n).dLatWGS84 + m_dMapOriginY;
				break;
			}
		}

		m_panel.invalidate();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "Centre map");
		menu.add(0, 2, 0, "Show/hide track logs");
		return true;
	}

	/**
	 * Item IDs 1 and 2 match the entries added in onCreateOptionsMenu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1)
			CentreMap();
		else if (item.getItemId() == 2)
			ShowHideBreadcrumbs(m_panel);
		return true;
	}

	/**
	 * Flips the stored ShowBreadcrumbs flag. commit writes it synchronously, so the next onDraw or
	 * DetermineDataExtents reads the new value. Nothing is invalidated here, so the map changes on
	 * the next redraw (timer or touch).
	 */
	public void ShowHideBreadcrumbs(View v) {
		// Read user preferences
		SharedPreferences userPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean bShowBreadcrumbs = userPreferences.getBoolean(
				"ShowBreadcrumbs", true);
		bShowBreadcrumbs = !bShowBreadcrumbs;
		Editor editor = userPreferences.edit();
		editor.putBoolean("ShowBreadcrumbs", bShowBreadcrumbs);
		editor.commit();
		String s;
		if (bShowBreadcrumbs)
			s = "Showing track logs";
		else
			s = "Hiding track logs";
		Toast tToast = Toast.makeText(v.getContext(), s, Toast.LENGTH_LONG);
		tToast.show();
	}

	class Panel extends View {
		public Panel(Context context) {
			super(context);
		}

		/**
		 * Magnitudes above 2e9 give "?". Metric input is in metres: below 1000 it is rounded to
		 * whole metres, otherwise shown in km with up to 3 (accurate) or 1 decimal places.
		 * Imperial input is in feet: below 5280 it is rounded to feet. Accurate mode splits into
		 * whole miles plus feet, for example 11880 → "2 miles, 1320 ft"; otherwise decimal miles
		 * are shown.
		 */
		String DistanceString(double dDist, boolean bMetric, boolean bAccurate) {

			String s;

			if (Math.abs(dDist) > 2000000000)
				s = "?";
			else if (bMetric == true) {
				if (dDist < 1000.) {
					s = Integer.toString((int) (0.5 + dDist));
					s += " m";
				} else {
					dDist /= 1000.;
					if (bAccurate) {
						DecimalFormat df = new DecimalFormat("###.###");
						s = df.format(dDist);
						s += " km";
					} else {
						DecimalFormat df = new DecimalFormat("###.#");
						s = df.format(dDist);
						s += " km";
					}
				}
			} else {
				if (dDist < 5280) {
					s = Integer.toString((int) (0.5 + dDist));
					s += " ft";
				} else {
					if (bAccurate == true) {
						int nMiles = (int) (dDist / 5280.);
						double dFeet = dDist - (5280 * nMiles);
						s = Integer.toString(nMiles);
						if (nMiles == 1)
							s += " mile, ";
						else
							s += " miles, ";
						s += Integer.toString((int) (0.5 + dFeet));
						s += " ft";
					} else {
						DecimalFormat df = new DecimalFormat("###.#");
						s = df.format(dDist / 5280.);
						s += " miles";
					}
				}
			}
			return s;
		}

		@Override
		public void onDraw(Canvas canvas) {
			double dX;
			double dY;

			// Read user preferences
			SharedPreferences userPreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean bMetric = userPreferences.getBoolean("Metric", true);
			int nTextSize = userPreferences.getInt("TextSize", 15);
			boolean bShowBreadcrumbs = userPreferences.getBoolean(
					"ShowBreadcrumbs", true);
			boolean bJoinBreadcrumbs = true;
			boolean bThickTrackLog = userPreferences.getBoolean(
					"ThickTrackLog", false);

			// Fetch the client area
			Rect r = canvas.getClipBounds();
			int nWidth = r.width();
			int nHeight = r.height();
			double dFullWidth = nWidth;
			double dFullHeight = nHeight;

			// Reload the waypoints
			m_waypoints = new ArrayList<Waypoint>();

			SharedPreferences wpPreferences = getApplicationContext()
					.getSharedPreferences("WaypointPref",
							Context.MODE_PRIVATE);
			// Read the overall set data
			int nNofWaypoints = wpPreferences.getInt("NofWaypoints", 0);
			if (nNofWaypoints > 0) {
				for (int n = 0; n < nNofWaypoints; n++) {
					Waypoint w = new Waypoint();
					w.sName = wpPreferences.getString(
							"WPT" + Integer.toString(n + 1) + "Name", "Unknown");
					w.dLatWGS84 = wpPreferences.getFloat(
							"WPT" + Integer.toString(n + 1) + "Lat", 0);
					w.dLonWGS84 = wpPreferences.getFloat(
							"WPT" + Integer.toString(n + 1) + "Lon", 0);
					w.dAltitudeInMetres = wpPreferences.getFloat(
							"WPT" + Integer.toString(n + 1) + "Alt", 0);
					w.nTime = wpPreferences.getLong("WPT"
							+ Integer.toString(n + 1) + "Time", 0);
					m_waypoints.add(w);
				}
			}

			// Also get the details of the last map guide (i.e. track to a
			// point), if there is one
			SharedPreferences gmPreferences = getApplicationContext()
					.getSharedPreferences("GotoMapPref",
							Context.MODE_PRIVATE);
			float fLastLat = gmPreferences.getFloat("LastLat", 0);
			float fLastLon = gmPreferences.getFloat("LastLon", 0);

			// If we have a saved point for the last "goto", add this to the
			// waypoint list
			if (fLastLon != 0 && fLastLat != 0) {
				Waypoint w = new Waypoint();
				w.sName = "***";
				w.dLatWGS84 = fLastLat;
				w.dLonWGS84 = fLastLon;
				w.dAltitudeInMetres = 0;
				w.nTime = 0l;
				m_waypoints.add(w);
				m_bHaveCurrentXY = true;
				m_dCurrentX = fLastLon;
				m_dCurrentY = fLastLat;
			}

			double dMinY = 1000000.0;
			double dMaxY = -1000000.0;
			double dMinX = 1000000.0;
			double dMaxX = -1000000.0;
			double x;
			double y;

			// Find range of all the waypoints
			for (int n = 0; n < m_waypoints.size(); n++) {

				x = m_waypoints.get(n).dLonWGS84;
				y = m_waypoints.get(n).dLatWGS84;
				if (x < dMinX)
					dMinX = x;
				if (x > dMaxX)
					dMaxX = x;
				if (y < dMinY)
					dMinY = y;
				if (y > dMaxY)
					dMaxY = y;
			}

			// Prepare vector of breadcrumbs
			double[] vdBreadcrumbX;
			double[] vdBreadcrumbY;
			boolean[] vbBreadcrumbJoin;
			int nNofBreadcrumbs = 0;
			// When breadcrumbs are hidden, one-element arrays keep the variables assigned;
			// nNofBreadcrumbs stays 0, so the drawing loop skips them.
			if (bShowBreadcrumbs) {
				SharedPreferences bcPreferences = getApplicationContext()
						.getSharedPreferences("BreadcrumbPref",
								Context.MODE_PRIVATE);
				// Read the overall set data
				nNofBreadcrumbs = bcPreferences.getInt("NofBreadcrumbs", 0);
				vdBreadcrumbX = new double[nNofBreadcrumbs];
				vdBreadcrumbY = new double[nNofBreadcrumbs];
				vbBreadcrumbJoin = new boolean[nNofBreadcrumbs];
				String sBreadcrumb;
				for (int nBC = 0; nBC < nNofBreadcrumbs; nBC++) {
					sBreadcrumb = Integer.toString(nBC + 1);
					x = bcPreferences
							.getFloat("BCX" + sBreadcrumb, 0);
					y = bcPreferences
							.getFloat("BCY" + sBreadcrumb, 0);
					boolean bJoin = bcPreferences.getBoolean("BCJ" + sBreadcrumb, true);
					vdBreadcrumbX[nBC] = x;
					vdBreadcrumbY[nBC] = y;
					vbBreadcrumbJoin[nBC] = bJoin;
					if (x < dMinX)
						dMinX = x;
					if (x > dMaxX)
						dMaxX = x;
					if (y < dMinY)
						dMinY = y;
					if (y > dMaxY)
						dMaxY = y;
				}
			}
			else {
				vdBreadcrumbX = new double[1];
				vdBreadcrumbY = new double[1];
				vbBreadcrumbJoin = new boolean[1];
			}

			// Compute the range covering all waypoints and breadcrumbs
			double dXRange = dMaxX - dMinX;
			double dYRange = dMaxY - dMinY;

			// If it is just one point, set a range in any case
			if (dXRange == 0. && dYRange == 0.) {
				dXRange = 0.1;
				dYRange = 0.1;
			}
			double dRange;
			if (dXRange > dYRange)
				dRange = dXRange;
			else
				dRange = dYRange;

			dRange *= 3.000;

			// Only the zoom-out limit is refreshed from the current data; m_dMapWorldRangeX keeps
			// its value from DetermineDataExtents or ZoomMap.
			m_dMaxWorldRangeX = 10.0 * dRange;
			m_dMinWorldRangeX = 0.000005;

			// Runs after DetermineDataExtents has zeroed the scale. Example: a 400 px wide screen
			// and a 0.3° range give 1333 px per degree. The offsets are then chosen so that mid
			// maps to the screen centre, because (mid − origin + W/2/scale − mid + origin) × scale
			// = W/2.
			if (m_dMapWorldToScreen == 0.) {

				m_dScreenWidthPixels = dFullWidth;
				m_dScreenHeightPixels = dFullHeight;

				// Set initial scale
				m_dMapWorldToScreen = m_dScreenWidthPixels / m_dMapWorldRangeX;

				// Centre on the current location if known, otherwise on the
				// middle of the map range
				double dMidX;
				double dMidY;
				if (m_bHaveCurrentXY) {
					dMidX = m_dCurrentX;
					dMidY = m_dCurrentY;
				} else {
					dMidX = m_dMapOriginX + m_dMapWorldRangeX / 2.;
					dMidY = m_dMapOriginY + m_dMapWorldRangeX * dFullHeight
							/ dFullWidth / 2.;
				}

				// Centre to the midpoint
				m_dXOffset = dFullWidth / 2. / m_dMapWorldToScreen - dMidX
						+ m_dMapOriginX;
				m_dYOffset = dFullHeight / 2. / m_dMapWorldToScreen - dMidY
						+ m_dMapOriginY;
			}
			// If auto centre map option is set in preferences, centre to the
			// current location
			else if (userPreferences.getBoolean("AutoCentreMap", false)) {
				if (m_bHaveCurrentXY) {
					// Centre to the midpoint
					m_dXOffset = dFullWidth / 2. / m_dMapWorldToScreen
							- m_dCurrentX + m_dMapOriginX;
					m_dYOffset = dFullHeight / 2. / m_dMapWorldToScreen
							- m_dCurrentY + m_dMapOriginY;
				}
			}

			// Fill screen with gray
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			paint.setStyle(Style.FILL);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(nTextSize);

			Paint flagPaint = new Paint();
			flagPaint.setColor(Color.RED);
			flagPaint.setStyle(Style.FILL);

			Paint trailPaint = new Paint();
			trailPaint.setDither(true);
			trailPaint.setColor(Color.RED);
			trailPaint.setStyle(Style.FILL_AND_STROKE);
			trailPaint.setStrokeJoin(Join.ROUND);
			trailPaint.setStrokeCap(Cap.ROUND);
			if (bThickTrackLog)
				trailPaint.setStrokeWidth(4);
			else
				trailPaint.setStrokeWidth(2);

			Bitmap bmMan = BitmapFactory.decodeResource(getResources(),
					R.drawable.location_icon);
			float fManWidth = bmMan.getWidth();
			float fManHeight = bmMan.getHeight();
			Bitmap bmFlag = BitmapFactory.decodeResource(getResources(),
					R.drawable.waypoint_icon);
			float fFlagWidth = bmFlag.getWidth();
			float fFlagHeight = bmFlag.getHeight();

			// With no waypoints at all, the location icon is drawn centred on the screen.
			if (m_waypoints.size() == 0) {

				float fManX = (float) (dFullWidth / 2.);
				float fManY = (float) (dFullHeight / 2.);
				fManX -= fManWidth / 2.;
				fManY -= fManHeight / 2.;
				canvas.drawBitmap(bmMan, fManX, fManY, paint);

			} else {
				// Draw the waypoints all scaled to the screen
				for (int n = 0; n < m_waypoints.size(); n++) {

					dX = m_waypoints.get(n).dLonWGS84;
					dY = m_waypoints.get(n).dLatWGS84;

					// Scale the position to the screen extents
					dX = (dX - m_dMapOriginX + m_dXOffset) * m_dMapWorldToScreen;
					// Screen X = (lon − origin + offset) × scale. Y uses the same transform and is
					// then flipped against the height, so north is up.
					dY = (dY - m_dMapOriginY + m_dYOffset) * m_dMapWorldToScreen;

					float fScreenX = (float) dX;
					float fScreenY = (float) (dFullHeight - dY);

					// The location icon is centred on its point. A flag is drawn with its
					// bottom-left corner at the point, with the name to its right.
					if (m_waypoints.get(n).sName == "***") {
						fScreenX -= fManWidth / 2;
						fScreenY -= fManHeight / 2;
						canvas.drawBitmap(bmMan, fScreenX, fScreenY, paint);
					} else {
						fScreenY -= fFlagHeight;
						canvas.drawBitmap(bmFlag, fScreenX, fScreenY, paint);
						canvas.drawText(m_waypoints.get(n).sName, fScreenX + fFlagWidth,
								fScreenY + fFlagHeight / 2, paint);
					}
				}
			}

			// Draw the breadcrumb trail
			if (bShowBreadcrumbs && nNofBreadcrumbs > 0) {
				boolean bHaveLast = false;
				float lastX = 0;
				float lastY = 0;
				for (int nBC = 0; nBC < nNofBreadcrumbs; nBC++) {
					dX = vdBreadcrumbX[nBC];
					dY = vdBreadcrumbY[nBC];
					boolean bJoin = vbBreadcrumbJoin[nBC];

					// Scale the position to the screen extents
					dX = (dX - m_dMapOriginX + m_dXOffset) * m_dMapWorldToScreen;
					dY = (dY - m_dMapOriginY + m_dYOffset) * m_dMapWorldToScreen;

					float fScreenX = (float) dX;
					float fScreenY = (float) (dFullHeight - dY);
					// A segment is drawn only if this crumb's BCJ flag is true and a previous
					// point exists, so a false flag starts a new track segment. A previous point
					// at exactly screen (0,0) is also not joined.
					if (bJoinBreadcrumbs && nBC > 0 && bJoin == true && bHaveLast == true && (lastX != 0 || lastY != 0)) {

						canvas.drawLine(lastX, lastY, fScreenX, fScreenY, trailPaint);
					}

					lastX = fScreenX;
					lastY = fScreenY;
					bHaveLast = true;
				}
			}

			// Show the scale: half the screen width in metres (or feet)
			double dDistanceFactor;
			if (bMetric)
				dDistanceFactor = 1.;
			else
				dDistanceFactor = 3.2808333333464565;
			// Latitude used for the scale bar: the middle of the range measured from the origin,
			// not from the current pan offset.
			double dMidLat = m_dMapOriginY + m_dMapWorldRangeX * dFullHeight
					/ dFullWidth / 2.;
			// Length of one degree of longitude at the reduced latitude
			double dMetresPerLonDeg = 111319.49079327357
					* Math.cos(Math.atan(0.99664719 * Math.tan(Math.PI * dMidLat / 180.0)));
			// The bar spans W/4 to 3W/4, half the screen, which is half of m_dMapWorldRangeX
			// degrees of longitude.
			double dWidthOfHalfScreenInDeg = m_dMapWorldRangeX / 2.;
			double dWidthOfScaleInMetres = dMetresPerLonDeg * dWidthOfHalfScreenInDeg;
			double dValueToShow;
			dValueToShow = dWidthOfScaleInMetres * dDistanceFactor;
			String sScale = DistanceString(dValueToShow, bMetric, false);
			float x1 = (float) (1. * dFullWidth / 4.);
			float x2 = (float) (3. * dFullWidth / 4.);
			double dYOffset = 0.30 * dFullHeight / 2.;
			// Works out to 0.925 × height, placing the scale bar near the bottom with 4 px end
			// ticks and the label below it.
			float y3 = (float) (0.70 * dFullHeight + dYOffset + 2 * dYOffset / 4.);
			canvas.drawLine(x1, y3, x2, y3, paint);
			canvas.drawLine(x1, y3, x1, y3 - 4, paint);
			canvas.drawLine(x2, y3, x2, y3 - 4, paint);
			Rect textrect;
			textrect = new Rect();
			paint.getTextBounds(sScale, 0, sScale.length(), textrect);
			float nX = (x2 + x1) / 2.f - textrect.width() / 2;
			float nY = textrect.height() * 3 / 2 + y3;
			canvas.drawText(sScale, nX, nY, paint);

			// Now draw the N at the top based on the text height
			float midx = (x1 + x2) / 2.f;
			// The north arrow is a triangle with its apex at y = 10, its base at y = mapTextSize
			// and its width equal to mapTextSize. The size is at least 14 so the triangle does not
			// collapse.
			float mapTextSize = nTextSize;
			if (mapTextSize < 14)
				mapTextSize = 14;
			float xa = midx - mapTextSize / 2.f;
			float xb = midx;
			float xc = midx + mapTextSize / 2.f;
			float ya = 10;
			float yb = mapTextSize;
			canvas.drawLine(xb, ya, xa, yb, paint);
			canvas.drawLine(xb, ya, xc, yb, paint);
			canvas.drawLine(xa, yb, xc, yb, paint);
			textrect = new Rect();
			paint.getTextBounds("N", 0, 1, textrect);
			nX = midx - textrect.width() / 2;
			nY = textrect.height() * 3 / 2 + mapTextSize;
			canvas.drawText("N", nX, nY, paint);

			// Now check if we need to redraw the map to a certain location
			SharedPreferences mapPreferences = getApplicationContext()
					.getSharedPreferences("MapPref",
							Context.MODE_PRIVATE);
			boolean bCentreMap = mapPreferences.getBoolean(
					"UseMapCentreLocation", false);
			// A one-shot request to centre on a stored location. The offsets are set so that (lon,
			// lat) lands at the screen centre. This frame used the old offsets, so invalidate
			// schedules a redraw, and the flag is cleared so the request is not repeated.
			if (bCentreMap) {
				float fLat = mapPreferences.getFloat("MapCentreLat", 0);
				float fLon = mapPreferences.getFloat("MapCentreLon", 0);
				m_dXOffset = dFullWidth / 2. / m_dMapWorldToScreen - fLon
						+ m_dMapOriginX;
				m_dYOffset = dFullHeight / 2. / m_dMapWorldToScreen - fLat
						+ m_dMapOriginY;
				invalidate();
				Editor editor = mapPreferences.edit();
				editor.putBoolean("UseMapCentreLocation", false);
				editor.commit();
			}
		}
	}

}
