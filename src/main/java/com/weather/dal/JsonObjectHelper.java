/*
 * Wraps a JSONObject with typed getters that never throw. A missing key or JSON null gives null
 * for objects and 0 for numbers. A JSONException, or a number-format error for BigDecimal, is
 * logged under the "DAL" tag and gives the same fallback, so a failed read looks the same as an
 * absent value.
 */
package com.weather.dal;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectHelper {
    private final JSONObject object;

    public JsonObjectHelper(JSONObject object) {
        this.object = object;
    }

    public BigDecimal getBigDecimal(String s) {
        final BigDecimal result;
        try {
            // Built from the string form; non-numeric text is logged and gives null.
            result = object.isNull(s) ? null : new BigDecimal(object.getString(s));
        }
        catch (JSONException e) {
            // TODO: HANDLE ERRORS
            Log.e("DAL", "JsonObjectHelper:" + s + ", " + e.toString());
            return null;
        }
        catch (NumberFormatException e) {
            Log.e("DAL", "JsonObjectHelper:" + s + ", " + e.toString());
            return null;
        }
        return result;
    }

    public int getInt(String s) {
        final int result;
        try {
            // isNull is true for a missing key as well as for JSON null, so both give 0 without
            // going through the exception path.
            result = object.isNull(s) ? 0 : object.getInt(s);
        }
        catch (JSONException e) {
            // TODO: HANDLE ERRORS
            Log.e("DAL", "JsonObjectHelper:" + s + ", " + e.toString());
            return 0;
        }
        return result;
    }

    public long getLong(String s) {
        final long result;
        try {
            // Same rule as getInt: an absent key or null gives 0L.
            result = object.isNull(s) ? 0L : object.getLong(s);
        }
        catch (JSONException e) {
            // TODO: HANDLE ERRORS
            Log.e("DAL", "JsonObjectHelper:" + s + ", " + e.toString());
            return 0L;
        }
        return result;
    }

    public String getString(String s) {
        final String result;
        try {
        	if(object.isNull(s)){ 
        		result = null;
        	} else {
        		String tmpS = object.getString(s);
        		// Copying the characters returns a separate String instance rather than the one
        		// held inside the JSONObject.
        		result = new String(tmpS.toCharArray());
        	}
        }
        catch (JSONException e) {
            // TODO: HANDLE ERRORS
            Log.e("DAL", "JsonObjectHelper:" + s + ", " + e.toString());
            // A read error gives null, the same as an absent value.
            return null;
        }
        return result;
    }

}
