/*
 * Covers the current-location search started from WFMain. The provider switches, set before the
 * click, decide which warning dialog appears. Simulated fixes or a 20-second idle decide whether
 * results are listed or an error returns to WFMain. Fixes are injected through the shadow
 * LocationManager. listed waits on the results curtain because the search runs on a background
 * task against the locator server started by LocatorTestCase.
 */
package com.wf.wellsfargomobile.loc;

import static com.wf.wellsfargomobile.loc.LocationResultsTest.results;
import static com.wf.wellsfargomobile.loc.LocationResultsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.wf.wellsfargomobile.LocatorTestCase;
import com.wf.wellsfargomobile.R;
import com.wf.wellsfargomobile.WFMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest extends LocatorTestCase {
	private final WFMain main = Robolectric.buildActivity(WFMain.class).setup().get();
	private final LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

	/** Sets the providers, then opens the results from WFMain's current-location button. */
	private LocationResults currentLocation(boolean gps, boolean network) {
		// Providers are set before LocationResults is built, so its setup sees them.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		main.findViewById(R.id.currentLocButton).performClick();
		return Robolectric.buildActivity(LocationResults.class, shadowOf(main).peekNextStartedActivity()).setup().get();
	}

	/** A fix near Oakland City Center, accurate to the given metres. */
	private void fix(String provider, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(37.8035);
		location.setLongitude(-122.2712);
		location.setAccuracy(accuracy);
		// Timestamps from the current clocks give the fix a fresh age.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
	}

	private static boolean listed(LocationResults results) throws InterruptedException {
		View curtain = results.findViewById(R.id.locationCurtain);
		// waitFor gives up after about 15 seconds without failing, so the checks below still
		// decide the outcome.
		waitFor(() -> curtain.getVisibility() == View.GONE);
		return curtain.getVisibility() == View.GONE
				&& text(results, R.id.resultContent0).startsWith("Oakland City Center")
				&& text(results, R.id.searchAddress).equals("For Address: Current Location");
	}

	private void idleFor20Seconds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
	}

	@Test
	public void accurateFixSearchesFromThatFix() throws Exception {
		LocationResults results = currentLocation(true, true);
		// A 300 m fix leaves the curtain up and starts nothing; only the later 20 m fix starts the
		// search.
		fix(LocationManager.GPS_PROVIDER, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, results.findViewById(R.id.locationCurtain).getVisibility());
		fix(LocationManager.GPS_PROVIDER, 20);
		assertTrue(listed(results));
	}

	@Test
	public void noProviderShowsAllOffDialog() {
		LocationResults results = currentLocation(false, false);
		assertEquals(results.getString(R.string.gps_all_off), dialogTitle());
		// With both providers off, no GPS updates are requested.
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void networkOnlyWarnsAndStillSearches() throws Exception {
		LocationResults results = currentLocation(false, true);
		assertEquals(results.getString(R.string.gps_off_title), dialogTitle());
		fix(LocationManager.NETWORK_PROVIDER, 100);
		assertTrue(listed(results));
	}

	@Test
	public void roughFixIsUsedAfterTimeout() throws Exception {
		LocationResults results = currentLocation(true, true);
		// A 1500 m network fix is held rather than searched at once. After the 20 s idle it is
		// used, with a timeout warning.
		fix(LocationManager.NETWORK_PROVIDER, 1500);
		idleFor20Seconds();
		assertEquals(results.getString(R.string.gps_timeout_title), dialogTitle());
		assertTrue(listed(results));
	}

	@Test
	public void noFixAfterTimeoutReturnsErrorToMain() {
		LocationResults results = currentLocation(true, true);
		// With no fix at all, the timeout finishes the results screen and its error data reaches
		// WFMain's dialog.
		idleFor20Seconds();
		assertTrue(results.isFinishing());
		Intent data = shadowOf(results).getResultIntent();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(results).getResultCode(), data);
		assertEquals(main.getString(R.string.gps_error_title), dialogTitle());
	}
}
