/*
 * Parses the location service's JSON into TwcLocation objects, or rebuilds one from a row of the
 * Locations table, and turns a location back into column values. newInstance(String) walks the
 * array and builds each element with the private JSON constructor, while newInstance(Cursor) reads
 * the cursor's current row. The two constructors set the same fields from different sources: a
 * parsed location has a null id, false origin flags and a nickname built from its other fields,
 * while a row brings its own. equals, hashCode and toFullString all read the one fields() array,
 * so they stay in step when a field is added there.
 */
package com.weather.dal;

import android.content.ContentValues;
import android.database.Cursor;

import com.weather.Weather.util.FastTimeZone;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one location lookup: the server's location objects, or one saved row.
 */
public class TwcLocations {
    /**
     * Never null; getResults hands out this array itself rather than a copy.
     */
    private final TwcLocation[] results;

    /**
     * Wraps a single location, such as one saved row, so getCount is then 1.
     */
    public TwcLocations(TwcLocation location) {
        results = new TwcLocation[] { location };
    }

    private TwcLocations(TwcLocation[] results) {
        this.results = results;
    }

    /**
     * @param json a JSON array of location objects
     */
    public static TwcLocations newInstance(String json) throws JSONException {
        // Throws JSONException if json is not an array or an element is not an object; an empty
        // array "[]" gives a count of 0 and an empty result.
        JSONArray array = new JSONArray(json);
        TwcLocation[] locations = new TwcLocation[array.length()];
        for (int i = 0; i < locations.length; i++) {
            locations[i] = new TwcLocation(array.getJSONObject(i));
        }
        return new TwcLocations(locations);
    }

    public Integer getCount() {
        return results.length;
    }

    public TwcLocation[] getResults() {
        return results;
    }

    /**
     * One location. Its fields are the columns of LocationListProvider's Locations table; the id,
     * nickname and origin flags are set only on saved rows (a parsed location gets the default
     * nickname). Equal when every field, the row id included, is equal.
     */
    public static class TwcLocation implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Null for a parsed location; the row's _ID for one read from a cursor.
         */
        private final Long id;
        private final String cID;
        private final String city;
        private final String country;
        private final String countryCode;
        private final String dma;
        private final Integer elv;
        private final String forecastID;
        private final Integer idx;
        private final String key;
        private final BigDecimal lat;
        private final BigDecimal lng;
        private final String name;
        private final String nickname;
        private final String obsID;
        private final String parentLoc;
        private final String rgn4;
        private final String rgn9;
        private final BigDecimal score;
        private final String state;
        private final LocationType type;
        private final BigDecimal tz;
        private final String zip;
        private final String zoneInfo;
        /**
         * Set only from the FROM_FOLLOWME and FROM_WIDGET columns; false for a parsed location.
         */
        private final boolean fromFollowMe;
        private final boolean fromWidget;

        private TwcLocation(JSONObject jo) {
            final JsonObjectHelper helper = new JsonObjectHelper(jo);
            id = null;
            cID = helper.getString("cID");
            city = helper.getString("city");
            country = helper.getString("country");
            countryCode = helper.getString("countryCode");
            dma = helper.getString("dma");
            elv = helper.getInt("elv");
            forecastID = helper.getString("forecastID");
            idx = helper.getInt("idx");
            key = helper.getString("key");
            lat = helper.getBigDecimal("lat");
            lng = helper.getBigDecimal("lng");
            name = helper.getString("name");
            obsID = helper.getString("obsID");
            parentLoc = helper.getString("parentLoc");
            rgn4 = helper.getString("rgn4");
            rgn9 = helper.getString("rgn9");
            score = helper.getBigDecimal("score");
            state = helper.getString("state");
            type = LocationType.getMember(helper.getInt("type"));
            tz = helper.getBigDecimal("tz");
            zip = helper.getString("zip");
            zoneInfo = helper.getString("zoneInfo");
            fromFollowMe = false;
            fromWidget = false;
            // last: reads the fields above
            nickname = LocationList.INSTANCE.buildNickName(this);
        }

        /**
         * Reads the row at the cursor's current position, so the caller must move the cursor there
         * first. Unlike the JSON path, the id, nickname and origin flags come from columns.
         */
        private TwcLocation(Cursor cursor) {
            final CursorHelper helper = new CursorHelper(cursor);
            id = helper.getLong(LocationListProvider._ID);
            cID = helper.getString("cID");
            city = helper.getString("city");
            country = helper.getString("country");
            countryCode = helper.getString("countryCode");
            dma = helper.getString("dma");
            elv = helper.getInt("elv");
            forecastID = helper.getString("forecastID");
            idx = helper.getInt("idx");
            key = helper.getString(LocationListProvider.KEY);
            lat = helper.getBigDecimal("lat");
            lng = helper.getBigDecimal("lng");
            name = helper.getString("name");
            nickname = helper.getString(LocationListProvider.NICKNAME);
            obsID = helper.getString("obsID");
            parentLoc = helper.getString("parentLoc");
            rgn4 = helper.getString("rgn4");
            rgn9 = helper.getString("rgn9");
            score = helper.getBigDecimal("score");
            state = helper.getString("state");
            type = LocationType.getMember(helper.getInt(LocationListProvider.TYPE));
            tz = helper.getBigDecimal("tz");
            zip = helper.getString("zip");
            zoneInfo = helper.getString("zoneInfo");
            // Boolean.parseBoolean is true only for the text "true" in any case; a null or any
            // other column value gives false.
            fromFollowMe = Boolean.parseBoolean(helper.getString(LocationListProvider.FROM_FOLLOWME));
            fromWidget = Boolean.parseBoolean(helper.getString(LocationListProvider.FROM_WIDGET));
        }

