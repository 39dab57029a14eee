package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure to hold the "now" high resolution radar data.
 */
public class HiRadNowData implements WeatherData {
    //values in JSON response (NOTE: each field needs to be added to hash + equals)
    private final Long date;
    private final String icon;
    private final String key;
    private final Integer peakSeverity;
    private final Integer peakWind;
    private final String phrase;
    private final BigDecimal qpf;
    private final Integer severity;
    private final BigDecimal snowfall;
    private final String vocalCD;
    private final Integer wind;

    /**
     * Computed once, which holds only because every field is final and set before buildHashCode
     * runs.
     */
    private final int hashCode;

    private HiRadNowData(JSONObject jo) {
        final JsonObjectHelper helper = new JsonObjectHelper(jo);
        key = helper.getString("key");
        date = helper.getLong("date");
        wind = helper.getInt("wind");
        peakWind = helper.getInt("peakWind");
        snowfall = helper.getBigDecimal("snowfall");
        phrase = helper.getString("phrase");
        severity = helper.getInt("severity");
        peakSeverity = helper.getInt("peakSeverity");
        vocalCD = helper.getString("vocalCD");
        icon = helper.getString("icon");
        qpf = helper.getBigDecimal("qpf");

        // Must stay after the last field assignment, because buildHashCode reads every field and a
        // later assignment would not count.
        this.hashCode = buildHashCode();
    }

    /**
     * Combines all eleven fields in alphabetical order with multiplier 31, and int overflow simply
     * wraps. A null field adds 0, so a missing number and one whose hash is 0 contribute alike.
     */
    private int buildHashCode() {
        int result = 31 + ((date == null) ? 0 : date.hashCode());
        result = 31 * result + ((icon == null) ? 0 : icon.hashCode());
        result = 31 * result + ((key == null) ? 0 : key.hashCode());
        result = 31 * result + ((peakSeverity == null) ? 0 : peakSeverity.hashCode());
        result = 31 * result + ((peakWind == null) ? 0 : peakWind.hashCode());
        result = 31 * result + ((phrase == null) ? 0 : phrase.hashCode());
        result = 31 * result + ((qpf == null) ? 0 : qpf.hashCode());
        result = 31 * result + ((severity == null) ? 0 : severity.hashCode());
        result = 31 * result + ((snowfall == null) ? 0 : snowfall.hashCode());
        result = 31 * result + ((vocalCD == null) ? 0 : vocalCD.hashCode());
        result = 31 * result + ((wind == null) ? 0 : wind.hashCode());
        return result;
    }

    /**
     * Returns a new instance of {@link HiRadNowData}
     *
     * @param string in JSON format
     * @return a new instance of {@link HiRadNowData}
     *
     * @throws JSONException on malformed or missing JSON Object
     */
    public static HiRadNowData newInstance(String string) throws JSONException {
        // Throws JSONException when the string is not a JSON object.
        final JSONObject jo = new JSONObject(string);
        return newInstance(jo);
    }

    /**
     * Returns a new instance of {@link HiRadNowData}.
     * NOTE: used by calling classes who have located the JSON object inside other JSON input
     *
     * @param jo the JSONObject containing the data
     * @return a new instance of {@link HiRadNowData}
     */
    public static HiRadNowData newInstance(JSONObject jo) throws JSONException {
        return new HiRadNowData(jo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HiRadNowData other = (HiRadNowData) obj;
        // The cached hash rules out most unequal instances quickly; the fields decide the rest.
        return other.hashCode == this.hashCode && eq(date, other.date) && eq(icon, other.icon)
                && eq(key, other.key) && eq(peakSeverity, other.peakSeverity)
                && eq(peakWind, other.peakWind) && eq(phrase, other.phrase) && eq(qpf, other.qpf)
                && eq(severity, other.severity) && eq(snowfall, other.snowfall)
                && eq(vocalCD, other.vocalCD) && eq(wind, other.wind);
    }

    private static boolean eq(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    // retrieve values
    public Long getDate() {
        return date;
    }
    public String getIcon() {
        return icon;
    }
    public String getKey() {
        return key;
    }
    public Integer getPeakSeverity() {
        return peakSeverity;
    }
    public Integer getPeakWind() {
        return peakWind;
    }
    public String getPhrase() {
        return phrase;
    }
    public BigDecimal getQpf() {
        return qpf;
    }
    public Integer getSeverity() {
        return severity;
    }
    public BigDecimal getSnowfall() {
        return snowfall;
    }
    public String getVocalCD() {
        return vocalCD;
    }
    public Integer getWind() {
        return wind;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

}
