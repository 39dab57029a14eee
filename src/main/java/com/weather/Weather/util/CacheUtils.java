/*
 * Clears all weather data caches when the device's default locale differs from the one last saved
 * in the "twcprefs" preferences, then saves the new locale.
 */
package com.weather.Weather.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.widgets.WeatherGadgetService;
import com.weather.dal.data.WeatherDataConnection;

import java.util.Locale;

public final class CacheUtils {
	public static void clearCacheOnLocaleChange() {
		Context appContext = ControllerImpl.getAppContext();
		if (appContext == null) {
			// Falls back to the widget service's context when the controller has not set one.
			appContext = WeatherGadgetService.getAppContext();	
		}
		SharedPreferences locsPref = appContext.getSharedPreferences("twcprefs",
				Context.MODE_PRIVATE);
		// checks if locale changed or not. If it changed will clear the cache
		String oldLocale = locsPref.getString("LOCALE", "en_US");
		String newLocale = Locale.getDefault().toString();
		if (!(oldLocale.equals(newLocale))) {
			// Clearing the cache
			WeatherDataConnection.breakAllWeatherCaches();
			// The locale is saved only after clearing, so the next call compares against the new
			// value.
			Editor editor = locsPref.edit();
			editor.putString("LOCALE", newLocale);
			editor.commit();
		}	
	}
}
