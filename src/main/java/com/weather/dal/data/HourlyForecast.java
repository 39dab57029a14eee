package com.weather.dal.data;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.TwcLocations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Consolidated list of {@link HourlyForecastData}, limited to {@link #COUNT_MAX} entries.
 */
public final class HourlyForecast{
    //NOTE: units are handled by accepting the unit as an input to the various getter methods
    public static final int COUNT_MAX = 15;

    //
    // Fields
    //
    private final ArrayList<HourlyForecastField> fields;
    private final int hashCode;

    /**
     * Creates a new instance of {@link HourlyForecast} using the first {@link #COUNT_MAX} entries of
     * {@link HourlyForecastData}.
     */
    public HourlyForecast(final List<HourlyForecastData> dataList, final TwcLocations.TwcLocation location) {
        // Created for each forecast and used only during construction, so it is not shared across
        // threads.
        final SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        format.setTimeZone(location.getTimeZone());//set this so that we can display the correct time that matches location even though the phone may be in another timezone
        // Fields must exist before buildHashCode reads them.
        fields = calculateFields(dataList, location, format);
        hashCode = buildHashCode();
    }

    private int buildHashCode() {
        // ArrayList.hashCode folds the element hashes in list order, so the same entries in a
        // different order give a different value.
        int result = 31 + ((fields == null) ? 0 : fields.hashCode());
        return result;
    }

    /**
     * Calculates fields from the given data, stopping after {@link #COUNT_MAX} entries.
     */
    private static ArrayList<HourlyForecastField> calculateFields(final List<HourlyForecastData> data,
                                                                  final TwcLocations.TwcLocation location, final SimpleDateFormat format) {
        // Capacity is COUNT_MAX because the loop never adds more. A null data list throws
        // NullPointerException here.
        final ArrayList<HourlyForecastField> newFields = new ArrayList<HourlyForecastField>(COUNT_MAX);
        for ( HourlyForecastData f : data ) {
            // Each Integer getter is unboxed into an int parameter, so a null value throws
            // NullPointerException and no forecast is built. Entries keep the order of the input
            // list.
            newFields.add(new HourlyForecastField(f.getKey(), f.getDateTime(), f.getHumid(), f.getwDir(), f.getPop(),
                    f.getUv(), f.getIcon(), f.getwDirText(), f.getwDesc(),
                    f.getTemp(), f.getFeelsLike(), f.getDew(), f.getwSpeed(),
                    DataConverter.formatTimeSec(f.getDateTime(), format)));
            // Checked after adding, so exactly COUNT_MAX entries are kept. For example, 20 inputs
            // give 15 fields, 3 inputs give 3, and an empty list gives none.
            if (newFields.size() >= COUNT_MAX) {
                Log.i("HF", "HF:stopping with first #" + COUNT_MAX);
                break;
            }
        }

        // Releases unused capacity when fewer than COUNT_MAX entries arrived.
        newFields.trimToSize();
        return newFields;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final HourlyForecast other = (HourlyForecast) obj;
        // Equality rests on the cached hash alone.
        return other.hashCode == this.hashCode;
    }

    /**
     * Returns the dewPoint in the unit requested.
     * @param index 0 based requested forecast index
     * @param unit the units in which to display the data
     * @return the dewPoint in Fahrenheit or Celcius depending on the unit
     */
    public int getDew(final int index, final DataConverter.UnitType unit) {
        // Any index outside 0..size-1 ends in IndexOutOfBoundsException. On an empty forecast
        // every getter throws.
        Preconditions.checkPositionIndex(index, fields.size(), "getDew(unit)");
        return fields.get(index).getDew(unit);
    }

    /**
     * Returns the feelsLike in the unit requested.
     * @param index 0 based requested forecast index
     * @param unit the units in which to display the data
     * @return the feelsLike in Fahrenheit or Celcius depending on the unit
     */
    public int getFeelsLike(final int index, final DataConverter.UnitType unit) {
        Preconditions.checkPositionIndex(index, fields.size(), "getFeelsLike(unit)");
        return fields.get(index).getFeelsLike(unit);
    }

    /**
     * Returns the humidity in percent.
     * @param index 0 based requested forecast index
     * @return the humidity in percent
     */
    public int getHumid(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getHumid");
        return fields.get(index).getHumid();
    }

    /**
     * Returns the weather icon code.
     * @param index 0 based requested forecast index
     * @return the weather icon code
     */
    public  int getIcon(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getIcon");
        return fields.get(index).getIcon();
    }

    /**
     * Returns the probability of precipitation occuring at this time.
     * @param index 0 based requested forecast index
     * @return the probability of precipitation at this time
     */
    public int getPop(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getPopPercent");
        return fields.get(index).getPop();
    }

    /**
     * Returns the temperature.
     * @param index 0 based requested forecast index
     * @param unit the units in which to display the data
     * @return the temperature at this time in the requested unit.
     */
    public int getTemp(final int index, final DataConverter.UnitType unit) {
        Preconditions.checkPositionIndex(index, fields.size(), "getTemp(unit)");
        return fields.get(index).getTemp(unit);
    }

    /**
     * Returns the UV Index for this time.
     * @param index 0 based requested forecast index
     * @return the UV Index of the data
     */
    public int getUv(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getUv");
        return fields.get(index).getUv();
    }

    /**
     * Returns the full wind descriptor phrase.
     * @param index 0 based requested forecast index
     * @return the full wind descriptor phrase like "Light", "Moderate"
     */
    public String getWindDesc(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getWindDesc");
        return fields.get(index).getwDesc();
    }

    /**
     * Returns the short wind direction.
     * @param index 0 based requested forecast index
     * @return the short form wind direction like "N","S","E","W"
     */
    public String getWindDirText(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getWindDirText");
        return fields.get(index).getwDirText();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "HourlyForecast:{fields=" + fields + "}";
    }

    /*
     * A field containing all of the time sensitive forecasts for a specific local time.
     */
    private static class HourlyForecastField {
        /**
         * Both unit systems are stored at construction, so the getters only choose a value and
         * never convert.
         */
        private final String key;
        private final long date;
        private final int humid;
        private final int wDir;
        private final int pop;
        private final int uv;
        private final int icon;
        private final String wDirText;
        private final String wDesc;
        //temperature
        private final int temp_e;
        /**
         * Suffix _e keeps the value as received, in degrees F per the constructor docs. Suffix _o
         * holds its METRIC conversion.
         */
        private final int temp_o;
        //feels like
        private final int feelsLike_e;
        private final int feelsLike_o;
        //dew point
        private final int dew_e;
        private final int dew_o;
        /**
         * Wind strings combine the direction text with the speed and are formatted once for each
         * unit system.
         */
        private final String wSpeed_m;
        private final String wSpeed_o;
        private final String formattedTime;
        private final int hashCode;

        /**
         * Constructs a new instance of the hourly forecast field.
         * @param key the key field of the data object
         * @param date the seconds from epoch for this hour of the HF
         * @param humid the humidity in percent
         * @param wDir the wind direction
         * @param pop the chance for precipitation in percent
         * @param uv the UV number of this hour
         * @param icon the weather icon for this hour
         * @param wDirText the short form reference to the wind direction. e.g. "N","S","W","E"
         * @param wDesc the descriptive text of the wind
         * @param temperature of the hour in Degrees F
         * @param feelsLike the overall weather feeling for this hour in Degrees F
         * @param dew the temperature in Degrees F at which dew point occurs.
         * @param wSpeed the wind speed
         * @param formattedTime hour and minute in the form of h:mm a, e.g. "1:23 AM"
         */
        HourlyForecastField(final String key, final long date, final int humid, final int wDir, final int pop, final int uv, final int icon,
                            final String wDirText, final String wDesc,
                            final int temperature, final int feelsLike, final int dew, final int wSpeed,
                            final String formattedTime) {
            super();
            this.key = key;
            this.date = date;
            this.humid = humid;
            this.wDir = wDir;
            this.pop = pop;
            this.uv = uv;
            this.icon = icon;
            this.wDirText = wDirText;
            this.wDesc = wDesc;
            //temperature
            temp_e = temperature;
            feelsLike_e = feelsLike;
            dew_e = dew;
            // These conversions read temp_e, feelsLike_e and dew_e, so those must be assigned
            // before these lines run.
            wSpeed_m = DataConverter.formatWind(wDirText, new Integer(wSpeed), DataConverter.UnitType.METRIC);
            temp_o = DataConverter.convertTemp(temp_e, DataConverter.UnitType.METRIC);
            feelsLike_o = DataConverter.convertTemp(feelsLike_e, DataConverter.UnitType.METRIC);
            dew_o = DataConverter.convertTemp(dew_e, DataConverter.UnitType.METRIC);
            wSpeed_o = DataConverter.formatWind(wDirText, new Integer(wSpeed), DataConverter.UnitType.ENGLISH);
            this.formattedTime = formattedTime;

            // Must run after every field it reads has been assigned.
            this.hashCode = buildHashCode();
        }

        /**
         * Key, the low 15 bits of date, wDir, icon, temperatures, wind speed, humidity, pop and
         * uv count. Example: date 32769 contributes 32769 & 0x7fff = 1.
         */
        private int buildHashCode() {
            int result = 31 + ((key == null) ? 0 : key.hashCode());
            result = 31 * result + (int) (date & 0x00007fff);
            result = 31 * result + wDir;
            result = 31 * result + icon;
            result = 31 * result + humid;
            result = 31 * result + pop;
            result = 31 * result + uv;
            result = 31 * result + temp_e;
            result = 31 * result + feelsLike_e;
            result = 31 * result + dew_e;
            result = 31 * result + ((wSpeed_o == null) ? 0 : wSpeed_o.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final HourlyForecastField other = (HourlyForecastField) obj;
            return other.hashCode == this.hashCode;
        }

        long getDate() {
            return date;
        }

        int getDew(final DataConverter.UnitType unit) {
            // ENGLISH returns the value as received. Any other unit, including null, returns the
            // METRIC conversion; getFeelsLike and getTemp follow the same rule.
            if(unit == DataConverter.UnitType.ENGLISH)
                return dew_e;
            else
                return dew_o;

        }
        int getFeelsLike(final DataConverter.UnitType unit) {
            if(unit == DataConverter.UnitType.ENGLISH)
                return feelsLike_e;
            else
                return feelsLike_o;
        }

        String getFormattedTime() {
            return formattedTime;
        }
        int getHumid() {
            return humid;
        }

        int getIcon() {
            return icon;
        }

        String getKey() {
            return key;
        }

        int getPop() {
            return pop;
        }

        int getTemp(final DataConverter.UnitType unit) {
            if(unit == DataConverter.UnitType.ENGLISH)
                return temp_e;
            else
                return temp_o;

        }

        int getUv() {
            return uv;
        }

        /**
         * Returns the actual string for the wind displayed in the unit requested.
         * @param unit the units in which to display the data
         * @return the formatted wind speed string
         */
        String getWindSpeed(final DataConverter.UnitType unit) {
            // This is the reverse of the temperature getters: only METRIC selects the metric
            // string, and any other unit, including null, gets the ENGLISH one.
            if(unit == DataConverter.UnitType.METRIC)
                return wSpeed_m;
            else
                return wSpeed_o;
        }

        String getwDesc() {
            return wDesc;
        }

        int getwDir() {
            return wDir;
        }

        String getwDirText() {
            return wDirText;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return "HourlyForecastField:{key=" + key + ", icon=" + icon + ", wDir=" + wDir + ", date=" + date + "}";
        }
    }
}
