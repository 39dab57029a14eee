/*
 * Lists the map overlay layers the app can show. Each constant carries a name key, a scale legend
 * drawable, a title string, an ad page key, a menu item id, an animation flag, the regions where
 * it is available and a provider flag. When the class loads, the static block fills two lookup
 * tables from the constants: menu item id to layer, and name to layer, the second used by
 * layerFor. Every _FF constant has menu item id -1, so none of them can be reached through
 * menuItemIds.
 */
package com.weather.Weather.map.options;

import com.weather.Weather.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum OverlayLayer implements DisplayOption	{
	CLOUDS("clouds", R.drawable.clouds, R.string.menu_title_em_clouds, "clouds", -1, false, RegionSets.US48, true),
	CLOUDS_FF("clouds_ff", R.drawable.clouds, R.string.menu_title_em_clouds, "clouds", -1, false, RegionSets.US48, true),
	DEWPOINT("dewpoint", R.drawable.dew, R.string.menu_title_em_dewpoint, "nl", R.id.menu_map_layer_dewpoint, true, RegionSets.US48, true),
	DEWPOINT_FF("dewpoint_ff", R.drawable.dew, R.string.menu_title_em_dewpoint, "nl", -1, true, RegionSets.US48, true),
	EURORAD("eurorad", R.drawable.radar, R.string.menu_title_em_radar, "clouds", R.id.menu_map_layer_euro_radar, true, RegionSets.NWEUROPE, true),
	FEELSLIKE("feelslike", R.drawable.feels, R.string.menu_title_em_feels_like, "feels", R.id.menu_map_layer_feels_like, true, RegionSets.US48, true),
	FEELSLIKE_FF("feelslike_ff", R.drawable.feels, R.string.menu_title_em_feels_like, "feels", -1, false, RegionSets.US48, true),
	FUTURE_RADAR_FF("future_radar_ff", R.drawable.radar, R.string.menu_title_em_radar, "clouds", -1, true, RegionSets.US48, true),
	FUTURE_RAIN_FF("future_rain_ff", R.drawable.radar, R.string.menu_title_em_radar, "24h_rain", -1, true, RegionSets.US48, true),
	FUTURE_SATRAD_FF("future_satrad_ff", R.drawable.radar, R.string.menu_title_em_radar, "radar_clouds", -1, true, RegionSets.US48, true),
	FUTURE_SNOW_FF("future_snow_ff", R.drawable.snow, R.string.menu_title_em_snow, "24h_snow", -1, false, RegionSets.US48, true),
	RADAR("radar", R.drawable.radar, R.string.menu_title_em_radar, "clouds", R.id.menu_map_layer_radar, true, RegionSets.US48, true),
	RAIN("rain", R.drawable.rain, R.string.menu_title_em_rain, "24h_rain", R.id.menu_map_layer_rain, true, RegionSets.US48, true),
	SAT("sat", R.drawable.clouds, R.string.menu_title_em_clouds, "clouds", R.id.menu_map_layer_clouds, true, RegionSets.EVERYWHERE, true),
	SATRAD("satrad", R.drawable.radar, R.string.menu_title_em_radar, "radar_clouds", R.id.menu_map_layer_clouds_radar, true, RegionSets.US48, true),
	SNOW("snow", R.drawable.snow, R.string.menu_title_em_snow, "24h_snow", R.id.menu_map_layer_snow, true, RegionSets.US48, true),
	TEMP("temp", R.drawable.temp, R.string.menu_title_em_temp, "temp", R.id.menu_map_layer_temp, true, RegionSets.US48, true),
	TEMPCHANGE("tempchange", R.drawable.temp, R.string.menu_title_em_temp_change, "temp", R.id.menu_map_layer_temp_change, true, RegionSets.US48, true),
	TEMP_FF("temp_ff", R.drawable.temp, R.string.menu_title_em_temp, "temp", -1, true, RegionSets.US48, true),
	/**
	 * TRAFFIC alone has no scale legend (-1) and the provider flag false; it is not animated and
	 * is available everywhere.
	 */
	TRAFFIC("traffic", -1, R.string.menu_title_em_none, "nl", R.id.menu_map_layer_traffic, false, RegionSets.EVERYWHERE, false),
	USSAT("ussat", R.drawable.clouds, R.string.menu_title_em_clouds, "clouds", -1, true, RegionSets.US50, true),
	UV("uv", R.drawable.uv, R.string.menu_title_em_uv, "uv", R.id.menu_map_layer_uv, true, RegionSets.US48, true),
	UV_FF("uv_ff", R.drawable.uv, R.string.menu_title_em_uv, "uv", -1, true, RegionSets.US48, true),
	WINDSPEED("windspeed", R.drawable.wind, R.string.menu_title_em_wind, "nl", R.id.menu_map_layer_wind, true, RegionSets.US48, true),
	WINDSPEED_FF("windspeed_ff", R.drawable.wind, R.string.menu_title_em_wind, "nl", -1, true, RegionSets.US48, true);

	/**
	 * Declared after the constants, so both maps exist when the static block runs, which happens
	 * after every constant is constructed.
	 */
	public static Map<Integer, OverlayLayer> menuItemIds = new HashMap<>();
	public static Map<String, OverlayLayer> names = new HashMap<>();

	static {
		for (final OverlayLayer value : EnumSet.allOf(OverlayLayer.class)) {
			final int menuItemId = value.getMenuItemId();
			// Layers with -1 have no menu entry and are left out of menuItemIds.
			if (menuItemId != -1) {
				menuItemIds.put(menuItemId, value);
			}
			// Names must stay unique, since a later constant with the same name would replace the
			// earlier one here.
			names.put(value.getName(), value);
		}
	}

	/**
	 * Returns null for a name no constant carries.
	 */
	public static OverlayLayer layerFor(final String name) {
		return names.get(name);
	}

	/**
	 * Ad page key, shared by several layers; RADAR, EURORAD and SAT all use "clouds".
	 */
	private final String adPage;

	/**
	 * Always one of the shared RegionSets.
	 */
	private final Set<Region> available;

	private final boolean animationAvailable;

	private final boolean isProvidedByTwc;

	/**
	 * Menu resource id, or -1 when the layer has no menu entry.
	 */
	private final int menuItemId;

	private final String name;
	private final int scaleBitmapId;
	private final int titleId;

	OverlayLayer(final String name, final int scaleBitmapId, final int titleId, final String adPage, final int menuItemId, final boolean animationAvailable, final Set<Region> available, final boolean isProvidedByTwc)  {
		this.name = name;
		this.scaleBitmapId = scaleBitmapId;
		this.titleId = titleId;
		this.adPage = adPage;
		this.menuItemId = menuItemId;
		this.animationAvailable = animationAvailable;
		this.available = available;
		this.isProvidedByTwc = isProvidedByTwc;
	}

	public String getAdPage() {
		return adPage;
	}

	@Override
	public Set<Region> getAvailableRegions() { return available; }

	@Override
	public int getMenuItemId() {
		return menuItemId;
	}

	public String getName() {
		return name;
	}

	public int getScaleBitmapId() {
		return scaleBitmapId;
	}

	public int getTitleId()	{
		return titleId;
	}

	public boolean isAnimationAvailable() {
		return animationAvailable;
	}

	public boolean isProvidedByTwc()	{
		return isProvidedByTwc;
	}

	/**
	 * Returns the name key, so layerFor(layer.toString()) gives back the same constant.
	 */
	@Override
	public String toString() {
		return name;
	}
}
