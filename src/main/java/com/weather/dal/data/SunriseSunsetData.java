package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sunrise and sunset of one day, in seconds since the epoch.
 */
public class SunriseSunsetData implements WeatherData {
    private final String rise;
    private final String set;
    private final Long riseSeconds;
    private final Long setSeconds;

    private SunriseSunsetData(JSONObject jo) {
        final JsonObjectHelper helper = new JsonObjectHelper(jo);
        rise = helper.getString("rise");
        set = helper.getString("set");
        riseSeconds = (rise == null) ? -1L : helper.getLong("rise");
        setSeconds = (set == null) ? -1L : helper.getLong("set");
    }

    public static SunriseSunsetData newInstance(JSONObject jo) throws JSONException {
        return new SunriseSunsetData(jo);
    }

    public String getRise() {
        return rise;
    }

    public String getSet() {
        return set;
    }

    /**
     * -1 when the reply had no sunrise.
     */
    public Long getRiseSeconds() {
        return riseSeconds;
    }

    /**
     * -1 when the reply had no sunset.
     */
    public Long getSetSeconds() {
        return setSeconds;
    }
}
