package com.weather.Weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.dal.util.Global;

/**
 * The app's own settings, kept in the "twcprefs" file. Each value is stored under its key's
 * name, e.g. Keys.UNITS under "UNITS", so a change listener can compare the key it is given with
 * Keys.X.name().
 */
public final class TwcPrefs {

	public enum Keys {
		HEADER, UNITS, POLLEN_NOTIFICATION, POLLEN_TONE, POLLEN_VIBRATE, SEVERE_TONE, SEVERE_VIBRATE,
		MAPS_LAYER, MAPS_POINTS, MAPS_MODE
	}

	private final SharedPreferences mPrefs;

	private TwcPrefs(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	/**
	 * Usable before the data layer starts: it takes the data layer's context when there is one,
	 * else the main screen's.
	 */
	public static TwcPrefs get() {
		Context context = Global.getContext();
		if (context == null) {
			context = ControllerImpl.getAppContext();
		}
		return new TwcPrefs(context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE));
	}

	public boolean getBoolean(Keys key, boolean defValue) {
		return mPrefs.getBoolean(key.name(), defValue);
	}

	public String getString(Keys key, String defValue) {
		return mPrefs.getString(key.name(), defValue);
	}

	public void putBoolean(Keys key, boolean value) {
		mPrefs.edit().putBoolean(key.name(), value).commit();
	}

	public void putString(Keys key, String value) {
		mPrefs.edit().putString(key.name(), value).commit();
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
