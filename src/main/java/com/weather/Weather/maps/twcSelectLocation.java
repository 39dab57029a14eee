/*
 * Holds one selectable map location: its id, type, name, weather summary (icon, conditions,
 * temperature, severe flag), latitude/longitude and current screen position. It also holds a
 * balloon rectangle in screen coordinates that starts at zero and is filled in later through its
 * four setters. Only the screen position and balloon bounds can change after construction. Two
 * locations, or a location and a data point, count as the same place only when both coordinates
 * are exactly equal.
 */
package com.weather.Weather.maps;

import com.weather.dal.LocationType;

public class twcSelectLocation {

	private LocationType mLocationType;

	private int mIntIcon;
	private int mIntTemperature;
	
	private String mStrLocationName;
	private String mStrLocationId;
	private String mStrConditions;

	private double mDblLatitude, mDblLongitude;
	private boolean bSevere;

	/**
	 * Screen position given at construction; setXY replaces both values together.
	 */
	private int mIntScreenX, mIntScreenY;
	/**
	 * Balloon corners default to 0 and keep that value until the setters are called, so a 0,0
	 * rectangle means no balloon bounds have been set yet.
	 */
	private int mIntBalloonTopLeftScreenX = 0, mIntBalloonTopLeftScreenY = 0;
	private int mIntBalloonBottomRightScreenX = 0, mIntBalloonBottomRightScreenY = 0;


	// Normal constructor
	public twcSelectLocation(String locationId, LocationType locationType,
			String locationName, int icon, String conditions, int temperature,
			double latitude, double longitude, int screenx, int screeny, boolean severe) {
		mLocationType = locationType;
		mIntIcon = icon;
		mIntTemperature = temperature;
		mStrLocationId = locationId;
		mStrLocationName = locationName;
		mStrConditions = conditions;
		mDblLatitude = latitude;
		mDblLongitude = longitude;
		mIntScreenX = screenx;
		mIntScreenY = screeny;
		// Balloon bounds are reset here even though the field initializers already zero them, so a
		// new instance never carries a rectangle.
		mIntBalloonTopLeftScreenX = 0;
		mIntBalloonTopLeftScreenY = 0;
		mIntBalloonBottomRightScreenX = 0;
		mIntBalloonBottomRightScreenY = 0;
		bSevere = severe;
	}

	/**
	 * Matches on exact double equality of latitude and longitude, so coordinates that differ only
	 * by rounding do not match.
	 */
	public boolean compareLoc(twcSelectLocation locLoc) {
		if (locLoc.getlatitude() == mDblLatitude
				&& locLoc.getLongitude() == mDblLongitude) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same exact-equality test as compareLoc, but against a data point's coordinates, so a
	 * selection can be paired with its data point.
	 */
	public boolean compareToDp(twcDataPointLocation dpLoc) {
		if (dpLoc.getLatitude() == mDblLatitude
				&& dpLoc.getLongitude() == mDblLongitude) {
			return true;
		}
		return false;
	}

	public int getBalloonBottomRightScreenX() {
		return mIntBalloonBottomRightScreenX;
	}

	public int getBalloonBottomRightScreenY() {
		return mIntBalloonBottomRightScreenY;
	}

	public int getBalloonTopLeftScreenX() {
		return mIntBalloonTopLeftScreenX;
	}

	public int getBalloonTopLeftScreenY() {
		return mIntBalloonTopLeftScreenY;
	}

	
	
	public String getConditions() {
		return mStrConditions;
	}

	public int getIcon() {
		return mIntIcon;
	}

	public String getLocationId() {
		return mStrLocationId;
	}

	public String getLocationName() {
		return mStrLocationName;
	}

	public LocationType getLocationType() {
		return mLocationType;
	}

	public double getLongitude() {
		return mDblLongitude;
	}

	public int getScreenX() {
		return mIntScreenX;
	}

	public int getScreenY() {
		return mIntScreenY;
	}

	public int getTemperature() {
		return mIntTemperature;
	}

	public double getlatitude() {
		return mDblLatitude;
	}

	public boolean isSevere() {
		return bSevere;
	}

	
	public void setBalloonBottomRightScreenX(int balloonBottomRightScreenX) {
		mIntBalloonBottomRightScreenX = balloonBottomRightScreenX;
	}

	public void setBalloonBottomRightScreenY(int balloonBottomRightScreenY) {
		mIntBalloonBottomRightScreenY = balloonBottomRightScreenY;
	}

	public void setBalloonTopLeftScreenX(int balloonTopLeftScreenX) {
		mIntBalloonTopLeftScreenX = balloonTopLeftScreenX;
	}

	public void setBalloonTopLeftScreenY(int balloonTopLeftScreenY) {
		mIntBalloonTopLeftScreenY = balloonTopLeftScreenY;
	}
	
	/**
	 * Moves the location on screen without touching the balloon corners, so those keep their old
	 * values until they are set again.
	 */
	public void setXY(int screenX, int screenY) {
		mIntScreenX = screenX;
		mIntScreenY = screenY;
	}
}
