/*
 * Describes an option offered in some regions and chosen through one menu item.
 */
package com.weather.Weather.map.options;

import java.util.Set;

public interface DisplayOption {
    Set<Region> getAvailableRegions();

    int getMenuItemId();
}
