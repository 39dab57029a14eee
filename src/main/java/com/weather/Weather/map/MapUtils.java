/*
 * Degree bounds of a latitude/longitude box around the contiguous United States; the private
 * constructor keeps the class from being instantiated.
 */
package com.weather.Weather.map;

public class MapUtils {

    private MapUtils() {
    }

    public static final double CONUS_TOP = 49.00249;
    public static final double CONUS_LEFT = -124.733056;
    public static final double CONUS_RIGHT = -66.949778;
    public static final double CONUS_BOT = 24.446667;

}
