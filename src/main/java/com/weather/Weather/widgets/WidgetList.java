package com.weather.Weather.widgets;

import java.util.HashSet;

/**
 * {@link HashSet} of widgetIds to make sure some work is only done once per widget and to provide quick checks for
 * existence of a widget
 */
public class WidgetList extends HashSet<Integer> {

	private static final long serialVersionUID = 1974222624032327942L;
	
	/**
	 * Sticky: once a 4x1 widget has been added, this stays true for the life of the list.
	 */
	private boolean bNeedsDaily = false;

    public boolean add(int appWidgetId, String className) {

    	// Compares full class names, so only the 4x1 provider sets the flag.
    	bNeedsDaily |= className.equals(WeatherGadgetProvider4x1.class.getName());
    	// Returns false for an id already present, and the set keeps a single entry.
    	return add(Integer.valueOf(appWidgetId));
    }

    @Override
    public boolean add(Integer e) {
    	return super.add(e);
    }

    // -1 marks the home location
    public boolean containsHome() {
    	return contains(-1);
    }
    
    public boolean needsDaily() {
    	return bNeedsDaily;
    }
}
