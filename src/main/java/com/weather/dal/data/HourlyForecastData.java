package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure to hold hourly forecast data
 */
public class HourlyForecastData implements WeatherData {

    // Values in JSON response (NOTE: each field needs to be added to hash + equals method)
    private final String key;
    private final Long dateTime;
    private final Integer temp;
    private final Integer feelsLike;
    private final Integer humid;
    private final Integer wSpeed;
    private final Integer wDir;
    private final Integer pop;
    private final Integer uv;
    private final Integer dew;
    private final Integer icon;
    private final String wDirText;
    private final String wDesc;
    
    /**
     * Cached because all fields are final and fixed once the constructor finishes.
     */
    private final int hashCode;

    private  HourlyForecastData(JSONObject jo) {
        final JsonObjectHelper helper = new JsonObjectHelper(jo);
        key = helper.getString("key");
        dateTime = helper.getLong("dateTime");
        temp = helper.getInt("temp");
        feelsLike = helper.getInt("feelsLike");
        humid = helper.getInt("humid");
        wSpeed = helper.getInt("wSpeed");
        wDir = helper.getInt("wDir");
        pop = helper.getInt("pop");
        uv = helper.getInt("uv");
        dew = helper.getInt("dew");
        icon = helper.getInt("icon");
        wDirText = helper.getString("wDirText");
        wDesc = helper.getString("wDesc");

        // Must stay after the last assignment so that every field is included.
        this.hashCode = buildHashCode();
    }

    /**
     * Covers all thirteen fields in alphabetical order with multiplier 31. A null field adds 0,
     * the same as Integer 0, so a missing temp and a temp of 0 hash alike.
     */
    private int buildHashCode() {
        int result = 31 + ((dateTime == null) ? 0 : dateTime.hashCode());
        result = 31 * result + ((dew == null) ? 0 : dew.hashCode());
        result = 31 * result + ((feelsLike == null) ? 0 : feelsLike.hashCode());
        result = 31 * result + ((humid == null) ? 0 : humid.hashCode());
        result = 31 * result + ((icon == null) ? 0 : icon.hashCode());
        result = 31 * result + ((key == null) ? 0 : key.hashCode());
        result = 31 * result + ((pop == null) ? 0 : pop.hashCode());
        result = 31 * result + ((temp == null) ? 0 : temp.hashCode());
        result = 31 * result + ((uv == null) ? 0 : uv.hashCode());
        result = 31 * result + ((wDesc == null) ? 0 : wDesc.hashCode());
        result = 31 * result + ((wDir == null) ? 0 : wDir.hashCode());
        result = 31 * result + ((wDirText == null) ? 0 : wDirText.hashCode());
        result = 31 * result + ((wSpeed == null) ? 0 : wSpeed.hashCode());
        return result;
    }
    
    /**
     * Returns a new instance of {@link HourlyForecastData}.
     * NOTE: used by calling classes who have located the JSON object inside other JSON input
     *
     * @param jo the JSONObject containing the data
     * @return a new instance of {@link HourlyForecastData}
     */
    public static HourlyForecastData newInstance(JSONObject jo) throws JSONException {
        // Each call builds a new object, and nothing is reused between calls.
        return new HourlyForecastData(jo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final HourlyForecastData other = (HourlyForecastData) obj;
        // The cached hash rejects most mismatches quickly; equal hashes still compare every field.
        if (other.hashCode != this.hashCode)
            return false;
        return same(key, other.key) && same(dateTime, other.dateTime) && same(temp, other.temp)
                && same(feelsLike, other.feelsLike) && same(humid, other.humid)
                && same(wSpeed, other.wSpeed) && same(wDir, other.wDir) && same(pop, other.pop)
                && same(uv, other.uv) && same(dew, other.dew) && same(icon, other.icon)
                && same(wDirText, other.wDirText) && same(wDesc, other.wDesc);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
    
    // retrieve values
    public Long getDateTime() {
        return dateTime;
    }

    public Integer getDew() {
        return dew;
    }

    public Integer getFeelsLike() {
        return feelsLike;
    }

    public Integer getHumid() {
        return humid;
    }

    public Integer getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public Integer getPop() {
        return pop;
    }

    public Integer getTemp() {
        return temp;
    }

    public Integer getUv() {
        return uv;
    }

    public String getwDesc() {
        return wDesc;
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

    @Override
    public int hashCode() {
        return hashCode;
    }

}
