/*
 * Turns one parsed observation and its location into an immutable, display-ready record. Every
 * conversion and format is done once in the constructor, so the getters only choose a stored
 * field. Temperatures, wind and visibility are each held in two forms, and the UnitType getters
 * pick between them. The update time is formatted in the location's time zone. A hash over key,
 * date, wind direction and icon is cached at the end of construction and reused by hashCode and
 * equals.
 */
package com.weather.dal.data;

import static com.weather.Weather.util.DataConverter.UnitType.ENGLISH;
import static com.weather.Weather.util.DataConverter.UnitType.METRIC;

import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DataConverter.UnitType;
import com.weather.dal.TwcLocations;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * This is immutable class that creates from deserialized {@link CurrentConditionsData} all definitions and formating
 * which will be used in future.
 *
 */
public final class CurrentConditions {
    private final String key;
    private final int uv;
    private final String uvText;
    private final String obsName;
    private final String text;
    private final long date;
    private final String wDirText;
    private final int wDir;
    private final String pressureDescription;
    private final int humid;
    private final int wxIcon;
    /**
     * The _e fields keep readings as received from the data; each matching _o field holds the same
     * reading passed through DataConverter.convertTemp with METRIC.
     */
    private final int temp_e;
    private final int dewPoint_e;
    private final int feelsLike_e;
    /**
     * For wind the pairing is different: the _o field keeps the received speed and the _m field
     * holds the METRIC conversion.
     */
    private final int windSpeedRaw_m;
    private final int windSpeedRaw_o;
    private final String visibilityFormatted_m;
    private final String windSpeedFormatted_m;
    private final String visibilityFormatted_o;
    private final String windSpeedFormatted_o;
    private final String updateDateFormatted;
    private final int temp_o;
    private final int dewPoint_o;
    private final int feelsLike_o;
    private final int hashCode;

    /**
     * The data's boxed readings are unboxed into primitive fields, so a null uv, humid, wDir,
     * date, temp, dewPoint, feelsLike or wSpeed throws NullPointerException here; location must be
     * non-null for its time zone.
     */
    public CurrentConditions(CurrentConditionsData data, TwcLocations.TwcLocation location) {
        key = data.getKey();
        uv = data.getUv();
        uvText = data.getUvText();
        obsName = data.getObsName();
        text = data.getText();
        date = data.getDate();
        wDirText = data.getwDirText();
        wDir = data.getwDir();
        pressureDescription = data.getPressureDescription();
        humid = data.getHumid();
        int icon = -1;
        try {
            icon = Integer.parseInt(data.getWxIcon());
        } catch (NumberFormatException e) {
            // missing or non-numeric icon codes fall back to -1
        }
        wxIcon = icon;
        temp_e = data.getTemp();
        dewPoint_e = data.getDewPoint();
        feelsLike_e = data.getFeelsLike();
        windSpeedRaw_o = data.getwSpeed();
        windSpeedRaw_m = DataConverter.convertSpeed(windSpeedRaw_o, UnitType.METRIC);
        visibilityFormatted_m = formatVisibility(data.getVisibility(), UnitType.METRIC);
        windSpeedFormatted_m = DataConverter.formatWind(data.getwDirText(), data.getwSpeed(), UnitType.METRIC);
        temp_o = DataConverter.convertTemp(temp_e, UnitType.METRIC);
        dewPoint_o = DataConverter.convertTemp(dewPoint_e, UnitType.METRIC);
        feelsLike_o = DataConverter.convertTemp(feelsLike_e, UnitType.METRIC);
        visibilityFormatted_o = formatVisibility(data.getVisibility(), UnitType.ENGLISH);
        windSpeedFormatted_o =
            DataConverter.formatWind(data.getwDirText(), new Integer(windSpeedRaw_o), UnitType.ENGLISH);
        // A new formatter is built per instance and set to the location's zone, so the z letter
        // prints that zone rather than the device default.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, h:mm a z");
        dateFormat.setTimeZone(location.getTimeZone());
        updateDateFormatted = DataConverter.formatTimeSec(date, dateFormat);
        // Must run last, because buildHashCode reads key, date, wDir and wxIcon from fields
        // already set above.
        hashCode = buildHashCode();
    }

