/*
 * Reads typed values from a JSONObject without throwing. Each getter checks isNull first, which in
 * org.json is true both for a missing key and for an explicit null. When the key is absent or the
 * value cannot be converted, it logs a generic error and returns null for object types or 0 for
 * numbers.
 */
package com.weather.kickapps.android;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         JsonObjectHelper allows to get json values safely
 * 
 */
public class JsonObjectHelper {
	private final static String TAG = "KickApps";
	private final JSONObject object;

	JsonObjectHelper(final JSONObject jsonObj) {
		this.object = jsonObj;
	}

	BigDecimal getBigDecimal(final String keyName) {
		BigDecimal bigDecimal = null;
		try {
			boolean isNull = this.object.isNull(keyName);
			if (!isNull) {
				// Parses through the string form, so "12.50" becomes 12.50, while a non-numeric
				// value such as "abc" is caught below and yields null.
				bigDecimal = new BigDecimal(this.object.getString(keyName));
			}
		} catch (JSONException e) {
			Log.e(TAG, "JsonObjectHelper:");
		} catch (NumberFormatException e) {
			Log.e(TAG, "JsonObjectHelper:");
		}
		return bigDecimal;
	}

	int getInt(final String keyName) {
		int i = 0;
		try {
			boolean isNull = this.object.isNull(keyName);
			if (!isNull) {
				i = this.object.getInt(keyName);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JsonObjectHelper:");
		}
		return i;
	}

	long getLong(final String keyName) {
		long l = 0;
		try {
			boolean isNull = this.object.isNull(keyName);
			if (!isNull) {
				l = this.object.getLong(keyName);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JsonObjectHelper:");
		}
		return l;
	}

	String getString(final String keyName) {

		String s = null;
		try {
			boolean isNull = this.object.isNull(keyName);
			if (!isNull) {
				// Copies through a char array, so the returned String is a new object.
				s = new String(this.object.getString(keyName).toCharArray());
			}
		} catch (JSONException e) {
			Log.e(TAG, "JsonObjectHelper:");
		}
		return s;
	}

}
