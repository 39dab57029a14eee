/*
 * Holds one severe weather alert read once from JSON through JsonObjectHelper; the object is
 * immutable after newInstance builds it.
 */
package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One severe weather alert. A smaller severity is more severe.
 */
public class WeatherAlertsData implements WeatherData {
    private final String key;
    private final Integer textId;
    private final Integer severity;
    private final String headline;
    private final String text;
    private final String phenomenaCode;

    private WeatherAlertsData(JSONObject jo) {
        // Each key is read on its own, and boxed types allow an absent value, so a null severity
        // or textId must be handled before comparing or unboxing.
        final JsonObjectHelper helper = new JsonObjectHelper(jo);
        key = helper.getString("key");
        textId = helper.getInt("textId");
        severity = helper.getInt("severity");
        headline = helper.getString("headline");
        text = helper.getString("text");
        phenomenaCode = helper.getString("phenomenaCode");
    }

    public static WeatherAlertsData newInstance(JSONObject jo) throws JSONException {
        return new WeatherAlertsData(jo);
    }

    public String getKey() {
        return key;
    }

    public Integer getTextId() {
        return textId;
    }

    public Integer getSeverity() {
        return severity;
    }

    public String getHeadline() {
        return headline;
    }

    public String getText() {
        return text;
    }

    public String getPhenomenaCode() {
        return phenomenaCode;
    }
}
