/*
 * Stand-in for the Google Maps add-on's Projection, which a device supplies: a plain Mercator
 * projection around the map's centre at its zoom, in the view's size.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.zoom);
	}

	private static double mercatorX(int longitudeE6) {
		return longitudeE6 / 1E6 / 360.0 + 0.5;
	}

	private static double mercatorY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.center;
		double size = worldSize();
		out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * size
				+ mapView.getWidth() / 2.0);
		out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * size
				+ mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.center;
		double size = worldSize();
		double mx = mercatorX(center.getLongitudeE6()) + (x - mapView.getWidth() / 2.0) / size;
		double my = mercatorY(center.getLatitudeE6()) + (y - mapView.getHeight() / 2.0) / size;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		double longitude = (mx - 0.5) * 360.0;
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}
