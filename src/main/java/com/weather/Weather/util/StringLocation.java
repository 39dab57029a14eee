package com.weather.Weather.util;

/**
 * One place of the location list that older versions kept as a string (see StringPlaces).
 */
public class StringLocation {
	private final String mLocationID;
	private final String mDisplayName;
	private final boolean mHome;

	StringLocation(String locationID, String displayName, boolean home) {
		mLocationID = locationID;
		mDisplayName = displayName;
		mHome = home;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * "key" or "key:typeNumber".
	 */
	public String getLocationID() {
		return mLocationID;
	}

	public boolean isHome() {
		return mHome;
	}
}
