package com.weather.dal.util;

import com.google.gson.Gson;

/**
 * One shared Gson; JSON keys are the Java field names. Malformed input throws Gson's
 * JsonParseException.
 */
public final class GsonWrapper {
    private static final Gson GSON = new Gson();

    private GsonWrapper() {
    }

    public static Object deserialize(String json, Class<?> type) {
        return GSON.fromJson(json, type);
    }
}
