/*
 * Names the overlay layers a map can use, weather kinds plus traffic, or None.
 */
package com.weather.Weather.maps;

public enum WeatherOverlayStyle {
	None,
	Radar,
	Sat,
	SatRad,
	FeelsLike,
	DewPoint,
	Pressure,
	Rain,
	Snow,
	Temp,
	TempChange,
	UsSat,
	UV,
	WindSpeed,
	Traffic,
	EuroRad;
}
