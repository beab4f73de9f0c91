package com.wf.wellsfargomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import locator.Locator;

import org.junit.After;
import org.junit.Before;

/** Runs each test with the locator stand-in listening at wf_url's port. */
public abstract class LocatorTestCase {
	protected HttpServer locator;

	@Before
	public void startLocator() throws Exception {
		// A fresh server is started for each test, so no state carries over between tests.
		locator = Locator.start(Locator.PORT);
	}

	@After
	public void stopLocator() {
		if (locator != null) {
			// stop(0) closes at once without waiting for open exchanges. The null check covers a
			// start that threw.
			locator.stop(0);
		}
	}

	/** Idles the main looper until the condition holds, while an AsyncTask works on its thread. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1500 rounds of 10 ms, about 15 seconds. It then returns without failing, so
		// callers assert the condition themselves.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Picks the item from the options menu that the activity itself builds. */
	public static void select(Activity activity, int itemId) {
		// The menu is built by the activity itself, so a test can only pick items the activity
		// really inflates.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	public static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
