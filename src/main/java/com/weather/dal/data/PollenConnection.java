/*
 * Fetches the pollen product through the shared WeatherDataConnection machinery. request hands the
 * location to one static instance, whose cache keeps parsed lists for 20 minutes. parse turns the
 * product's JSON array into one PollenData per element, in order.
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
 * A {@link WeatherDataConnection} used to asynchronously retrieve the pollen forecast.
 */
public class PollenConnection extends WeatherDataConnection<List<PollenData>> {
    private static final String MARKER = "Pollen";
    private static final String CACHE_ID = "POLLEN";
    private static final int EXPIRATION_IN_MINUTES = 20;

    /**
     * The single static instance owns the cache, so every caller of request shares cached results;
     * its constructor also registers it for breakAllWeatherCaches.
     */
    private static final PollenConnection connection = new PollenConnection();

    public PollenConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    public static void request(TwcLocations.TwcLocation location, Receiver<List<PollenData>> receiver, Object tag,
            boolean forceRefresh) {
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    List<PollenData> parse(String string, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        List<PollenData> entries = new ArrayList<PollenData>();
        // The product text must be a JSON array; an empty array gives an empty list, and a
        // non-object element throws JSONException, failing the whole request.
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            entries.add(PollenData.newInstance(arr.getJSONObject(i)));
        }
        return entries;
    }
}
