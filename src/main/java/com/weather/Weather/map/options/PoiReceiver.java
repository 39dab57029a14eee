package com.weather.Weather.map.options;

import com.weather.Weather.map.QuadKey;
import com.weather.dal.net.Receiver;

public class PoiReceiver implements Receiver<PointsOfInterest> {

	// maximum number of points placed into a tile
	private static final int MAX_POIS = 5;

	/*
	 * building markers client side starting from POIs data from the server
	 */

	private final Markers markers;

	public PoiReceiver(final Markers markers) {
		this.markers = markers;
	}

	@Override
	public void onCompletion(final PointsOfInterest poisObj, final Object tag) {
		// The tag must be the QuadKey given to request. Any other type throws ClassCastException.
		final QuadKey qk = (QuadKey) tag;
		final int nPois = poisObj.size();
		// Places at most MAX_POIS markers, taken from the start of the list. Each one is
		// registered in markers before it is drawn.
		for (int i = 0, ct = Math.min(MAX_POIS, nPois); i < ct; ++i)	{
			final PointsOfInterest.POI poi = poisObj.getPOI(i);
			markers.newMarker(poi, qk).place();
		}
	}

	// errors are ignored
	@Override
	public void onError(final String errorsJsonStr, final Object tag) {}
}
