/*
 * Lists the location kinds with their integer codes. Each constant registers itself in a static
 * map from its constructor, so getMember can turn a code back into a constant, such as 9 into
 * eLocationAirport. Unknown codes such as 2 throw IllegalArgumentException.
 */
package com.weather.dal;

import java.util.HashMap;

public enum LocationType {
    eLocationEmpty                     (  0 ),
    eLocationCity                      (  1 ),
    eLocationPostalCode                (  4 ),
    eLocationGolfCourse                (  5 ),
    eLocationAirport                   (  9 ),
    eLocationSkiResort                 ( 11 ),
    eLocationRecreationLocation        ( 13 ),
    eLocationIntersection              ( 16 ),
    eLocationSchool                    ( 17 ),
    eLocationShoppingCenter            ( 18 ),
    eLocationOutdoorLocation           ( 19 ),
    eLocationEventVenue                ( 20 ),
    eLocationLakeOrRiver               ( 21 );

    private final int value;
    
    /**
     * Created inside add() because enum constants are built before other static fields initialize;
     * the field has no initializer, so the entries are kept.
     */
    private static HashMap<Integer,LocationType> map;

    private void add() {  
        if (map == null) {
            map = new HashMap<Integer,LocationType>();
        }
        map.put(this.value,this);
    }
    
    LocationType(int val) {  
        this.value = val;
        add();
    }

    public static LocationType getMember(int i) {
        if (map.get(i) == null) {
            throw new IllegalArgumentException("LocationType not valid for:" + i);
        }
        return map.get(i);
    }
    
    public int getValue() {
        return value;
    }
    
}
