/*
 * Holds one observation read from a JSON object laid out like the HiradObservation block in the
 * class comment, with each field fetched by key through JsonObjectHelper. Both factory methods
 * feed the one private constructor. That constructor reads all eighteen fields and then caches a
 * hash over all of them. Equality is decided by that cached hash alone. Numbers are kept boxed,
 * and the hash treats a null field as 0.
 */
package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *         "HiradObservation": {
            "date": "1391848200000",
            "wDirText": "E",
            "key": "US43133",
            "visibility": "0.0",
            "wDir": "91",
            "uvText": "None",
            "obsName": "PBP",
            "pressure": "1015.0",
            "wSpeed": "0",
            "dewPoint": "19",
            "humid": "59",
            "text": "Warm",
            "tend": "2",
            "wxIcon": "26",
            "pressureDescription": "Falling Steady",
            "uv": "0",
            "temp": "21",
            "feelsLike": "0"
 */
public class CurrentConditionsData implements WeatherData {

    private final String key;
    /**
     * Boxed types let a reading be absent; buildHashCode counts a null field as 0.
     */
    private final Long date;
    private final String wDirText;
    private final Integer wDir;
    private final Integer tend;
    private final BigDecimal pressure;
    private final String pressureDescription;
    private final Integer humid;
    /**
     * Kept as the received text, such as 26 in the sample; CurrentConditions parses it and falls
     * back to -1.
     */
    private final String wxIcon;
    private final Integer temp;
    private final Integer dewPoint;
    private final Integer feelsLike;
    private final Integer uv;
    private final Integer wSpeed;
    private final String uvText;
    private final String obsName;
    private final BigDecimal visibility;
    private final String text;
    /**
     * Cached once at the end of the constructor; every field is final, so the value never goes
     * stale.
     */
    private final int hashCode;

    /**
     * Reads each key by name, so key order in the JSON does not matter; the hash must be built
     * only after every field below is assigned.
     */
    private CurrentConditionsData(JSONObject obj) {

        JsonObjectHelper jsonHelper = new JsonObjectHelper(obj);
        key = jsonHelper.getString("key");
        visibility = jsonHelper.getBigDecimal("visibility");
        date = jsonHelper.getLong("date");
        wxIcon = jsonHelper.getString("wxIcon");
        // CurrentConditions passes temp, dewPoint and feelsLike on unchanged as its ENGLISH values
        // and derives the METRIC ones from them.
        temp = jsonHelper.getInt("temp");
        dewPoint = jsonHelper.getInt("dewPoint");
        pressure = jsonHelper.getBigDecimal("pressure");
        pressureDescription = jsonHelper.getString("pressureDescription");
        feelsLike = jsonHelper.getInt("feelsLike");
        humid = jsonHelper.getInt("humid");
        wSpeed = jsonHelper.getInt("wSpeed");
        wDir = jsonHelper.getInt("wDir");
        tend = jsonHelper.getInt("tend");
        uv = jsonHelper.getInt("uv");
        uvText = jsonHelper.getString("uvText");
        obsName = jsonHelper.getString("obsName");
        wDirText = jsonHelper.getString("wDirText");
        text = jsonHelper.getString("text");
        hashCode = buildHashCode();
    }

    /**
     * Combines all eighteen fields with the multiply-by-31 pattern, counting null as 0, and int
     * overflow simply wraps; for example a null date gives 31 * 1 + 0 = 31 after the first step.
     */
    private int buildHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + ((dewPoint == null) ? 0 : dewPoint.hashCode());
        result = prime * result + ((feelsLike == null) ? 0 : feelsLike.hashCode());
        result = prime * result + ((humid == null) ? 0 : humid.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((obsName == null) ? 0 : obsName.hashCode());
        result = prime * result + ((pressure == null) ? 0 : pressure.hashCode());
        result = prime * result + ((pressureDescription == null) ? 0 : pressureDescription.hashCode());
        result = prime * result + ((temp == null) ? 0 : temp.hashCode());
        result = prime * result + ((tend == null) ? 0 : tend.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + ((uv == null) ? 0 : uv.hashCode());
        result = prime * result + ((uvText == null) ? 0 : uvText.hashCode());
        result = prime * result + ((visibility == null) ? 0 : visibility.hashCode());
        result = prime * result + ((wDir == null) ? 0 : wDir.hashCode());
        result = prime * result + ((wDirText == null) ? 0 : wDirText.hashCode());
        result = prime * result + ((wSpeed == null) ? 0 : wSpeed.hashCode());
        result = prime * result + ((wxIcon == null) ? 0 : wxIcon.hashCode());

        return result;
    }

    /**
     * Parses raw response text; org.json throws JSONException if the text is not a valid JSON
     * object.
     */
    static public CurrentConditionsData newInstance(String json) throws JSONException {
        return new CurrentConditionsData(new JSONObject(json));
    }

    /**
     * Builds from an already parsed object, reading its fields directly.
     */
    public static CurrentConditionsData newInstance(JSONObject cacheObj) throws JSONException {
        return new CurrentConditionsData(cacheObj);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CurrentConditionsData other = (CurrentConditionsData) obj;
        // Equality rests only on the cached hash of all eighteen fields, so two records with the
        // same readings compare equal.
        if (hashCode() != other.hashCode()) {
            return false;
        }

        return true;
    }

    /**
     * Getters return the boxed values as stored, so callers that unbox them must expect null.
     */
    public Long getDate() {
        return date;
    }

    public Integer getDewPoint() {
        return dewPoint;
    }

    public Integer getFeelsLike() {
        return feelsLike;
    }

    public Integer getHumid() {
        return humid;
    }

    public String getKey() {
        return key;
    }

    public String getObsName() {
        return obsName;
    }

    public BigDecimal getPressure() {
        return pressure;
    }

    public String getPressureDescription() {
        return pressureDescription;
    }

    public Integer getTemp() {
        return temp;
    }

    public Integer getTend() {
        return tend;
    }

    public String getText() {
        return text;
    }

    public Integer getUv() {
        return uv;
    }

    public String getUvText() {
        return uvText;
    }

    public BigDecimal getVisibility() {
        return visibility;
    }

    public String getWxIcon() {
        return wxIcon;
    }

    public Integer getwDir() {
        return wDir;
    }

    public String getwDirText() {
        return wDirText;
    }

    public Integer getwSpeed() {
        return wSpeed;
    }

    /**
     * Returns the value cached in the constructor rather than recomputing it.
     */
    @Override
    public int hashCode() {
        return hashCode;
    }
}
