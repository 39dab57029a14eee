package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;

import org.json.JSONException;

/**
 * A {@link WeatherDataConnection} used to asynchronously retrieve {@link HiRadNowData}.
 */
public class HiRadNowConnection extends WeatherDataConnection<HiRadNowData> {
    private static final String MARKER = "NowHirad";
    private static final String CACHE_ID = "HIRADNOW";
    /**
     * Cache lifetime in minutes, passed to the base class. It is shorter than the 20 used by the
     * forecast connections.
     */
    private static final int EXPIRATION_IN_MINUTES = 5;

    //only need one of these
    private static final HiRadNowConnection connection = new HiRadNowConnection();
    
    public HiRadNowConnection() {
        super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
    }

    /**
     * Requests the data asynchronously with results delivered back to the {@link Receiver}.
     *
     * @param location the location for which this data is retrieved
     * @param receiver asynchronously delivers back the data to the receiver
     * @param tag caller info
     * @param forceRefresh true to force a server roundtrip; false to check cache first
     */
    public static void request(TwcLocations.TwcLocation location, Receiver<HiRadNowData> receiver, Object tag,
            boolean forceRefresh) {
        // Every static request goes through the one shared instance, so all callers share the same
        // expiration, cache id and marker.
        connection.requestData(location, receiver, tag, forceRefresh);
    }

    @Override
    HiRadNowData parse(String string, TwcLocations.TwcLocation requestLocation) throws IOException, JSONException {
        // The whole response is parsed as one JSON object. Malformed input surfaces as
        // JSONException, and no partial data is returned.
        return HiRadNowData.newInstance(string);
    }

}
