/*
 * Shows location search results as a paged list of five entries with matching map markers, and
 * opens a details screen for a chosen entry. onCreate reads the launching extras and either waits
 * for a device fix and then builds a geocode query in GPSSearch, or builds an address query in
 * nonGPSSearch. Both queries go to XMLParseTask, which parses the XML off the UI thread into
 * myBranches. Its onPostExecute then centers the map and calls updateResults, which rebuilds the
 * slots, markers and zoom. currentBranch is the shared page offset that the list, markers, tap
 * handling and launchDetails all add to a slot index from 0 to 4; failures finish the activity
 * through returnWithError.
 */
package com.wf.wellsfargomobile.loc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.wf.wellsfargomobile.R;
import com.wf.wellsfargomobile.WFMain;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LocationResults extends MapActivity {

	/**
	 * Request code for the details screen; onActivityResult only forwards results that come back
	 * with this code.
	 */
	public static final int ACTIVITY_DETAILS = 0;

	/**
	 * Extra key under which launchDetails passes one result's HashMap to LocationDetails.
	 */
	public static final String KEY_BRANCH = "branch_object";
	/**
	 * Result bundle keys filled by returnWithError; the title key is left out when no title is
	 * given, as for server-reported errors.
	 */
	public static final String KEY_ERRORMESSAGE = "error_msg";
	public static final String KEY_ERRORTITLE = "error_title";
	
	/**
	 * Charset handed to URLEncoder for each address field in nonGPSSearch.
	 */
	final String ENCODING = "UTF-8";

	/**
	 * Index in myBranches of the entry shown in the first list slot; it moves by five per page and
	 * is reset to 0 when results arrive.
	 */
	private int currentBranch = 0;

	/**
	 * Zoom level the code believes the map is at. The zoom buttons and updateZoom change it
	 * together with the MapController, and updateZoom steps from this value toward its target.
	 */
	private int currentZoom = 13;
	/**
	 * Search center in degrees, set from the device fix in GPSSearch or from the server's center
	 * record in onPostExecute.
	 */
	private double myLat, myLong;
	/**
	 * Most accurate fix received in the current search; findCurrLocation resets it to null.
	 */
	private android.location.Location bestLoc;
	/**
	 * Largest accuracy radius, in meters, that ends the device search early; findCurrLocation sets
	 * it to 200.
	 */
	private int desiredAccuracy;

	/**
	 * gpsSearching is true from findCurrLocation until an accurate fix or the timeout acts, so
	 * only one of them runs the search. wasGPS and inSession come from the intent extras read in
	 * onCreate.
	 */
	private Boolean gpsSearching, wasGPS, inSession;
	/**
	 * Posts the fix timeout on the thread that created it.
	 */
	private Handler gpsTimeout;

	/**
	 * Set only in checkLocationProviders; one listener serves both providers, so their fixes
	 * compete on accuracy.
	 */
	private LocationManager myLM;
	private LocationListener myLL;
	private MapController mapController;
	/**
	 * The MapView's live overlay list; updateMap adds the marker overlay to it.
	 */
	private List<Overlay> mapOverlays;
	/**
	 * A single marker overlay, reused across pages, that updateMap clears and refills.
	 */
	private LocationMapOverlay overlays;
	/**
	 * Parsed results, one map of string fields per location, such as siteName, addrLine1,
	 * bankType, latitude, longitude, distFromStart and id.
	 */
	private ArrayList<HashMap<String, String>> myBranches;

	/**
	 * Covering view hidden in onPostExecute once results are on screen.
	 */
	private View locCurtain;
	private TextView loadStatus,searchAddress,resultNumbers;

	/**
	 * Parallel arrays with one element per list slot, indexed 0 to 4 and filled in onCreate.
	 */
	private LinearLayout results[];
	private TextView resultLabels[];
	private TextView resultContent[];
	private ImageView resultIcons[];
	
	private Button resultBack,resultMore;
	private ZoomControls zoomControls;
	private ScrollView myScroller;

	private MapView resultMap;

	/**
	 * Keeps the most accurate fix. Once that fix's radius is at most desiredAccuracy, it stops the
	 * search and starts the server query.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(android.location.Location loc) {
			// A fix replaces the best only if its accuracy radius is smaller. Example: with a best
			// of 150 m, a new 300 m fix is ignored, and the kept 150 m fix, being at or under 200,
			// starts the query.
			if (bestLoc == null
					|| loc.getAccuracy() < bestLoc.getAccuracy()) {
				bestLoc = loc;
			}

			// A larger accuracy value is a wider error circle, so such fixes keep listening.
			// Clearing gpsSearching first keeps the pending timeout from running a second search.
			if (bestLoc.getAccuracy() > desiredAccuracy) {
				return;
			} else {
				gpsSearching = false;
				GPSSearch();
			}
		}

		/**
		 * Provider state changes are not acted on; availability is checked once in
		 * checkLocationProviders.
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Draws the current page's markers with numbered labels, a popup bubble for the tapped marker
	 * and a shaded frame around the map. It turns taps into selecting a marker or launching
	 * details. Items are the page's entries in slot order, so item i is myBranches entry i +
	 * currentBranch.
	 */
	public class LocationMapOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * Items for the current page; populateOverlays must run after changes so the base class
		 * sees them.
		 */
		private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

		/**
		 * Map marker bitmaps and the small bubble icons, one of each per bank type.
		 */
		private Bitmap markerWF, markerWach, iconWF, iconWach;
		/**
		 * popup says whether the bubble is shown; clicked is the page-relative index of its item,
		 * and bankType, siteName and addr hold its text.
		 */
		private Boolean popup = false;
		private String bankType, siteName, addr;
		private int clicked = 0;

		private TextPaint textPaint;
		private Paint windowInner, windowBorder;

		/**
		 * Popup geometry in pixels; getHitMapLocation recomputes window_width for each selection
		 * from the text width.
		 */
		private float window_width, window_height;
		private float window_padding, tail_height, tail_width;
		private float font_height;

		/**
		 * Pixel size of one scaled unit and one density-independent unit, read from dimension
		 * resources and multiplied into the design sizes below.
		 */
		private float sp;
		private float dp;
		
		/**
		 * The default drawable only gives the base class its bounds, while draw paints the decoded
		 * bitmaps itself. Bitmaps and paints are built once here and reused on every frame.
		 */
		public LocationMapOverlay(Drawable defaultMarker) {
			super(ItemizedOverlay.boundCenterBottom(defaultMarker));

			Resources r = getApplication().getResources();

			markerWF = BitmapFactory.decodeResource(r, R.drawable.map_wf);
			markerWach = BitmapFactory.decodeResource(r, R.drawable.map_wach);
			iconWF = BitmapFactory.decodeResource(r, R.drawable.result_wf);
			iconWach = BitmapFactory.decodeResource(r,
					R.drawable.result_wachovia);

			sp = r.getDimension(R.dimen.one_sp);
			dp = r.getDimension(R.dimen.one_dp);
			
			window_width = 200 * dp;
			window_height = 50 * dp;
			window_padding = 5 * dp;
			tail_height = 10 * dp;
			tail_width = 6 * dp;

			textPaint = new TextPaint();
			textPaint.setFakeBoldText(true);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(12 * sp);
			// getFontMetrics(null) returns the recommended line spacing, used as the bubble's line
			// height.
			font_height = textPaint.getFontMetrics(null);

			windowInner = new Paint();
			windowInner.setColor(getResources().getColor(R.color.background));
			windowInner.setAntiAlias(true);
			windowInner.setStyle(Style.FILL);

			windowBorder = new Paint();
			windowBorder.setAntiAlias(true);
			windowBorder.setStyle(Style.STROKE);
			// draw switches this paint between the background and dark colors; it starts dark.
			setBorderDark();
		}
		
		/**
		 * These setters change shared paints, so the call order in draw decides which color each
		 * shape gets.
		 */
		private void setBorderBackground() {
			windowBorder.setColor(getResources().getColor(R.color.background));
		}

		private void setBorderDark() {
			windowBorder.setARGB(255, 130, 130, 130);
		}
		
		private void setTextColor() {
			textPaint.setARGB(255, 30, 30, 30);
		}

		private void setLinkColor() {
			textPaint.setColor(getResources().getColor(R.color.link));
		}
		
		/**
		 * Adding does not refresh the base class; populateOverlays must follow.
		 */
		public void addOverlay(OverlayItem overlay) {
			overlays.add(overlay);
		}

		/**
		 * Also hides the popup, since clicked indexes the old page's items.
		 */
		public void clearOverlays() {
			popup = false;
			overlays.clear();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overlays.get(i);
		}

		/**
		 * Paints everything on each call, whatever the shadow flag.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection p = mapView.getProjection();

			// Walks the items last to first, so lower-numbered markers end up on top where they
			// overlap.
			for (int i = size() - 1; i >= 0; i--) {
				OverlayItem item = getItem(i);
				String text = item.getTitle();
				String bankType = item.getSnippet();
				// Each bitmap is shifted left by half its width and up by its full height, so its
				// bottom center sits on the location's pixel.
				Point pt = p.toPixels(item.getPoint(), null);

				// The snippet carries bankType. One known value gets markerWF with a dark label,
				// the other markerWach with a light label; any other value gets no marker and
				// keeps the previous label color.
				if (bankType.equals("Wells Fargo")) {
					canvas.drawBitmap(markerWF,
							pt.x - markerWF.getWidth() / 2, pt.y
									- markerWF.getHeight(), null);
					textPaint.setARGB(255, 30, 30, 30);
				} else if (bankType.equals("Wachovia")) {
					canvas.drawBitmap(markerWach, pt.x - markerWach.getWidth()
							/ 2, pt.y - markerWach.getHeight(), null);
					textPaint.setARGB(255, 200, 200, 200);
				}

				// Roughly centers the label at 3 dp per character plus 1 dp per gap, 20 dp above
				// the point. Example: the label "12" starts 6 + 1 = 7 dp left of the point.
				canvas.drawText(text, pt.x - 3 * text.length() * dp
						- (text.length() - 1) * dp, pt.y - 20 * dp,
						textPaint);
			}

			// The bubble's bottom sits the marker height plus tail_height above the point;
			// getHitMapLocation tests taps against the same rectangle.
			if (popup) {
				Point pt = p.toPixels(getItem(clicked).getPoint(), null);

				RectF popup = new RectF(0, 0, window_width, window_height);
				float window_x = pt.x - window_width / 2;
				float window_y = pt.y - window_height - markerWF.getHeight()
						- tail_height;
				popup.offset(window_x, window_y);

				windowBorder.setStrokeWidth(1 * dp);
				
				// Fill first, then the border over it.
				canvas.drawRoundRect(popup, 5 * dp, 5 * dp, windowInner);
				canvas.drawRoundRect(popup, 5 * dp, 5 * dp, windowBorder);

				setTextColor();
				// Three lines: a bold name, the address in regular weight, then a prompt in the
				// link color, with baselines at one, two and three line heights below the top.
				// Bold is restored after the address because the marker labels share this paint.
				canvas.drawText(siteName, window_x + window_padding, window_y
						+ font_height, textPaint);

				textPaint.setFakeBoldText(false);
				canvas.drawText(addr, window_x + window_padding, window_y + 2
						* font_height, textPaint);
				textPaint.setFakeBoldText(true);

				setLinkColor();
				canvas.drawText("Click for more details", window_x
						+ window_padding, window_y + 3 * font_height,
						textPaint);

				// The icon goes in the top-right corner inside the padding; any type but the first
				// known value gets iconWach.
				if (bankType.equals("Wells Fargo")) {
					canvas.drawBitmap(iconWF, window_x + window_width
							- window_padding - iconWF.getWidth(), window_y
							+ window_padding, null);
				} else {
					canvas.drawBitmap(iconWach, window_x + window_width
							- window_padding - iconWF.getWidth(), window_y
							+ window_padding, null);
				}

				// The tail is a triangle pointing down to 1 dp above the marker top, tail_width
				// wide at its base and tail_height tall. Only its slanted sides are stroked, so
				// the base blends into the bubble fill.
				float tail_x = pt.x;
				float tail_y = pt.y - markerWF.getHeight() - 1 * dp;
				Path tail = new Path();
				tail.moveTo(tail_x, tail_y);
				tail.lineTo(tail_x + tail_width / 2, tail_y - tail_height);
				tail.lineTo(tail_x - tail_width / 2, tail_y - tail_height);

				canvas.drawPath(tail, windowInner);
				canvas.drawLine(tail_x - tail_width / 2, tail_y - tail_height,
						tail_x, tail_y, windowBorder);
				canvas.drawLine(tail_x, tail_y, tail_x + tail_width / 2, tail_y
						- tail_height, windowBorder);
			}

			// Frame: a 2 dp band in the background color over the map edge, then five 1 dp rounded
			// rectangles stepping 1 dp inward.
			RectF background = new RectF(0, 0, resultMap.getWidth(),
					resultMap.getHeight());
			windowBorder.setStrokeWidth(2 * dp);
			setBorderBackground();
			canvas.drawRect(background, windowBorder);
			setBorderDark();
			windowBorder.setStrokeWidth(1 * dp);
			for (int i = 0; i < 5; i++) {
				RectF border = new RectF(i * dp, i * dp, resultMap.getWidth() - i * dp,
						resultMap.getHeight() - i * dp);
				// Alpha is read back from the paint on each pass, so it compounds: 255, 127, 42,
				// 10 and 2 for i from 0 to 4, fading inward. setBorderDark's setARGB restores full
				// alpha afterwards.
				int alpha = windowBorder.getAlpha();
				windowBorder.setAlpha(alpha / (i + 1));
				canvas.drawRoundRect(border, 7 * dp, 7 * dp, windowBorder);
			}
			setBorderDark();
		}

		/**
		 * Returns whether the map needs a redraw. A tap inside the open bubble launches details
		 * and returns false, a tap on a marker selects it, and any other tap closes the popup.
		 */
		private Boolean getHitMapLocation(GeoPoint location, MapView mapView) {
			Point marker_center = new Point();
			RectF marker_hitbox = new RectF();

			// The bubble is tested before the markers, so it wins over a marker it covers.
			if (popup) {
				mapView.getProjection().toPixels(getItem(clicked).getPoint(),
						marker_center);

				marker_hitbox.set(0, 0, window_width, window_height);
				marker_hitbox.offset(
						marker_center.x - window_width / 2,
						marker_center.y - window_height - markerWF.getHeight()
								- tail_height);

				// marker_center is reused to hold the tap's pixel position.
				mapView.getProjection().toPixels(location, marker_center);
				if (marker_hitbox.contains(marker_center.x, marker_center.y)) {
					launchDetails(clicked);

					return false;
				}
			}
			for (int i = 0; i < size(); i++) {
				mapView.getProjection().toPixels(getItem(i).getPoint(),
						marker_center);

				// The hitbox is the marker bitmap's footprint above the point, matching draw; the
				// first item in index order that contains the tap wins.
				marker_hitbox.set(-markerWF.getWidth() / 2,
						-markerWF.getHeight(), markerWF.getWidth() / 2, 0);
				marker_hitbox.offset(marker_center.x, marker_center.y);

				mapView.getProjection().toPixels(location, marker_center);
				if (marker_hitbox.contains(marker_center.x, marker_center.y)) {
					float add_width;
					// The page-relative index i plus currentBranch picks the entry in the full
					// list.
					HashMap<String, String> map = myBranches
							.get(i + currentBranch);
					siteName = map.get("siteName");
					addr = map.get("addrLine1");
					bankType = map.get("bankType");

					// The width fits the longer of name and address, at least 150 dp, plus
					// padding, the icon and a 10 dp gap. Example with 1 dp = 2 px and a 100 px
					// icon: 250 px of text rises to 300, so the width is 300 + 20 + 100 + 20 = 440
					// px.
					add_width = textPaint.measureText(siteName);
					if (add_width < textPaint.measureText(addr))
						add_width = textPaint.measureText(addr);
					if (add_width < 150 * dp)
						add_width = 150 * dp;

					window_width = add_width + 2 * window_padding
							+ iconWF.getWidth() + 10 * dp;

					// Pans so that the point half a marker height above the tap is centered;
					// marker_center still holds the tap pixel here.
					mapController.animateTo(mapView.getProjection()
							.fromPixels(marker_center.x,
									marker_center.y - markerWF.getHeight() / 2));
					clicked = i;
					popup = true;

					return true;
				}
			}
			popup = false;

			return true;
		}

		public void populateOverlays() {
			populate();
		}

		/**
		 * Always consumes the tap; it redraws only when getHitMapLocation asks, which it does not
		 * after launching details.
		 */
		@Override
		public boolean onTap(GeoPoint location, MapView mapView) {
			if (getHitMapLocation(location, mapView))
				resultMap.invalidate();

			return true;
		}

		@Override
		public int size() {
			return overlays.size();
		}
	}

	/**
	 * No route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/*
	 * Returns from the details menu or the menu on the details screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// If the request was from the details menu
		if (requestCode == ACTIVITY_DETAILS) {
			// Return to the account summary screen
			if (resultCode == WFMain.RESULT_ACCOUNT) {
				// Any other result code from details leaves this screen open.
				setResult(WFMain.RESULT_ACCOUNT, null);
				finish();
			} else if (resultCode == WFMain.RESULT_SIGNON) {
				setResult(WFMain.RESULT_SIGNON, null);
				finish();
			} else if (resultCode == WFMain.RESULT_SIGNOFF) {
				setResult(WFMain.RESULT_SIGNOFF, null);
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_results);

		locCurtain = findViewById(R.id.locationCurtain);
		loadStatus = (TextView) findViewById(R.id.loading);
		
		searchAddress = (TextView) findViewById(R.id.searchAddress);
		resultNumbers = (TextView) findViewById(R.id.resultNumbers);
		
		// Slot views are looked up by fixed ids; all five must exist, since updateResults and the
		// listeners touch every index.
		results = new LinearLayout[5];
		resultLabels = new TextView[5];
		resultContent = new TextView[5];
		resultIcons = new ImageView[5];
		results[0] = (LinearLayout) findViewById(R.id.result0);
		resultLabels[0] = (TextView) findViewById(R.id.resultLabel0);
		resultContent[0] = (TextView) findViewById(R.id.resultContent0);
		resultIcons[0] = (ImageView) findViewById(R.id.resultIcon0);
		results[1] = (LinearLayout) findViewById(R.id.result1);
		resultLabels[1] = (TextView) findViewById(R.id.resultLabel1);
		resultContent[1] = (TextView) findViewById(R.id.resultContent1);
		resultIcons[1] = (ImageView) findViewById(R.id.resultIcon1);
		results[2] = (LinearLayout) findViewById(R.id.result2);
		resultLabels[2] = (TextView) findViewById(R.id.resultLabel2);
		resultContent[2] = (TextView) findViewById(R.id.resultContent2);
		resultIcons[2] = (ImageView) findViewById(R.id.resultIcon2);
		results[3] = (LinearLayout) findViewById(R.id.result3);
		resultLabels[3] = (TextView) findViewById(R.id.resultLabel3);
		resultContent[3] = (TextView) findViewById(R.id.resultContent3);
		resultIcons[3] = (ImageView) findViewById(R.id.resultIcon3);
		results[4] = (LinearLayout) findViewById(R.id.result4);
		resultLabels[4] = (TextView) findViewById(R.id.resultLabel4);
		resultContent[4] = (TextView) findViewById(R.id.resultContent4);
		resultIcons[4] = (ImageView) findViewById(R.id.resultIcon4);

		resultBack = (Button) findViewById(R.id.back);
		resultBack.setOnClickListener(buttonHandler);
		resultMore = (Button) findViewById(R.id.more);
		resultMore.setOnClickListener(buttonHandler);

		zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		// currentZoom changes only when the controller reports a zoom, so it stays in step at the
		// zoom limits.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mapController.zoomIn())
					currentZoom++;
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mapController.zoomOut())
					currentZoom--;
			}
		});

		for (int i = 0; i < 5; i++) {
			results[i].setOnClickListener(resultsHandler);
		}

		myScroller = (ScrollView) findViewById(R.id.results_scroller);

		resultMap = (MapView) findViewById(R.id.resultMap);
		mapController = resultMap.getController();
		mapOverlays = resultMap.getOverlays();

		// Built once here and added to the map each time updateMap runs.
		overlays = new LocationMapOverlay(getResources().getDrawable(
				R.drawable.map_wf));

		Bundle extras = getIntent().getExtras();
		// Without extras no search starts.
		if (extras != null) {
			// was_gps defaults to true, so extras without it take the device-location path.
			wasGPS = extras.getBoolean("was_gps", true);
			if (wasGPS) {
				loadStatus.setText(R.string.loading_gps);
				checkLocationProviders();
			} else {
				loadStatus.setText(R.string.loading_location);
				nonGPSSearch(extras);
			}
		}
		// Read after the search has started; it is used later by the menu and launchDetails.
		if (extras != null && extras.containsKey("in_session") && extras.getBoolean("in_session", false) ) {
			inSession = true;
		} else {
			inSession = false;
		}
	}

	/**
	 * Picks the signed-in or public menu from the same in_session extra that onCreate reads.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("in_session") && extras.getBoolean("in_session", false) ) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.loc_insession_menu, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.loc_public_menu, menu);
		}
		return true;
	}

	/**
	 * Back and More move the page by five; updateResults hides each button when its move would
	 * leave the list.
	 */
	private OnClickListener buttonHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == resultBack) {
				currentBranch -= 5;
				updateResults();
			} else if (v == resultMore) {
				currentBranch += 5;
				updateResults();
			}
		}
	};

    private OnClickListener resultsHandler = new OnClickListener() {
        public void onClick(View v) {
        	// The matched slot index is page-relative; launchDetails adds currentBranch.
        	for(int i = 0; i < 5; i++) {
        		if(results[i] == v) {
        			results[i].requestFocusFromTouch();
        			launchDetails(i);
        		}
        	}
        }
    };

	@Override
	protected void onDestroy() {
		// myLM is set only on the GPS path. wasGPS is null when there are no extras.
		if (Boolean.TRUE.equals(wasGPS))
			myLM.removeUpdates(myLL);
		gpsSearching = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first pages backward through the results and leaves the activity only from the
		// first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentBranch > 0) {
			currentBranch -= 5;
			updateResults();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu choices finish with the same result codes that onActivityResult forwards from
		// details.
		switch (item.getItemId()) {
		case R.id.menu_account:
			setResult(WFMain.RESULT_ACCOUNT, null);
			finish();
			return true;
		case R.id.menu_signOn:
			setResult(WFMain.RESULT_SIGNON, null);
			finish();
			return true;
		case R.id.menu_signOff:
			setResult(WFMain.RESULT_SIGNOFF, null);
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Fetches and parses results into myBranches on a background thread; onPostExecute then
	 * updates the views on the UI thread.
	 */
	private class XMLParseTask extends AsyncTask<String, Integer, Object> {
		protected Object doInBackground(String... urls) {
			try {
				// The JVM's HTTP client sends the toggles' braces raw, which servers refuse as
				// illegal in a URI, so they are percent-encoded as Android's client does.
				URL url = new URL(urls[0].replace("{", "%7B").replace("}", "%7D"));

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Without namespaces the JVM's parser leaves localName empty
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				// External entities in the response are never loaded
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				LocationXMLHandler myHandler = new LocationXMLHandler();

				xr.setContentHandler(myHandler);

				// The stream is closed in finally, even when parsing throws.
				InputStream in = url.openStream();
				try {
					xr.parse(new InputSource(in));
				} finally {
					in.close();
				}

				myBranches = myHandler.getParsedLocations();

			} catch (Exception e) {
				// On any failure the activity is finished with the generic location error.
				Log.e("WF", "Parsing Error: ", e);

				returnWithError(getString(R.string.loc_error_title),
					getString(R.string.loc_error_message));
			}
			return null;
		}

		protected void onPostExecute(Object data) {
			// A null list means nothing was parsed. In the first entry, an error key carries a
			// server message that is shown without a title.
			if (myBranches == null) {
				returnWithError(getString(R.string.loc_error_title),
					getString(R.string.loc_error_message));
				return;
			}
			if (myBranches.get(0).containsKey("error")) {
				returnWithError(null, //title
					myBranches.get(0).get("error"));
				return;
			}
			// An id of -1 marks the search center rather than a location, and removing it makes
			// paging and numbering start at the first real result. Without it, myLat and myLong
			// keep the device fix.
			if (myBranches.get(0).get("id").matches("-1")) {
				HashMap<String, String> center = myBranches.remove(0);
				myLat = Double.parseDouble(center.get("latitude"));
				myLong = Double.parseDouble(center.get("longitude"));
			}

			currentBranch = 0;
			// Degrees times 1E6 gives the integer microdegrees GeoPoint expects; for example, 37.5
			// becomes 37500000.
			mapController.setCenter(new GeoPoint((int) (myLat * 1E6),
					(int) (myLong * 1E6)));
			mapController.setZoom(currentZoom);
			updateResults();
			locCurtain.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops listening, then queries by the best fix, with lg carrying longitude and lt latitude.
	 */
	private void GPSSearch() {
		myLM.removeUpdates(myLL);
		myLat = bestLoc.getLatitude();
		myLong = bestLoc.getLongitude();

		loadStatus.setText(R.string.loading_location);

		String requestString = getString(R.string.wf_url) + "/locator/searchForLocationsByGeocode.do?lg=" + myLong + "&lt=" + myLat
				+ "&WFAppId=" + getString(R.string.wf_appid)
				+ "&format=xml";
		searchAddress.setText("For Address: Current Location");
		new XMLParseTask().execute(requestString);
	}

	/**
	 * Both providers off: a dialog offers Back or Settings, and no search starts. Network only: a
	 * warning dialog shows, but the search still starts on both providers. GPS on: the search
	 * starts without a dialog.
	 */
	private void checkLocationProviders() {
		myLM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		myLL = new MyLocationListener();

		Boolean gpsEnabled = myLM
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Boolean networkEnabled = myLM
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!networkEnabled && !gpsEnabled) {
			gpsSearching = false;

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.gps_all_off)
					.setPositiveButton("Back",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								    finish();
								}
							})
					.setNegativeButton("Settings",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									finish();
								}
							}).create().show();

			return;
		} else if (networkEnabled && !gpsEnabled) {
			gpsSearching = false;

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.gps_off_title)
					.setMessage(R.string.gps_off_message)
					.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
								}
							})
					.setNegativeButton("Settings",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									finish();
								}
							}).create().show();
		}

		findCurrLocation();
	}

	private void findCurrLocation() {
		// Asks for every update with no time or distance filter on both providers.
		myLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLL);
		myLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLL);

		// These values are set after registering; location callbacks come through the main
		// thread's message queue, so they run after this method returns.
		desiredAccuracy = 200;
		gpsSearching = true;
		bestLoc = null;

		gpsTimeout = new Handler();
		Runnable gpsTaskTimeout = new Runnable() {
			// If the search is still running after 20 seconds, it shows a notice and searches with
			// the best fix so far, or fails when no fix has arrived.
			public void run() {
				if (gpsSearching) {
					gpsSearching = false;

					if (bestLoc != null) {
						new AlertDialog.Builder(LocationResults.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.gps_timeout_title)
								.setMessage(R.string.gps_timeout_message)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// do nothing
											}
										}).create().show();

						GPSSearch();
					} else {
						returnWithError(getString(R.string.gps_error_title),
							getString(R.string.gps_error_message));
					}
				}
			}
		};
		gpsTimeout.postDelayed(gpsTaskTimeout, 20000);
	}

	/**
	 * branch is a slot index from 0 to 4 on the current page; adding the page offset picks the
	 * entry.
	 */
	private void launchDetails(int branch) {
		Intent resultDetails = new Intent(LocationResults.this, LocationDetails.class);

		resultDetails.putExtra(KEY_BRANCH, myBranches.get(branch + currentBranch));
		resultDetails.putExtra("in_session", inSession);

		startActivityForResult(resultDetails, ACTIVITY_DETAILS);
	}

    /**
     * Builds the query from whichever of the address, city, state and zip extras are present,
     * URL-encoding each one, and builds a readable header to match. Example: city "Oak Park" adds
     * &city=Oak+Park and "Oak Park " to the header.
     */
    private void nonGPSSearch(Bundle extras) {
    	String requestString = getString(R.string.wf_url) + "/locator/search.do?WFAppId=" + getString(R.string.wf_appid);
    	String readableString = "For Address: ";

    	try{
	    	if (extras.containsKey("address_string")) {
	    		readableString += extras.getString("address_string") + ", ";
	    		requestString += "&address=" + URLEncoder.encode(extras.getString("address_string"), ENCODING);
			}

	    	if (extras.containsKey("city_string")) {
	    		readableString += extras.getString("city_string") + " ";
	    		requestString += "&city=" + URLEncoder.encode(extras.getString("city_string"), ENCODING);
			}

			if (extras.containsKey("state_string")) {
				readableString += extras.get("state_string") + " ";
				requestString += "&state=" + URLEncoder.encode(extras.getString("state_string"), ENCODING);
			}

			if (extras.containsKey("zip_string")) {
				readableString += extras.get("zip_string");
				requestString += "&zip=" + URLEncoder.encode(extras.getString("zip_string"), ENCODING);
			}
    	}catch (UnsupportedEncodingException e) {
    	}

		// Each enabled toggle adds a checkbox key parameter whose braces stay raw here and are
		// encoded in XMLParseTask.
		if (extras.containsKey("toggle_atm") && extras.getBoolean("toggle_atm")) {
			requestString += "&wlw-checkbox_key:{actionForm.searchAtms}";
		}
		if (extras.containsKey("toggle_branch") && extras.getBoolean("toggle_branch")) {
			requestString += "&wlw-checkbox_key:{actionForm.searchBranches}";
		}
		if (extras.containsKey("toggle_instore") && extras.getBoolean("toggle_instore")) {
			requestString += "&wlw-checkbox_key:{actionForm.searchInStoreBranches}";
		}

		requestString += "&format=xml";

		Log.i("WF", requestString);

		searchAddress.setText(readableString);
		new XMLParseTask().execute(requestString);
    }

    /**
     * The title is optional, while the message is always stored.
     */
    private void returnWithError(String title, String message) {
		Bundle results = new Bundle();
		if (title != null)
			results.putString(KEY_ERRORTITLE, title);
		results.putString(KEY_ERRORMESSAGE, message);

		Intent data = new Intent();
		data.putExtras(results);

        // RESULT_ERROR carries the error. The account, sign-on and sign-off codes are passed back
        // up unchanged from details and the menu.
        setResult(WFMain.RESULT_ERROR, data);
        finish();
    }

	/**
	 * Recenters and rezooms, then rebuilds markers for up to five entries of the current page.
	 * Each marker is titled with its 1-based overall number and carries bankType as its snippet.
	 */
	private void updateMap() {
		mapController.animateTo(new GeoPoint((int) (myLat * 1E6), (int) (myLong * 1E6)));
		updateZoom();
		overlays.clearOverlays();

		HashMap<String, String> result;
		for (int i = 0; i < 5; i++) {
			if (i + currentBranch < myBranches.size()) {
				result = myBranches.get(i + currentBranch);
				OverlayItem overlayItem = new OverlayItem(
						new GeoPoint((int) (Double.parseDouble(result
								.get("latitude")) * 1E6), (int) (Double
								.parseDouble(result.get("longitude")) * 1E6)),
						""
								+ ((i + currentBranch) + 1), myBranches.get(
								i + currentBranch).get("bankType"));
				overlays.addOverlay(overlayItem);
			}
		}
		overlays.populateOverlays();
		mapOverlays.add(overlays);
	}

	/**
	 * Refreshes the map and the five slots for the page at currentBranch, hiding slots past the
	 * end of the list. Example with 12 results at offset 10: slots 0 and 1 show, the header reads
	 * "11-12 of 12", and More is hidden.
	 */
	private void updateResults() {
		updateMap();

		HashMap<String, String> result;
		for (int i = 0; i < 5; i++) {
			if (i + currentBranch < myBranches.size()) {
				result = myBranches.get(i + currentBranch);
				resultLabels[i].setText(((i + currentBranch) + 1) + ".");
				resultContent[i].setText(result.get("siteName")
						+ "\n(" + result.get("distFromStart")
						+ " miles)\n" + result.get("addrLine1"));
				// Any bankType other than the one tested gets the second icon.
				if(result.get("bankType").equals("Wells Fargo"))
					resultIcons[i].setImageResource(R.drawable.result_wf);
				else
					resultIcons[i].setImageResource(R.drawable.result_wachovia);

				results[i].setVisibility(View.VISIBLE);
			} else {
				results[i].setVisibility(View.GONE);
			}
		}

		if (currentBranch == 0)
			resultBack.setVisibility(View.INVISIBLE);
		else
			resultBack.setVisibility(View.VISIBLE);

		if ((currentBranch + 5) >= myBranches.size()) {
			resultNumbers.setText((currentBranch + 1) + "-" + myBranches.size()
					+ " of " + myBranches.size());
			resultMore.setVisibility(View.INVISIBLE);
		} else {
			resultNumbers.setText((currentBranch + 1) + "-"
					+ (currentBranch + 5) + " of " + myBranches.size());
			resultMore.setVisibility(View.VISIBLE);
		}

		// Returns the list to its top for the new page.
		myScroller.scrollTo(0, 0);
	}
	
	/**
	 * Picks a zoom from the distance of the page's last entry, which is the fifth or, on a short
	 * page, the list's last. Each halving of distance below 12.8 adds a level, from 9 up to 17;
	 * for example, 1.0 is under 1.6 but not under 0.8, giving 13.
	 */
	private void updateZoom() {
		HashMap<String, String> locationToZoom;

		if (currentBranch + 4 < myBranches.size())
			locationToZoom = myBranches.get(4 + currentBranch);
		else
			locationToZoom = myBranches.get(myBranches.size() - 1);
		
		Double distanceToZoom = Double.parseDouble(locationToZoom.get("distFromStart"));
		int zoomTo;
		
		if(distanceToZoom < 0.1)
			zoomTo = 17;
		else if(distanceToZoom < 0.2)
			zoomTo = 16;
		else if(distanceToZoom < 0.4)
			zoomTo = 15;
		else if(distanceToZoom < 0.8)
			zoomTo = 14;
		else if(distanceToZoom < 1.6)
			zoomTo = 13;
		else if(distanceToZoom < 3.2)
			zoomTo = 12;
		else if(distanceToZoom < 6.4)
			zoomTo = 11;
		else if(distanceToZoom < 12.8)
			zoomTo = 10;
		else zoomTo = 9;
		
		// Moves one level per call, keeping currentZoom equal to the level requested.
		while (currentZoom != zoomTo) {
			if(currentZoom < zoomTo) {
				currentZoom++;
				mapController.zoomIn();
			} else if(currentZoom > zoomTo) {
				currentZoom--;
				mapController.zoomOut();
			}
		}
	}
}
