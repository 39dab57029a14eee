package com.weather.dal.data;

import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.weather.dal.TwcLocations;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight data structure used to hold the narrative forecast data.
 */
public class NarrativeForecast{
    /**
     * Only the first three narrative entries are kept, in input order.
     */
    public static final int COUNT_MAX = 3;

    //
    // Fields
    //
    private final ArrayList<NarrativeForecastField> fields;
    private final int hashCode;

    /**
     * Creates a new instance of {@link NarrativeForecast} using the first {@link #COUNT_MAX} entries of
     * {@link NarrativeForecastData} given.
     */
    public NarrativeForecast(final List<NarrativeForecastData> dataList, final TwcLocations.TwcLocation location) {
        // Fields must be built before buildHashCode reads them.
        fields = calculateFields(dataList, location);
        hashCode = buildHashCode();
    }

    private int buildHashCode() {
        int result = 31 + ((fields == null) ? 0 : fields.hashCode());
        return result;
    }

    /**
     * Calculates fields from the given data, stopping after {@link #COUNT_MAX} entries.
     */
    private static ArrayList<NarrativeForecastField> calculateFields(final List<NarrativeForecastData> data,
                                                                  final TwcLocations.TwcLocation location) {
        // Capacity is COUNT_MAX because the loop stops there. A null list throws
        // NullPointerException.
        final ArrayList<NarrativeForecastField> newFields = new ArrayList<NarrativeForecastField>(COUNT_MAX);
        for ( NarrativeForecastData f : data ) {
            newFields.add(new NarrativeForecastField(f.getKey(), f.getValidDate(), f.getDayPart(), f.getPhrase(), f.getIcon()));
            // Checked after adding, so 5 inputs give 3 fields, 2 inputs give 2, and none give an
            // empty forecast on which every getter throws.
            if (newFields.size() >= COUNT_MAX) {
                Log.i("NF", "NF:stopping with first #" + COUNT_MAX);
                break;
            }
        }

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
        final NarrativeForecast other = (NarrativeForecast) obj;
        // The cached hash is checked first, then the fields themselves.
        return other.hashCode == this.hashCode && Objects.equal(fields, other.fields);
    }

    /**
     * Returns the text that represents the time of day this data is for.
     * @param index 0 based requested forecast index
     * @return the day part text
     */
    public String getDayPart(final int index){
        Preconditions.checkPositionIndex(index, fields.size(), "getDayPart");
        return fields.get(index).getDayPart();
    }

    /**
     * Returns the weather icon code.
     * @param index 0 based requested forecast index
     * @return the weather icon code
     */
    public int getIcon(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getIcon");
        return fields.get(index).getIcon();
    }

    /**
     * Returns a text representation of the weather for this day.
     * @param index 0 based requested forecast index
     * @return a text phrase representing the weather for this day
     */
    public String getPhrase(final int index) {
        Preconditions.checkPositionIndex(index, fields.size(), "getPhrase");
        return fields.get(index).getPhrase();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "NarrativeForecast:{fields=" + fields + "}";
    }

    /*
     * A field containing the narrative forecasts for a specific period of time.
     */
    private static class NarrativeForecastField {
        private final String key;
        private final long date;
        private final String dayPart;
        private final String phrase;
        private final int icon;
        private final int hashCode;

        /**
         * Constructor
         */
        NarrativeForecastField(final String key, final long date, final String dayPart, final String phrase, final int icon) {
            super();
            this.key = key;
            this.date = date;
            this.dayPart = dayPart;
            this.phrase = phrase;
            this.icon = icon;
            this.hashCode = buildHashCode();
        }

        /**
         * Only key, the low 15 bits of date and icon count, so entries that differ only in dayPart
         * or phrase share a hash. Example: null key, date 32769 and icon 4 give 31, then 31*31+1
         * = 962, then 962*31+4 = 29826.
         */
        private int buildHashCode() {
            int result = 31 + ((key == null) ? 0 : key.hashCode());
            result = 31 * result + (int) (date & 0x00007fff);
            result = 31 * result + icon;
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
            final NarrativeForecastField other = (NarrativeForecastField) obj;
            return other.hashCode == this.hashCode && other.date == date && other.icon == icon
                    && Objects.equal(key, other.key) && Objects.equal(dayPart, other.dayPart)
                    && Objects.equal(phrase, other.phrase);
        }

        long getDate() {
            return date;
        }

        String getDayPart() {
            return dayPart;
        }

        int getIcon() {
            return icon;
        }

        String getKey() {
            return key;
        }

        String getPhrase() {
            return phrase;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            return "NarrativeForecastField:{key=" + key + ", icon=" + icon + "}";
        }
    }
}
