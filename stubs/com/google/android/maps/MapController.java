// Stand-in for the Google Maps v1 add-on's MapController (not available here): moves the MapView's camera at once.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}

	/** The highest zoom whose view still spans the given E6 degrees. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = 21;
		while (zoom > 1 && (mapView.spanE6(zoom, true) < latSpanE6 || mapView.spanE6(zoom, false) < lonSpanE6)) {
			zoom--;
		}
		setZoom(zoom);
	}
}
