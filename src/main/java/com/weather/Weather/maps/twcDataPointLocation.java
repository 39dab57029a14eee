/*
 * Holds one data-point search result parsed from a JSON object: id, display name, coordinates,
 * weather icon code, temperature, severe flag and last-update text. An instance starts empty and
 * is filled by Load. The getters return whatever Load managed to read.
 */
package com.weather.Weather.maps;

import android.util.Log;

import com.weather.dal.LocationType;

import org.json.JSONObject;

public class twcDataPointLocation {
	private LocationType	mLocType;
	private String			mStrLocationId;
	private String			mStrDisplayName;
	private double			mDblLatitude;
	private double			mDblLongitude;
	private boolean			mBoolSevere;
	
	private int				mIntWxIcon;
	private int				mIntTemperature;
	private String			mStrLastUpdated;
	
	/**
	 * The argument is not stored; only Load sets the type.
	 */
	public twcDataPointLocation(int intLocType) {
		
	}
	
	public void Load(JSONObject json_locx, int locationTypeCode) {
		try {	
			// Keys are read in order, and a missing or mistyped key stops reading there: earlier
			// fields keep their new values, and later ones keep their defaults.
			mStrLocationId = json_locx.getString("locid");
			// The type comes from the locationTypeCode argument, not from the JSON.
			mLocType = LocationType.getMember(locationTypeCode);
			mStrDisplayName = json_locx.getString("dnam");
			mDblLatitude = json_locx.getDouble("lat");
			mDblLongitude = json_locx.getDouble("lon");
			String strIcon = json_locx.getString("wx_icon");
			try {
				// A non-numeric icon string falls back to 25 instead of aborting the whole load.
				mIntWxIcon = Integer.parseInt(strIcon);
			} catch (NumberFormatException nfe) {
				mIntWxIcon = 25;
			}
			mBoolSevere = json_locx.getBoolean("severe");
			mIntTemperature = json_locx.getInt("tmp");
			mStrLastUpdated = json_locx.getString("lsup");
			Log.i("Translate",mStrLastUpdated);
		} catch (Exception e) {
			Log.v("twcDataPointLocation Exception:",e.toString());
		}
	}
	
	public int getDayIcon() {
		return mIntWxIcon;
	}
	
	public String getLastUpdated() {
		return mStrLastUpdated;
	}
	
	public double getLatitude() {
		return mDblLatitude;
	}
	
	public String getLocationIdentifier() {
		return mStrLocationId;
	}
	
	public String getLocationName() {
		return mStrDisplayName;
	}
	
	public LocationType getLocationType() {
		return mLocType;
	}
	
	public double getLongitude() {
		return mDblLongitude;
	}
	
	public int getTemperature() {
		return mIntTemperature;
	}
	
	public boolean isSevere() {
		return mBoolSevere;
	}
	
	/**
	 * Callback shape with a required run; error and status do nothing unless overridden.
	 */
	public static abstract class PostHandler {
		abstract void run(String strInfo);
		void error(int code, String strMsg) {}
		void status(String strMsg) {}
	}
}
