/*
 * Fetches the severe weather alerts of a location through WeatherDataConnection. request forwards
 * to one static instance, whose cache keeps results for only 5 minutes. parse builds one
 * WeatherAlertsData per array element.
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
 * A {@link WeatherDataConnection} used to asynchronously retrieve the severe weather alerts of a
 * location; no alerts is an empty list.
 */
public class WeatherAlertsConnection extends WeatherDataConnection<List<WeatherAlertsData>> {
    private static final String MARKER = "WeatherAlerts";
    private static final String CACHE_ID = "WA";
    private static final int EXPIRATION_IN_MINUTES = 5;

    /**
     * One shared instance, so all callers share one alerts cache; breakAllWeatherCaches can clear
     * it because the base constructor registers it.
     */
    private static final WeatherAlertsConnection connection = new WeatherAlertsConnection();

    public WeatherAlertsConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    public static void request(TwcLocations.TwcLocation location, Receiver<List<WeatherAlertsData>> receiver, Object tag,
            boolean forceRefresh) {
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    List<WeatherAlertsData> parse(String string, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        List<WeatherAlertsData> alerts = new ArrayList<WeatherAlertsData>();
        // An empty array, meaning no alerts, gives an empty list instead of null; a non-object
        // element throws JSONException and fails the request.
        JSONArray arr = new JSONArray(string);
        for (int i = 0; i < arr.length(); i++) {
            alerts.add(WeatherAlertsData.newInstance(arr.getJSONObject(i)));
        }
        return alerts;
    }
}
