/*
 * Lists the base map styles. Each one is offered everywhere, chosen through its own menu item, and
 * paired with a lowercase name string returned by getName.
 */
package com.weather.Weather.map.options;

import com.weather.Weather.R;

import java.util.Set;

public enum MapMode implements DisplayOption {
    ROADMAP("roadmap", R.id.menu_map_mode_roadmap, RegionSets.EVERYWHERE), HYBRID("hybrid",
            R.id.menu_map_mode_hybrid, RegionSets.EVERYWHERE), TERRAIN("terrain",
            R.id.menu_map_mode_terrain, RegionSets.EVERYWHERE), SATELLITE("satellite",
            R.id.menu_map_mode_satellite, RegionSets.EVERYWHERE);

    private final Set<Region> available;
    private final int menuItemId;
    private final String name;

    MapMode(final String name, final int menuItemId, final Set<Region> available) {
        this.name = name;
        this.menuItemId = menuItemId;
        // The passed set is stored and returned as is, so all four constants share
        // RegionSets.EVERYWHERE.
        this.available = available;
    }

    @Override
    public Set<Region> getAvailableRegions() {
        return available;
    }

    @Override
    public int getMenuItemId() {
        return menuItemId;
    }

    public String getName() {
        return name;
    }

}
