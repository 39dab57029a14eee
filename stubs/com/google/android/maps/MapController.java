// Stand-in for the device maps library's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Returns the zoom level set, clamped to the levels the map has. */
	public int setZoom(int zoomLevel) {
		mMapView.setZoom(zoomLevel);
		return mMapView.getZoomLevel();
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/** True when the zoom level changed. */
	public boolean zoomIn() {
		int before = mMapView.getZoomLevel();
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = mMapView.getZoomLevel();
		return setZoom(before - 1) != before;
	}
}
