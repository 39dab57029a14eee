/*
 * Parses a server response into an ordered list of POI entries. Each entry copies eight string
 * fields from one JSON object, together with the data point type the data was requested for.
 * Values stay as text and are converted only where they are used.
 */
package com.weather.Weather.map.options;

import com.weather.dal.JsonObjectHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsOfInterest {

	public static class POI	{
		private final String dnam;
		private final DataPointType dpType;
		private final String lat;
		private final String locid;
		private final String lon;
		private final String lsup;
		private final String severe;
		private final String tmp;
		private final String wx_icon;

		public POI(final JSONObject obj, final DataPointType dpt)  {
			final JsonObjectHelper jsonHelper = new JsonObjectHelper(obj);
			locid = jsonHelper.getString("locid");
			dnam = jsonHelper.getString("dnam");
			lat = jsonHelper.getString("lat");
			lon = jsonHelper.getString("lon");
			lsup = jsonHelper.getString("lsup");
			severe = jsonHelper.getString("severe");
			tmp = jsonHelper.getString("tmp");
			wx_icon = jsonHelper.getString("wx_icon");
			dpType = dpt;
		}

		public String getDnam() {
			return dnam;
		}

		public DataPointType getDpType() {
			return dpType;
		}

		public String getLat() {
			return lat;
		}

		public String getLocid() {
			return locid;
		}

		public String getLon() {
			return lon;
		}

		public String getLsup() {
			return lsup;
		}

		public String getSevere() {
			return severe;
		}

		public String getTmp() {
			return tmp;
		}

		public String getWxIcon() {
			return wx_icon;
		}
	}

	private final List<POI> pois;

	/**
	 * Throws JSONException when the trimmed text is not an array of objects; input shorter than
	 * four characters instead fails the substring with StringIndexOutOfBoundsException.
	 */
	public PointsOfInterest(final String poisStr, final DataPointType dpType) throws JSONException	{
		// strip the two characters wrapped around each end of the JSON array
		final JSONArray jsonArray1 = new JSONArray(poisStr.substring(2, poisStr.length() - 2));
		pois = new ArrayList<>();
		for (int i = 0, ct = jsonArray1.length(); i < ct; ++i)	{
			final JSONObject obj = jsonArray1.getJSONObject(i);
			final POI poi = new POI(obj, dpType);
			pois.add(poi);
		}
	}

	/**
	 * The index must lie in 0..size()-1, or the list throws IndexOutOfBoundsException.
	 */
	public POI getPOI(final int i) {
		return pois.get(i);
	}

	public int size() {
		return pois.size();
	}
}
