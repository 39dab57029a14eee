package com.weather.Weather.util;

import android.content.SharedPreferences;

import com.weather.Weather.data.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the location list that older versions kept in "twcprefs" under "twcMyLocations". Places
 * are separated by '|'; each is "locationID;displayName", followed by ";**HOME_LOC**" for the
 * home place. The follow-me place has the ID "**FOLLOW_ME**" and no key of its own.
 * Example: "30301:4;Atlanta;**HOME_LOC**|USNY0996:1;New York".
 */
public class StringPlaces {
	private final List<StringLocation> mPlaces = new ArrayList<StringLocation>();

	/**
	 * @param skipFollowMe leaves the follow-me place out, since it cannot be looked up by key
	 */
	public StringPlaces(String places, boolean skipFollowMe) {
		if (places == null) {
			return;
		}
		for (String place : places.split("\\|")) {
			String[] fields = place.split(";");
			String id = fields[0].trim();
			if (id.length() == 0 || (skipFollowMe && id.equals(Constants.FOLLOW_ME))) {
				continue;
			}
			String name = (fields.length > 1) ? fields[1] : id;
			boolean home = (fields.length > 2) && fields[2].equals(Constants.HOME_LOC);
			mPlaces.add(new StringLocation(id, name, home));
		}
	}

	/**
	 * Adds the place at the end of the list kept in prefs under "twcMyLocations", in the form read
	 * above, so that the next migration looks it up again.
	 */
	public static synchronized void keep(SharedPreferences prefs, StringLocation place) {
		String places = prefs.getString("twcMyLocations", "");
		String kept = place.getLocationID() + ";" + place.getDisplayName() + (place.isHome() ? ";" + Constants.HOME_LOC : "");
		prefs.edit().putString("twcMyLocations", places.length() == 0 ? kept : places + "|" + kept).commit();
	}

	public StringLocation getLocation(int index) {
		return mPlaces.get(index);
	}

	public int size() {
		return mPlaces.size();
	}
}
