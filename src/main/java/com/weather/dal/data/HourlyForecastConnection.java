package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@link WeatherDataConnection} used to asynchronously retrieve hourly forecast data.
 */
public class HourlyForecastConnection extends WeatherDataConnection<List<HourlyForecastData>> {
    private static final String MARKER = "HourlyForecasts";
    private static final String CACHE_ID = "HF";
    /**
     * Cache lifetime in minutes, passed to the base class. It is the same as for narrative
     * forecasts.
     */
    private static final int EXPIRATION_IN_MINUTES = 20;

    //only need one of these
    private static final HourlyForecastConnection connection = new HourlyForecastConnection();
    
    public HourlyForecastConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    /**
     * Requests the hourly forecast data asynchronously with results delivered back to the {@link Receiver}.
     *
     * @param location the location for which this data is retrieved
     * @param receiver asynchronously delivers back the data to the receiver
     * @param tag caller info
     * @param forceRefresh true to force a server roundtrip; false to check cache first
     */
    public static void request(TwcLocations.TwcLocation location, Receiver<List<HourlyForecastData>> receiver, Object tag,
            boolean forceRefresh) {
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    List<HourlyForecastData> parse(String string, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        List<HourlyForecastData> hfList = new ArrayList<HourlyForecastData>();
        // The response must be a top-level JSON array whose elements are objects.
        JSONArray arr = new JSONArray(string);
        int arrLen = arr.length();
        for(int i = 0; i < arrLen; i++) {
            // One malformed element throws JSONException and the whole list is lost, while an
            // empty array yields an empty list. Every element is kept here; HourlyForecast later
            // cuts the list to COUNT_MAX.
            hfList.add(HourlyForecastData.newInstance(arr.getJSONObject(i)));
        }
        return hfList;
    }

}
