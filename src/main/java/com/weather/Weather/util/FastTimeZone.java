package com.weather.Weather.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FastTimeZone {
    /**
     * Captured once at class load, so later changes to the default zone are not seen here.
     */
    private final static TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    private final static Map<String, TimeZone> timeZones = new HashMap<String, TimeZone>();

    private FastTimeZone() {
    }

    public static TimeZone getTimeZone(String ID) {
        TimeZone hourlyTimeZone = timeZones.get(ID);
        if (hourlyTimeZone == null) {
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so such IDs are cached as
            // GMT.
            hourlyTimeZone = TimeZone.getTimeZone(ID);
            if (hourlyTimeZone != null) {
                timeZones.put(ID, hourlyTimeZone);
            } else {
                hourlyTimeZone = DEFAULT_TIME_ZONE;
            }
        }
        return hourlyTimeZone;
    }

}
