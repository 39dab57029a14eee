/*
 * Keeps every marker the map knows about in three indexes: by handle, by display name and by tile
 * quadkey. Place and bubble calls go to the map interface under the marker's handle. A marker is
 * built either from a server point of interest or from a saved location with its current
 * conditions, and each creation registers it in all three indexes while holding the Markers lock.
 * Dropping a tile clears only the indexes, while removeAllMarkers also asks the map to erase what
 * it drew.
 */
package com.weather.Weather.map.options;

import android.util.Log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.map.MapInterface;
import com.weather.Weather.map.QuadKey;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsData;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

/*
 * Markers holds the storage for the marker objects, with methods for
 * creating them and retrieving them by handle, by name and by tile (quadkey).
 * Marker is an individual marker, created client side, which caches some
 * server side data (e.g. temp) that is sent over to the map for display.
 */

public class Markers {
	public static class Marker {
		/**
		 * Shared by all markers; each handle is the counter's decimal text after incrementing, so
		 * the first marker gets "1" and the next "2".
		 */
		private static Long handleCounter = 0L;

		@SuppressWarnings("boxing")
		static private String buildMarkerHandle()	{
			++handleCounter;
			return handleCounter.toString();
		}

		private final QuadKey quadKey;
		private final LocationType locType;
		private final String locId;
		private final MapInterface map;
		private final String name;
		private final String handle;
		private final String lat;
		private final String lon;
		private final String sev;
		private final String imageUrl;
		private final String temp;


		/**
		 * A wx icon that is not an integer falls back to -1 before the icon lookup, but a
		 * non-numeric tmp throws NumberFormatException out of the constructor, so newMarker stores
		 * nothing.
		 */
		private Marker(final MapInterface mapInterface, final PointsOfInterest.POI poi, final QuadKey qk)	{
			map = mapInterface;
			quadKey = qk;
			locType = poi.getDpType().getLocType();
			locId = poi.getLocid();
			handle = buildMarkerHandle();
			name = poi.getDnam();
			lat = poi.getLat();
			lon = poi.getLon();
			sev = poi.getSevere();
			int tmp;
			try	{
				tmp = Integer.parseInt(poi.getWxIcon());
			}
			catch (final NumberFormatException e)	{
				tmp = -1;
			}
			final int weatherIconId = DataConverter.getSmallWeatherIcon(tmp);
			imageUrl = ControllerImpl.getAppContext().getResources().getResourceEntryName(weatherIconId);
			temp = DataConverter.convertedTemperatureString(Integer.parseInt(poi.getTmp()));
		}

		/**
		 * sev holds "true" or "false", the same text isSevere parses back, and lat and lon are
		 * kept as plain decimal text for place().
		 */
		private Marker(final MapInterface mapInterface, final TwcLocations.TwcLocation location,
				final CurrentConditionsData currData, final boolean severe, final QuadKey qk)	{
			map = mapInterface;
			quadKey = qk;
			locType = location.getType();
			locId = location.getKey();
			handle = buildMarkerHandle();
			name = location.getNickname();  // user chosen name
			lat = location.getLat().toPlainString();
			lon = location.getLng().toPlainString();
			sev = Boolean.toString(severe);

			int tmp;
			try	{
				tmp = Integer.parseInt(currData.getWxIcon());
			}
			catch (final NumberFormatException e)	{
				tmp = -1;
			}
			final int weatherIconId = DataConverter.getSmallWeatherIcon(tmp);
			imageUrl = ControllerImpl.getAppContext().getResources().getResourceEntryName(weatherIconId);
			temp = DataConverter.convertedTemperatureString(currData.getTemp().intValue());
		}


		public void centerAndShowBubble() {
			map.centerAndShowBubble(handle);
		}

		public double getLat()    {
			return Double.parseDouble(lat);
		}

		public String getLocId() {
			return locId;
		}

		public LocationType getLocType() {
			return locType;
		}

		public double getLon()    {
			return Double.parseDouble(lon);
		}

		public String getName()   {
			return name;
		}

		public QuadKey getQuadKey()    {
			return quadKey;
		}

		/**
		 * For POI markers the server's severe text is parsed, so anything but a case-insensitive
		 * "true" reads as not severe.
		 */
		public boolean isSevere() {
			return Boolean.parseBoolean(sev);
		}

