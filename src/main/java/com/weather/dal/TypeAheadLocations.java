/*
 * Parses type-ahead suggestions into key, type and nickname triples, reading each one through
 * JsonObjectHelper from one element of the array.
 */
package com.weather.dal;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Type-ahead suggestions: a JSON array of {"key", "type", "nickname"} objects.
 */
class TypeAheadLocations {
    private final TypeAheadLocation[] results;

    /**
     * Throws JSONException when json is not an array or an element is not an object; "[]" gives no
     * results.
     */
    TypeAheadLocations(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        results = new TypeAheadLocation[array.length()];
        for (int i = 0; i < results.length; i++) {
            JsonObjectHelper helper = new JsonObjectHelper(array.getJSONObject(i));
            results[i] = new TypeAheadLocation(helper.getString("key"), LocationType.getMember(helper.getInt("type")),
                    helper.getString("nickname"));
        }
    }

    Integer getCount() {
        return results.length;
    }

    /**
     * Returns the array itself, not a copy.
     */
    TypeAheadLocation[] getResults() {
        return results;
    }

    static class TypeAheadLocation {
        private final String key;
        private final LocationType type;
        private final String nickname;

        TypeAheadLocation(String key, LocationType type, String nickname) {
            this.key = key;
            this.type = type;
            this.nickname = nickname;
        }

        String getKey() {
            return key;
        }

        LocationType getType() {
            return type;
        }

        String getNickname() {
            return nickname;
        }
    }
}
