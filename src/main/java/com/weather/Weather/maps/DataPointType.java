/*
 * Categories of map data point that a data-point search can ask for.
 */
package com.weather.Weather.maps;

public enum DataPointType {
	None,
	City,
	ZipCode,
	Golf,
	Airport,
	Ski,
	Recreation,
	Intersection,
	School,
	Shopping,
	Outdoor,
	Event,
	Lakes
}
