/*
 * Stand-in for the Google Maps add-on's MapActivity, which a device supplies: an Activity that
 * holds a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
