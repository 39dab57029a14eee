package com.weather.dal.data;

/**
 * Marks the weather products the data connections deliver.
 */
public interface WeatherData {
}
