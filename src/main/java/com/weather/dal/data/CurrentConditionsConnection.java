/*
 * Fetches current-conditions data for a location through the WeatherDataConnection base,
 * configured with a 5-minute expiration, cache id CC and marker HiradObservation, and turns each
 * response string into a CurrentConditionsData.
 */
package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;

import org.json.JSONException;

/**
 * This class is responsible for provide {@link CurrentConditionsData} based on given {@link TwcLocations.TwcLocation}
 *
 */
public class CurrentConditionsConnection extends WeatherDataConnection<CurrentConditionsData> {

    private final static String MARKER = "HiradObservation";
    private final static String CACHE_ID = "CC";
    private final static int EXPIRATION_IN_MINUTES = 5;

    /**
     * Static request calls all go through this one shared instance.
     */
    private final static CurrentConditionsConnection connection = new CurrentConditionsConnection();

    public CurrentConditionsConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    public static void request(TwcLocations.TwcLocation location,
            Receiver<CurrentConditionsData> resultReceiver, Object callerCookie,
            boolean forceRefresh) {
        connection.requestData(location, resultReceiver, callerCookie, forceRefresh);
    }

    /**
     * Parses the whole result as one JSON object whose top level must hold the observation fields;
     * malformed text throws JSONException.
     */
    @Override
    CurrentConditionsData parse(String result, TwcLocations.TwcLocation location) throws IOException,
    JSONException {
        return CurrentConditionsData.newInstance(result);
    }
}
