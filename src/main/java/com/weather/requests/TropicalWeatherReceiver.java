package com.weather.requests;

/**
 * Provides the completion and error callbacks for a tropical weather request.
 */
public interface TropicalWeatherReceiver {
	/**
	 * Receives the parsed bulletin. A parse or network failure calls onError instead.
	 */
	public void onCompletion(TropicalWeather tropicalWeather, Object userdata);
	public void onError(String errorMessage, Object userdata);
}
