/*
 * Reads the required "day" object of a pollen entry and keeps its "value" in a nested Level.
 */
package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pollen forecast entry; its day level is a number (higher is worse).
 */
public class PollenData implements WeatherData {
    private final Level day;

    public static class Level {
        private final Integer value;

        private Level(JSONObject jo) {
            value = new JsonObjectHelper(jo).getInt("value");
        }

        public Integer getValue() {
            return value;
        }
    }

    private PollenData(JSONObject jo) throws JSONException {
        // getJSONObject throws JSONException when "day" is missing or not an object, so one bad
        // entry fails the parse of the whole list.
        day = new Level(jo.getJSONObject("day"));
    }

    public static PollenData newInstance(JSONObject jo) throws JSONException {
        return new PollenData(jo);
    }

    public Level getDay() {
        return day;
    }
}
