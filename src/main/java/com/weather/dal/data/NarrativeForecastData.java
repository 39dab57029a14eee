/*
 * Holds one narrative forecast period, read once from a JSON object through JsonObjectHelper;
 * newInstance is the only way to build one, and its fields never change afterwards.
 */
package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One period of the narrative (36-hour) forecast.
 */
public class NarrativeForecastData implements WeatherData {
    private final String key;
    private final Long validDate;
    private final String dayPart;
    private final String phrase;
    private final Integer icon;

    private NarrativeForecastData(JSONObject jo) {
        // Each field is read independently by key, and the boxed Long and Integer types leave room
        // for an absent value, so callers should not unbox getters blindly.
        final JsonObjectHelper helper = new JsonObjectHelper(jo);
        key = helper.getString("key");
        validDate = helper.getLong("validDate");
        dayPart = helper.getString("dayPart");
        phrase = helper.getString("phrase");
        icon = helper.getInt("icon");
    }

    public static NarrativeForecastData newInstance(JSONObject jo) throws JSONException {
        return new NarrativeForecastData(jo);
    }

    public String getKey() {
        return key;
    }

    /**
     * Seconds since the epoch.
     */
    public Long getValidDate() {
        return validDate;
    }

    public String getDayPart() {
        return dayPart;
    }

    public String getPhrase() {
        return phrase;
    }

    public Integer getIcon() {
        return icon;
    }
}
