package com.weather.Weather.activity;

import android.content.Context;
import android.content.Intent;

/**
 * A wrapper that fails to load if the Google Maps library is not available on the device.
 */
public class MapControllerWrapper {

    static {
        try {
            // An exception from a static initializer becomes ExceptionInInitializerError, and
            // later uses of the class throw NoClassDefFoundError.
            Class.forName("com.google.android.maps.MapActivity");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Call this to force the class to load; its static initializer throws if the
     * maps library is not available.
     */
    public static void checkAvailable() {
    }

    /**
     * Returns intent to start WeatherAndMapsController.
     * @param context context to start activity from
     * @return intent
     */

    static Intent getIntent(Context context) {
        // Only reachable after the class has loaded, that is, when the maps library is present.
        return new Intent(context, WeatherAndMapsController.class);
    }
}
