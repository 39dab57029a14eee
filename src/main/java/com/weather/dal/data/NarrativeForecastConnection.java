package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A {@link WeatherDataConnection} used to asynchronously retrieve narrative forecast data.
 */
public class NarrativeForecastConnection extends WeatherDataConnection<List<NarrativeForecastData>> {
    private static final String MARKER = "NarrativeForecasts";
    private static final String CACHE_ID = "NF";
    /**
     * Cache lifetime in minutes, passed to the base class.
     */
    private static final int EXPIRATION_IN_MINUTES = 20;

    //only need one of these
    private static final NarrativeForecastConnection connection = new NarrativeForecastConnection();
    
    public NarrativeForecastConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    /**
     * Requests a location's narrative forecast data asynchronously with results delivered back to the {@link Receiver}.
     *
     * @param location the location for which this data is retrieved
     * @param receiver asynchronously delivers back the data to the receiver
     * @param tag caller info
     * @param forceRefresh true to force a server roundtrip; false to check cache first
     */
    public static void request(final TwcLocations.TwcLocation location, final Receiver<List<NarrativeForecastData>> receiver,
                               final Object tag, final boolean forceRefresh) {
        // Uses the single shared instance, so every caller shares its cache settings.
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    List<NarrativeForecastData> parse(String inputStr, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        List<NarrativeForecastData> nfList = new ArrayList<NarrativeForecastData>();
        // Expects a JSON array of objects. A non-array response, or any element that is not an
        // object, throws JSONException, and no partial list is returned.
        JSONArray arr = new JSONArray(inputStr);
        int arrLen = arr.length();
        for(int i = 0; i < arrLen; i++) {
            // Every element is kept here, and NarrativeForecast later keeps only the first
            // COUNT_MAX. An empty array gives an empty list.
            nfList.add(NarrativeForecastData.newInstance(arr.getJSONObject(i)));
        }
        return nfList;
    }

}
