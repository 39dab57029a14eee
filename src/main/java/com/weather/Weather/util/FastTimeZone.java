/*
 * Memoizes TimeZone lookups in a static map keyed by ID, so a repeated ID returns the instance
 * found on its first lookup.
 */
package com.weather.Weather.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FastTimeZone {
    /**
     * Captured once when the class loads; later changes to the default zone do not affect it.
     */
    private final static TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    private final static Map<String, TimeZone> timeZones = new HashMap<String, TimeZone>();

    private FastTimeZone() {
    }

    public static TimeZone getTimeZone(String ID) {
        TimeZone timeZone = timeZones.get(ID);
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone(ID);
            if (timeZone != null) {
                timeZones.put(ID, timeZone);
            } else {
                timeZone = DEFAULT_TIME_ZONE;
            }
        }
        return timeZone;
    }

}
