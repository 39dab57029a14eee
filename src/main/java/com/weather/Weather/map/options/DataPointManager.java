/*
 * Manages which kind of place point is shown on the map. It starts with none, takes its fallback
 * from the region, and on each change clears all markers before the view redraws.
 */
package com.weather.Weather.map.options;

import com.weather.Weather.View.AjaxMapsView;

import java.util.EnumSet;

public class DataPointManager extends DisplayOptionManager {
    public static final DataPointType DEFAULT = DataPointType.none;
    private final Markers markers;

    public DataPointManager(final AjaxMapsView view, final Markers markers) {
        super(view, DEFAULT, EnumSet.allOf(DataPointType.class));
        this.markers = markers;
    }

    public DataPointType getCurrentDataPointType() {
        return (DataPointType) getCurrent();
    }

    @Override
    public DataPointType getFallBack(final Region region) {
        return region.getFallbackDataPointType();
    }

    @Override
    public void onChange() {
        // Old markers are removed first because they belong to the previous point type.
        markers.removeAllMarkers();
        view.onDisplayOptionChange();
    }
}
