/* Stand-in for the Google Maps v1 API (com.google.android.maps): moves and zooms its MapView at once. */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/**
	 * Jumps to the point at once, whereas the library animates the move.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoomLevel;
	}
}
