/*
 * Robolectric tests that run a location search from end to end: a LocationForm is filled and its
 * GO button clicked, and the intent it would start is handed to a new LocationResults. The test
 * then waits until that screen hides its curtain or finishes. The checks read the result rows,
 * page numbers, the map's marker overlay and the intents that get started. They cover paging
 * forward and back, search toggles, a city-and-state search, locator errors passed back to the
 * form as a dialog, marker popups and zoom controls. Each search calls formSearch and then
 * results, because results needs the intent that formSearch captures; the locator field and the
 * waitFor and dialogTitle helpers are inherited from LocatorTestCase.
 */
package com.wf.wellsfargomobile.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.wf.wellsfargomobile.LocatorTestCase;
import com.wf.wellsfargomobile.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationResultsTest extends LocatorTestCase {

	/** Fills the location form and takes the intent that its GO button starts. */
	static Intent formSearch(LocationForm form, String zip, String city, String state, int... toggles) {
		// Each id in toggles is clicked once, in the given order, before any field is filled;
		// listing an id twice clicks it twice.
		for (int toggle : toggles) {
			form.findViewById(toggle).performClick();
		}
		((EditText) form.findViewById(R.id.zip)).setText(zip);
		((EditText) form.findViewById(R.id.city)).setText(city);
		((EditText) form.findViewById(R.id.state)).setText(state);
		// An empty ZIP picks the city-and-state GO button and any other ZIP picks the ZIP button,
		// so the city search passes "" for the ZIP to reach stateGo.
		form.findViewById(zip.isEmpty() ? R.id.stateGo : R.id.zipGo).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so a later call returns
		// the next intent or null.
		return shadowOf(form).getNextStartedActivity();
	}

	/** Starts the results for the intent and waits for the locator's answer. */
	static LocationResults results(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start and resume, so whatever it starts in
		// those callbacks has already begun.
		LocationResults results = Robolectric.buildActivity(LocationResults.class, intent).setup().get();
		View curtain = results.findViewById(R.id.locationCurtain);
		// Either condition ends the wait, so a search that finishes the activity instead of hiding
		// the curtain still returns; the error test depends on this.
		waitFor(() -> curtain.getVisibility() == View.GONE || results.isFinishing());
		return results;
	}

	static String text(LocationResults results, int id) {
		return ((TextView) results.findViewById(id)).getText().toString();
	}

	/**
	 * JUnit makes a new instance for each test, so every test starts with a fresh form; the city
	 * search builds a second form so the toggles clicked on this one are not on for it.
	 */
	private final LocationForm form = Robolectric.buildActivity(LocationForm.class).setup().get();

	private static ItemizedOverlay<?> markers(LocationResults results) {
		MapView map = results.findViewById(R.id.resultMap);
		// The last overlay is taken as the markers, so this assumes the marker overlay is added
		// after any other overlay on the map.
		return (ItemizedOverlay<?>) map.getOverlays().get(map.getOverlays().size() - 1);
	}

	private static int createdFrom(LocationResults results, int iconId) {
		// Gives the drawable resource id that the icon was made from, so the test checks which
		// icon was chosen without comparing bitmaps.
		return shadowOf(((ImageView) results.findViewById(iconId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void zipSearchPagesThroughResults() throws Exception {
		LocationResults results = results(formSearch(form, "94105", "", ""));
		// Thirteen results at five a page give the pages 1-5, 6-10 and 11-13, and the last page
		// has three rows and three markers.
		assertEquals("1-5 of 13", text(results, R.id.resultNumbers));
		assertEquals("1.", text(results, R.id.resultLabel0));
		assertEquals("Embarcadero Center\n(0.48 miles)\n1 Embarcadero Ctr", text(results, R.id.resultContent0));
		assertEquals("Market & 4th\n(0.87 miles)\n901 Market St", text(results, R.id.resultContent2));
		assertEquals(R.drawable.result_wf, createdFrom(results, R.id.resultIcon0));
		assertEquals(R.drawable.result_wachovia, createdFrom(results, R.id.resultIcon2));
		assertEquals(View.INVISIBLE, results.findViewById(R.id.back).getVisibility());
		assertEquals(5, markers(results).size());
		MapView map = results.findViewById(R.id.resultMap);
		GeoPoint center = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(37789800, center.getLatitudeE6(), 20);
		assertEquals(-122394200, center.getLongitudeE6(), 20);
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		Point first = map.getProjection().toPixels(markers(results).getItem(0).getPoint(), null);
		// The pixel 3 above the first marker's point must match map_wf's top-left pixel, which
		// holds only if the drawn marker covers that spot in that colour.
		assertEquals(BitmapFactory.decodeResource(results.getResources(), R.drawable.map_wf).getPixel(0, 0),
				drawn.getPixel(first.x, first.y - 3));
		int pageOneScale = tenthOfADegreeInPixels(map);

		results.findViewById(R.id.more).performClick();
		assertEquals("6-10 of 13", text(results, R.id.resultNumbers));
		assertEquals("6.", text(results, R.id.resultLabel0));
		// Each zoom step doubles the pixels per degree, so a quarter of page one's scale (within 1
		// pixel) means two steps out; page three's eighth means three steps out.
		assertEquals(pageOneScale / 4, tenthOfADegreeInPixels(map), 1);
		results.findViewById(R.id.more).performClick();
		assertEquals("11-13 of 13", text(results, R.id.resultNumbers));
		assertEquals(pageOneScale / 8, tenthOfADegreeInPixels(map), 1);
		assertEquals(View.INVISIBLE, results.findViewById(R.id.more).getVisibility());
		// result3 is the fourth row, which has no entry on a page of three results.
		assertEquals(View.GONE, results.findViewById(R.id.result3).getVisibility());
		assertEquals(3, markers(results).size());
		assertEquals("13", markers(results).getItem(2).getTitle());

		results.findViewById(R.id.back).performClick();
		assertEquals("6-10 of 13", text(results, R.id.resultNumbers));
		// While an earlier page exists, the hardware back key pages back like the back button, so
		// the activity does not finish.
		results.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("1-5 of 13", text(results, R.id.resultNumbers));
		assertEquals(View.INVISIBLE, results.findViewById(R.id.back).getVisibility());
		assertFalse(results.isFinishing());
	}

	@Test
	public void togglesAndCityStateNarrowTheSearch() throws Exception {
		// With the ATM and in-store toggles clicked, the same ZIP yields 7 results instead of 13.
		LocationResults results = results(formSearch(form, "94105", "", "", R.id.tog_atm, R.id.tog_instore));
		assertEquals("1-5 of 7", text(results, R.id.resultNumbers));

		results = results(formSearch(Robolectric.buildActivity(LocationForm.class).setup().get(), "", "oakland", "ca"));
		// The echoed address keeps the city as typed but shows the state upper-cased, with a
		// trailing space.
		assertEquals("For Address: oakland CA ", text(results, R.id.searchAddress));
		assertTrue(text(results, R.id.resultContent0).startsWith("Oakland City Center\n(0.10 miles)"));
	}

	@Test
	public void locatorErrorsReachTheFormDialog() throws Exception {
		Intent unknown = formSearch(form, "99999", "", "");
		LocationResults results = results(unknown);
		assertTrue(results.isFinishing());
		// Robolectric does not deliver the result on its own, so the test passes the finished
		// activity's result code and intent to the form.
		shadowOf(form).receiveResult(unknown, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		assertTrue(dialogTitle().startsWith("No location was found"));

		// With the server stopped, the next search reaches no locator, and the form must show the
		// generic error title and message instead of the server's text.
		locator.stop(0);
		locator = null;
		results = results(unknown);
		assertTrue(results.isFinishing());
		shadowOf(form).receiveResult(unknown, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		assertEquals(form.getString(R.string.loc_error_title), dialogTitle());
		assertEquals(form.getString(R.string.loc_error_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startedWithoutExtrasClosesCleanly() {
		// With no intent extras, the activity must get through setup and destroy without throwing.
		Robolectric.buildActivity(LocationResults.class).setup().destroy();
	}

	private static void tap(MapView map, int x, int y) {
		// Sends a press and then a release at the same spot; the map view acts only on ACTION_UP
		// and offers the tap to the topmost overlay first.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the first marker of the page, then where its popup opens; returns the popup's spot. */
	private static Point tapFirstMarker(LocationResults results) {
		MapView map = results.findViewById(R.id.resultMap);
		GeoPoint first = markers(results).getItem(0).getPoint();
		Point marker = map.getProjection().toPixels(first, null);
		tap(map, marker.x, marker.y - 8);
		// The point is projected again because the tap may move the map; the popup is expected 60
		// pixels above the marker's point.
		marker = map.getProjection().toPixels(first, null);
		return new Point(marker.x, marker.y - 60);
	}

	@Test
	public void markerPopupOpensDetailsAndTapElsewhereClosesIt() throws Exception {
		LocationResults results = results(formSearch(form, "94105", "", ""));
		MapView map = results.findViewById(R.id.resultMap);
		results.findViewById(R.id.more).performClick();

		Point popup = tapFirstMarker(results);
		// Tapping the marker only opens its popup, and no details activity starts yet.
		assertNull(shadowOf(results).getNextStartedActivity());
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(map, popup.x, popup.y);
		Intent details = shadowOf(results).getNextStartedActivity();
		assertEquals(LocationDetails.class.getName(), details.getComponent().getClassName());
		// After one click on "more", the first marker is the sixth result, and its data arrives as
		// a serializable HashMap under KEY_BRANCH.
		assertEquals("Mission Street Grocery",
				((HashMap<?, ?>) details.getSerializableExtra(LocationResults.KEY_BRANCH)).get("siteName"));
		// The popup tap started exactly one activity.
		assertNull(shadowOf(results).getNextStartedActivity());

		popup = tapFirstMarker(results);
		// A tap 150 pixels right of and below the popup closes it, so the following tap on the
		// popup's old spot starts nothing.
		tap(map, popup.x + 150, popup.y + 150);
		tap(map, popup.x, popup.y);
		assertNull(shadowOf(results).getNextStartedActivity());
	}

	private static int tenthOfADegreeInPixels(MapView map) {
		// This is the pixel width of 0.1 degree of longitude. x grows in step with longitude, so
		// the latitude used does not matter; at zoom 12 it is 0.1/360 × 256 × 4096 ≈ 291 pixels.
		return map.getProjection().toPixels(new GeoPoint(0, 100000), null).x
				- map.getProjection().toPixels(new GeoPoint(0, 0), null).x;
	}

	@Test
	public void zoomControlsZoomTheMap() throws Exception {
		LocationResults results = results(formSearch(form, "94105", "", ""));
		MapView map = results.findViewById(R.id.resultMap);
		ViewGroup zoom = results.findViewById(R.id.zoomcontrols);
		int start = tenthOfADegreeInPixels(map);
		// Child 1 zooms in one step and doubles the scale within 2 pixels; child 0 zooms out, so
		// two clicks from there halve the starting scale.
		zoom.getChildAt(1).performClick();
		assertEquals(2 * start, tenthOfADegreeInPixels(map), 2);
		zoom.getChildAt(0).performClick();
		zoom.getChildAt(0).performClick();
		assertEquals(start / 2, tenthOfADegreeInPixels(map), 2);
	}
}
