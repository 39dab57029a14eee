/*
 * Manages the selected base map style. It starts with roadmap, uses the region's fallback style
 * when needed, and asks the view to refresh after each change.
 */
package com.weather.Weather.map.options;

import com.weather.Weather.View.AjaxMapsView;

import java.util.EnumSet;

public class MapModeManager extends DisplayOptionManager {
	public static final MapMode DEFAULT = MapMode.ROADMAP;

	public MapModeManager(final AjaxMapsView view) {
		super(view, DEFAULT, EnumSet.allOf(MapMode.class));
	}

	public MapMode getCurrentMapMode() {
		return (MapMode) getCurrent();
	}

	@Override
	public MapMode getFallBack(final Region region) {
		return region.getFallbackMapMode();
	}

	@Override
	public void onChange() {
		view.onDisplayOptionChange();
	}
}
