/*
 * Stand-in for the Google Maps add-on's Overlay, which a device supplies: something drawn on a
 * MapView that may take its taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