        /**
         * @param json one location object
         */
        public static TwcLocation newInstance(String json) throws JSONException {
            // Throws JSONException if json is not a single object.
            return new TwcLocation(new JSONObject(json));
        }

        /**
         * The row at the cursor's position (all columns of the Locations table).
         */
        static TwcLocation newInstance(Cursor cursor) {
            return new TwcLocation(cursor);
        }

        /**
         * The location's columns, without the row id, nickname and origin flags (written
         * separately).
         */
        public ContentValues toContentValues() {
            // With no _ID, NICKNAME or origin-flag columns here, an update that uses these values
            // leaves those columns as they were.
            ContentValues values = new ContentValues();
            values.put("cID", cID);
            values.put("city", city);
            values.put("country", country);
            values.put("countryCode", countryCode);
            values.put("dma", dma);
            values.put("elv", elv);
            values.put("forecastID", forecastID);
            values.put("idx", idx);
            values.put(LocationListProvider.KEY, key);
            // BigDecimal fields are stored as doubles, so a value with many digits may lose
            // precision; null stays null.
            values.put("lat", (lat == null) ? null : lat.doubleValue());
            values.put("lng", (lng == null) ? null : lng.doubleValue());
            values.put("name", name);
            values.put("obsID", obsID);
            values.put("parentLoc", parentLoc);
            values.put("rgn4", rgn4);
            values.put("rgn9", rgn9);
            values.put("score", (score == null) ? null : score.doubleValue());
            values.put("state", state);
            // The type is stored as its number from getValue, the form the cursor constructor
            // passes back to LocationType.getMember.
            values.put(LocationListProvider.TYPE, type.getValue());
            values.put("tz", (tz == null) ? null : tz.doubleValue());
            values.put("zip", zip);
            values.put("zoneInfo", zoneInfo);
            return values;
        }

        /**
         * The order here is the order toFullString prints, and a field left out of this array is
         * ignored by equals and hashCode.
         */
        private Object[] fields() {
            return new Object[] { id, cID, city, country, countryCode, dma, elv, forecastID, idx, key, lat, lng, name,
                    nickname, obsID, parentLoc, rgn4, rgn9, score, state, type, tz, zip, zoneInfo, fromFollowMe,
                    fromWidget };
        }

        @Override
        public boolean equals(Object obj) {
            // Arrays.equals calls each element's equals, and BigDecimal.equals counts scale, so
            // lat 33.70 and 33.7 are unequal. Because id is included, a parsed location (id null)
            // never equals a saved row with an id.
            return (obj instanceof TwcLocation) && Arrays.equals(fields(), ((TwcLocation) obj).fields());
        }

        @Override
        public int hashCode() {
            // Built from the same array as equals, so equal locations get equal hashes.
            return Arrays.hashCode(fields());
        }

        public String toFullString() {
            // Prints every field in fields() order, e.g. "TwcLocation[null, ...]" for a parsed
            // location.
            return "TwcLocation" + Arrays.toString(fields());
        }

        public Long getId() {
            return id;
        }

        public String getcID() {
            return cID;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getDma() {
            return dma;
        }

        public boolean getFromFollowMe() {
            return fromFollowMe;
        }

        public boolean getFromWidget() {
            return fromWidget;
        }

        public String getKey() {
            return key;
        }

        public BigDecimal getLat() {
            return lat;
        }

        public BigDecimal getLng() {
            return lng;
        }

        public String getName() {
            return name;
        }

        public String getNickname() {
            return nickname;
        }

        public String getRgn4() {
            return rgn4;
        }

        public String getRgn9() {
            return rgn9;
        }

        public String getState() {
            return state;
        }

        /**
         * The zone named by zoneInfo, else a fixed offset of tz hours.
         */
        public TimeZone getTimeZone() {
            // A zone name takes precedence over the numeric tz.
            if (zoneInfo != null) {
                return FastTimeZone.getTimeZone(zoneInfo);
            }
            // tz is hours from GMT, converted to milliseconds and truncated to int: tz -5 gives
            // -18000000 and tz 5.5 gives 19800000, while a null tz gives offset 0. This zone has
            // no daylight-saving rules.
            return new SimpleTimeZone((tz == null) ? 0 : (int) (tz.doubleValue() * 3600000), "GMT");
        }

        public LocationType getType() {
            return type;
        }

        public String getZip() {
            return zip;
        }
    }
}
