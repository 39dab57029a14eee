/*
 * Two unit systems, English and Metric, for choosing measurement units.
 */
package com.weather.Weather.maps;

public enum MeasurementType {
	English,
	Metric;
}
