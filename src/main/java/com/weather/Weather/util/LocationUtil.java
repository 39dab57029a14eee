/*
 * Chooses a location provider by asking LocationManager.getBestProvider with one fixed set of
 * criteria. Reports whether a matching provider exists and is enabled as one of three int status
 * codes.
 */
package com.weather.Weather.util;

import android.location.Criteria;
import android.location.LocationManager;

public final class LocationUtil {
    public static final String TAG = "LocationUtil";
    
    public static final int PROVIDER_STATUS_UNKNOWN = 0;
    public static final int PROVIDER_STATUS_ENABLED = 1;
    public static final int PROVIDER_STATUS_DISABLED = 2;
    
    private LocationUtil() {
        // utility class, no objects for you
    }
    
    public static String getBestProvider(final LocationManager locationManager) {
        return getBestProvider(locationManager, true);
    }
    
    /**
     * Asks for medium accuracy, with no altitude, bearing or speed, no cost and any power use.
     * When activeOnly is true, only enabled providers are considered. A null manager yields null.
     */
    public static String getBestProvider(final LocationManager locationManager, final boolean activeOnly) {
        if (locationManager == null) {
            return null;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setSpeedRequired(false);
        return locationManager.getBestProvider(criteria, activeOnly);
    }
    
    /**
     * ENABLED if an enabled provider matches. DISABLED if one matches only when disabled providers
     * are counted. UNKNOWN otherwise, including for a null manager.
     */
    public static int getProviderStatus(LocationManager locationManager) {
        if (locationManager != null) {
            if (getBestProvider(locationManager) != null) {
                return PROVIDER_STATUS_ENABLED;
            } else if (getBestProvider(locationManager, false) != null) {
                return PROVIDER_STATUS_DISABLED;
            }
        }
        return PROVIDER_STATUS_UNKNOWN;
    }
}