    /**
     * Folds four fields in with the multiply-by-31 pattern; for example a null key, a date whose
     * low 15 bits are 0, wDir 91 and wxIcon 26 give 31, 961, 29882 and then 926368.
     */
    private int buildHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        // Only the low 15 bits of the date take part, so dates differing only in higher bits hash
        // alike; equals still compares the full date.
        result = prime * result + (int) (date & 0x7fffL);
        result = prime * result + wDir;
        result = prime * result + wxIcon;

        return result;
    }

    public long getDate() {
        return date;
    }

    /**
     * ENGLISH returns the received value; any other type, null included, returns the METRIC
     * conversion.
     */
    public int getDewPoint(UnitType type) {
        return type == ENGLISH ? dewPoint_e : dewPoint_o;
    }

    public int getFeelsLike(UnitType type) {
        return type == ENGLISH ? feelsLike_e : feelsLike_o;
    }

    public int getHashCode() {
        return hashCode;
    }

    public int getHumid() {
        return humid;
    }

    public String getKey() {
        return key;
    }

    public String getObsName() {
        return obsName;
    }

    public String getPressureDescription() {
        return pressureDescription;
    }

    public int getTemp(UnitType type) {
        return type == ENGLISH ? temp_e : temp_o;
    }

    public String getText() {
        return text;
    }

    public String getUpdateDateFormatted() {
        return updateDateFormatted;
    }

    public int getUv() {
        return uv;
    }

    public String getUvText() {
        return uvText;
    }

    /**
     * Here the test is against METRIC, so any other type, null included, gets the miles string.
     */
    public String getVisibilityFormatted(UnitType type) {
        return type == METRIC ? visibilityFormatted_m : visibilityFormatted_o;
    }

    public String getWindSpeedFormatted(UnitType type) {
        return type == METRIC ? windSpeedFormatted_m : windSpeedFormatted_o;
    }

    public int getWindSpeedRaw(UnitType type) {
        return type == METRIC ? windSpeedRaw_m : windSpeedRaw_o;
    }

    public int getWxIcon() {
        return wxIcon;
    }

    public int getwDir() {
        return wDir;
    }

    public String getwDirText() {
        return wDirText;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "CurrentConditions:{key=" + key + ", text=" + text
            + ", " + "wxIcon=" + wxIcon + ", "
            + "wDir=" + wDir + ", "
            + "date=" + date + "}";
    }

    /**
     * Returns an empty string for a null or non-positive value, or if anything in the conversion
     * throws; otherwise two decimals followed by a unit suffix.
     */
    private static String formatVisibility(BigDecimal value, UnitType type) {
        String visibility = "";
        try {
            double visibility_ml = value.doubleValue();

            if (visibility_ml > 0.0) {
                // The input is taken as miles; METRIC multiplies by 1.61, so 10 becomes 16.10 KM
                // while ENGLISH gives 10.00 Mi.
                visibility_ml = type == METRIC ? visibility_ml * 1.61 : visibility_ml;
                String converted = type == METRIC ? "KM" : "Mi";
                // String.format uses the default locale, so the decimal separator can differ
                // between devices.
                visibility = String.format("%1.2f %s", new Double(visibility_ml), converted);
            }
        } catch (Exception e) {
            visibility = "";
        }

        return visibility;
    };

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
        // Checking the cached hash first rejects most differing pairs cheaply; uv, humid, dew
        // point, feels-like, wind speed, visibility and the other unlisted fields never affect
        // equality.
        CurrentConditions other = (CurrentConditions) obj;
        // Equality compares the hashed fields in full, then text and temperatures.
        if (hashCode != other.hashCode() || date != other.date || wDir != other.wDir
            || wxIcon != other.wxIcon || temp_e != other.temp_e || temp_o != other.temp_o
            || (text == null ? other.text != null : !text.equals(other.text))) {
            return false;
        }

        // Key is compared last with a null-safe test, matching the null handling in buildHashCode.
        return key == null ? other.key == null : key.equals(other.key);
    }

}
