/*
 * Stand-in for the Google Maps add-on's MapController, which a device supplies: moves and zooms
 * its MapView.
 */
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/**
	 * In this stub the centre moves at once, whereas the Maps add-on's animateTo pans to the point
	 * over time.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public boolean zoomIn() {
		if (mapView.zoom >= MAX_ZOOM) {
			return false;
		}
		setZoom(mapView.zoom + 1);
		return true;
	}

	public boolean zoomOut() {
		if (mapView.zoom <= MIN_ZOOM) {
			return false;
		}
		setZoom(mapView.zoom - 1);
		return true;
	}
}