		/**
		 * The handle sent here is the one showBubble and centerAndShowBubble later pass to the
		 * map.
		 */
		public void place() {
			Log.d("WEBMAP", "java Marker.place(" + name + ")");
			map.placeMarker(handle, quadKey.getStr(), name, lat, lon, sev, temp, imageUrl);
		}

		public void showBubble() {
			map.showBubble(handle);
		}
	}

	private final Map<String, Marker> markersMap;

	/**
	 * A later marker with the same name replaces the earlier entry.
	 */
	private final Map<String, Marker> namesMap;

	private final Multimap<QuadKey, Marker> tilesMap;

	private MapInterface map;

	/**
	 * Zoom of the last purge; it starts at 0, so the first call with any other zoom purges.
	 */
	private int zoomLevel;

	public Markers(final MapInterface mapInterface)  {
		zoomLevel = 0;
		map = mapInterface;
		markersMap = new ConcurrentHashMap<>();
		namesMap = new ConcurrentHashMap<>();
		tilesMap = Multimaps.synchronizedMultimap(ArrayListMultimap.<QuadKey, Marker>create());
	}

	public Marker getMarker(final TwcLocations.TwcLocation location) {
		synchronized (this) {
			return namesMap.get(location.getNickname());
		}
	}

	/**
	 * An unknown handle fails the JUnit assertion with "Bad handle" instead of returning null.
	 */
	public Marker getMarker(final String markerHandle) {
		synchronized (this) {
			final Marker marker = markersMap.get(markerHandle);
			Assert.assertNotNull("Bad handle", marker);
			return marker;
		}
	}

	public boolean isActiveTile(final QuadKey qk)  {
		synchronized (this) {
			if (tilesMap.containsKey(qk)) {
				Log.d("WEBMAP", "java isActiveTile():" + qk + ", size:" + tilesMap.get(qk).size());
			}
			return tilesMap.containsKey(qk);
		}
	}

	public Marker newMarker(final PointsOfInterest.POI poi, final QuadKey qk) {
		synchronized (this) {
			final Marker marker = new Marker(map, poi, qk);
			markersMap.put(marker.handle, marker);
			tilesMap.put(marker.quadKey, marker);
			namesMap.put(marker.name, marker);
			return marker;
		}
	}

	/**
	 * Returns null and stores nothing when qk is null or when the location's own tile at qk's zoom
	 * differs from qk, e.g. a location lying in a neighbouring tile of that zoom.
	 */
	public Marker newMarker(final TwcLocations.TwcLocation nameLoc, final CurrentConditionsData currData,
			final boolean severe, final QuadKey qk) {
		synchronized (this) {
			Marker marker = null;
			if (qk != null) {
				final int qkZoom = qk.getZoom();
				final QuadKey _qk = QuadKey.createFromLatLngZoom(nameLoc.getLng().doubleValue(), nameLoc.getLat().doubleValue(), qkZoom);
				if (_qk.equals(qk)) {
					marker = new Marker(map, nameLoc, currData, severe, _qk);
					markersMap.put(marker.handle, marker);
					tilesMap.put(marker.quadKey, marker);
					namesMap.put(marker.name, marker);
				}
			}
			return marker;
		}
	}

	public void removeAllMarkers() {
		synchronized (this) {
			tilesMap.clear();
			markersMap.clear();
			namesMap.clear();

			map.removeAllMarkers();
		}
	}

	public void removeTileMarkers(final QuadKey qk) {
		synchronized (this) {
			// tilesMap.get returns a live view, so the handle and name entries must be removed
			// before removeAll empties it.
			for (final Marker marker : tilesMap.get(qk)) {
				markersMap.remove(marker.handle);
				namesMap.remove(marker.name);
			}

			tilesMap.removeAll(qk); // clean up
		}
	}

	public void removeTilesAtObsoleteZoomLevels(final int newZoomLevel)    {
		synchronized (this) {
			if (newZoomLevel != zoomLevel)  {
				Log.d("WEBMAP", "removeTilesAtObsoleteZoomLevels:" + newZoomLevel);
				// The key set is copied because removeTileMarkers changes tilesMap inside the
				// loop, reentering the same lock. Going from zoom 7 to 8 drops every tile not at
				// zoom 8 and records 8, so repeating the call with 8 does nothing.
				for (final QuadKey qk : new ArrayList<>(tilesMap.keySet())) {
					if (qk.getZoom() != newZoomLevel)   {
						removeTileMarkers(qk);
					}
				}

				zoomLevel = newZoomLevel;
			}
		}
	}
}
