/*
 * Shared immutable region sets that OverlayLayer constants use for their availability; any add or
 * remove throws UnsupportedOperationException.
 */
package com.weather.Weather.map.options;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class RegionSets {
	public static final Set<Region> EVERYWHERE = new ImmutableSet.Builder<Region>()
			.add(Region.CONUS)
			.add(Region.THE_FREAK_STATES)
			.add(Region.EUROPE)
			.add(Region.REST_OF_THE_WORLD)
			.build();

	/**
	 * Empty set, for something available in no region.
	 */
	public static final Set<Region> NOWHERE = new ImmutableSet.Builder<Region>().build();

	public static final Set<Region> NWEUROPE = new ImmutableSet.Builder<Region>()
			.add(Region.EUROPE)
			.build();

	public static final Set<Region> US48 = new ImmutableSet.Builder<Region>()
			.add(Region.CONUS)
			.build();

	public static final Set<Region> US50 = new ImmutableSet.Builder<Region>()
			.add(Region.CONUS)
			.add(Region.THE_FREAK_STATES)
			.build();

	private RegionSets() {}
}
