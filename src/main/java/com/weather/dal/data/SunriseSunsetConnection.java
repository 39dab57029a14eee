/*
 * Fetches sunrise and sunset times through WeatherDataConnection. request forwards to one static
 * instance, whose cache keeps parsed lists for 20 minutes under the cache id "SS". parse builds
 * one SunriseSunsetData per array element, keeping the reply's order.
 */
package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@link WeatherDataConnection} used to asynchronously retrieve sunrise and sunset times, one
 * element per day starting today.
 */
public class SunriseSunsetConnection extends WeatherDataConnection<List<SunriseSunsetData>> {
    private static final String MARKER = "SunriseSunset";
    private static final String CACHE_ID = "SS";
    private static final int EXPIRATION_IN_MINUTES = 20;

    /**
     * Shared by every static request call, so all callers see the same cached lists, and
     * registered at construction for breakAllWeatherCaches.
     */
    private static final SunriseSunsetConnection connection = new SunriseSunsetConnection();

    public SunriseSunsetConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    public static void request(TwcLocations.TwcLocation location, Receiver<List<SunriseSunsetData>> receiver, Object tag,
            boolean forceRefresh) {
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    List<SunriseSunsetData> parse(String string, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        List<SunriseSunsetData> days = new ArrayList<SunriseSunsetData>();
        // The product must be a JSON array of objects; an empty array yields an empty list, and
        // any non-object element throws JSONException.
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            days.add(SunriseSunsetData.newInstance(arr.getJSONObject(i)));
        }
        return days;
    }
}
