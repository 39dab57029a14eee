/*
 * Four map regions with fixed numeric ids, each naming the overlay layer, data point type and map
 * mode to fall back to.
 */
package com.weather.Weather.map.options;

public enum Region {
	CONUS(0),
	THE_FREAK_STATES(1),
	EUROPE(2),
	REST_OF_THE_WORLD(3);

	public static Region getRegion(final int id) {
		switch (id) {
			case 0:
				return CONUS;
			case 1:
				return THE_FREAK_STATES;
			case 2:
				return EUROPE;
			case 3:
				return REST_OF_THE_WORLD;
			default:
				// Any unknown id, such as 7 or -1, falls back to CONUS.
				return CONUS;
		}
	}

	private final int id;

	Region(final int id) {
		this.id = id;
	}

	/**
	 * The same for every region: city points here and the road map below.
	 */
	public DataPointType getFallbackDataPointType() { return DataPointType.city; }

	/**
	 * CONUS uses RADAR and THE_FREAK_STATES USSAT (the clouds of all 50 states). Europe uses
	 * EURORAD and everywhere else uses SAT.
	 */
	public OverlayLayer getFallbackLayer() {
		switch (this) {
			case CONUS:
				return OverlayLayer.RADAR;
			case THE_FREAK_STATES:
				return OverlayLayer.USSAT;
			case EUROPE:
				return OverlayLayer.EURORAD;
			case REST_OF_THE_WORLD:
				return OverlayLayer.SAT;
			default:
				return OverlayLayer.RADAR;
		}
	}

	public MapMode getFallbackMapMode() { return MapMode.ROADMAP; }

	public int getId(){
		return id;
	}
}
