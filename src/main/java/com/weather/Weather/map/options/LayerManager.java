/*
 * Manages the selected overlay layer. It starts with radar, takes the region's fallback layer when
 * the current one is not offered, and tells the view to refresh on every change.
 */
package com.weather.Weather.map.options;

import com.weather.Weather.View.AjaxMapsView;

import java.util.EnumSet;
import java.util.List;

public class LayerManager extends DisplayOptionManager {
	public static final OverlayLayer DEFAULT = OverlayLayer.RADAR;

	public LayerManager(final AjaxMapsView view) {
		super(view, DEFAULT, EnumSet.allOf(OverlayLayer.class));
	}

	@Override
	public DisplayOption getFallBack(final Region region) {
		return region.getFallbackLayer();
	}

	public List<String> getFrameForCurrentLayer() {
	    return null;
	}

	public OverlayLayer getCurrentLayer() {
		return (OverlayLayer) getCurrent();
	}

	@Override
	public void onChange() {
		view.onDisplayOptionChange();
	}
}
