/*
 * Fetches daily forecasts through the shared WeatherDataConnection base and turns the response
 * text into a DailyForecast. Callers use the static request method, which forwards to one shared
 * instance. parse reads a JSON array, one object per day, into DailyForecastData entries in array
 * order, then builds the forecast for the location.
 */
package com.weather.dal.data;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastConnection extends WeatherDataConnection<DailyForecast> {

	public static void request(final TwcLocations.TwcLocation location, final Receiver<DailyForecast> receiver, final Object tag,
	        final boolean forceRefresh) {

		// Delegates to the single static instance, so every request uses its 20-minute expiration,
		// cache id and marker.
		connection.requestData(location, receiver, tag, forceRefresh);
	}

	private final static int EXPIRATION_IN_MINUTES = 20;
	private final static DailyForecastConnection connection = new DailyForecastConnection();
	private static final String MARKER = "DailyForecasts";
	private static final String CACHE_ID = "DF";

	public DailyForecastConnection() {
		super(EXPIRATION_IN_MINUTES, CACHE_ID, MARKER);
	}

	@Override
	DailyForecast parse(final String dataString, final TwcLocations.TwcLocation location) throws IOException, JSONException {
		final JSONArray forecasts = new JSONArray(dataString);
		final List<DailyForecastData> forecastArray = new ArrayList<DailyForecastData>();
		final int forecastLength = forecasts.length();
		for (int i = 0; i < forecastLength; i++) {
			final JSONObject forecast = forecasts.getJSONObject(i);
			final DailyForecastData forecastBean = DailyForecastData.newInstance(forecast);
			forecastArray.add(forecastBean);
		}

		return new DailyForecast(forecastArray, location);
	}

}
