/*
 * Defines the kinds of places that can be plotted as map points. Each constant carries a numeric
 * type id, a menu item id (-1 when it has no menu entry), the regions where it is offered, and its
 * matching LocationType. A static map turns a numeric id back into its constant.
 */
package com.weather.Weather.map.options;

import com.google.common.collect.ImmutableSet;
import com.weather.Weather.R;
import com.weather.dal.LocationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum DataPointType implements DisplayOption {
    // 0 is a secret value used internally to tell you no place type
    city(1, R.id.menu_map_points_cities, RegionSets.EVERYWHERE, LocationType.eLocationCity),
    airport(9, R.id.menu_map_points_airports, RegionSets.EVERYWHERE, LocationType.eLocationAirport),
    /**
     * A menu id of -1 keeps zipcode, ski, intersection and event out of the menu, because
     * DisplayOptionManager skips such entries; they can be selected only from code.
     */
    zipcode(4, -1, RegionSets.US50, LocationType.eLocationPostalCode),
    golf(5, R.id.menu_map_points_golf, RegionSets.US50, LocationType.eLocationGolfCourse),
    ski(11, -1, RegionSets.US50, LocationType.eLocationSkiResort),
    recreation(13, R.id.menu_map_points_parks, RegionSets.US50, LocationType.eLocationRecreationLocation),
    intersection(
            16,
            -1,
            RegionSets.US50,
            LocationType.eLocationIntersection),
    school(17, R.id.menu_map_points_schools, RegionSets.US50, LocationType.eLocationSchool),
    shopping(18, R.id.menu_map_points_shopping, RegionSets.US50,
            LocationType.eLocationShoppingCenter),
    outdoor(19, R.id.menu_map_points_outdoors, RegionSets.US50,
            LocationType.eLocationOutdoorLocation),
    event(20, -1, RegionSets.US50, LocationType.eLocationEventVenue),
    lakes(21, R.id.menu_map_points_lakes, RegionSets.US50, LocationType.eLocationLakeOrRiver),
    none(0, R.id.menu_map_points_none, RegionSets.EVERYWHERE, LocationType.eLocationEmpty);

    /**
     * Filled once when the enum class loads. The ids given to the constructors are all distinct,
     * so no entry overwrites another.
     */
    private static Map<Integer, DataPointType> map = new HashMap<Integer, DataPointType>();
    static {
        for (final DataPointType dataPointType : EnumSet.allOf(DataPointType.class)) {
            map.put(dataPointType.getId(), dataPointType);
        }
    }

    private final ImmutableSet<Region> available;
    private final int id;
    private final LocationType locType;

    private final int menuItemId;

    DataPointType(final int id, final int menuItemId, final Set<Region> available,
            final LocationType locType) {
        this.id = id;
        this.menuItemId = menuItemId;
        // Copied into an immutable set, so later changes to the passed region set do not alter
        // what this constant reports.
        this.available = ImmutableSet.copyOf(available);
        this.locType = locType;
    }

    public static DataPointType toDataPointType(final int type) {
        // Returns null for an id with no constant, such as 2 or 3.
        return map.get(type);
    }

    @Override
    public ImmutableSet<Region> getAvailableRegions() {
        return ImmutableSet.copyOf(available);
    }

    public int getId() {
        return id;
    }

    public LocationType getLocType() {
        return locType;
    }

    @Override
    public int getMenuItemId() {
        return menuItemId;
    }
}
