/*
 * Identifies a map tile by column x, row y and zoom on a square Mercator grid of 2^zoom tiles per
 * side. x grows eastward from -180 degrees, and y grows southward from the top edge. Keys come
 * from projecting a longitude/latitude, from tile coordinates, or from parsing a "(x, y):zoom"
 * string. equals and hashCode compare only that string, so two keys with the same numbers but
 * differently spaced text are not equal.
 */
package com.weather.Weather.map;

import android.util.Log;

import com.google.common.base.Splitter;

import java.util.Iterator;
import java.util.regex.Pattern;

public class QuadKey {

    /**
     * Used by createFromLatLng when no zoom is given.
     */
    private static final int DEFAULT_ZOOM = 9;

    private static final double earthRadius = 6378137.0;

    /**
     * Half the equator length in metres. Adding or subtracting it shifts projected values so that
     * 0 is the grid's west or north edge.
     */
    private static final double earthHalfCirc = Math.PI * earthRadius;

    private static final double earthCircum = 2.0 * earthHalfCirc;

    /**
     * Split characters for parsing: parentheses, comma, colon and space.
     */
    private static final Pattern pattern = Pattern.compile("[\\(\\),: ]");

    private final String str;

    private final int zoom;

    private final int x;

    private final int y;

    /**
     * Example at zoom 2: lng -90 gives xr/zsize = 0.25 * 4 = 1, so x = 1; lat 0 gives yr/zsize =
     * 2, so y = 2.
     */
    private QuadKey(double lng, double lat, int zoom) {
        this.zoom = zoom;
        x = longitudeToXAtZoom(lng, zoom);

        y = latitudeToYAtZoom(lat, zoom);

        str = String.format("(%d, %d):%d", x, y, zoom);
        Log.d("WEBMAP", "quadKey:" + str);
    }

    private QuadKey(int x, int y, int zoom) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;

        str = String.format("(%d, %d):%d", x, y, zoom);
        Log.d("WEBMAP", "quadKey:" + str);
    }

    /**
     * Takes the first three tokens, so "(3, 5):7" gives 3, 5, 7. Fewer tokens throw
     * NoSuchElementException, and a non-integer token throws NumberFormatException. Extra tokens
     * are ignored. str keeps the input text unchanged.
     */
    private QuadKey(String str) {
        Iterator<String> iter = Splitter.on(pattern).omitEmptyStrings().split(str).iterator();

        this.x = Integer.parseInt(iter.next());
        this.y = Integer.parseInt(iter.next());
        this.zoom = Integer.parseInt(iter.next());
				
		/* Sets the string if everything went ok. */
        this.str = str;
    }

    public static QuadKey createFromLatLng(double lng, double lat) {
        return new QuadKey(lng, lat, DEFAULT_ZOOM);
    }

    public static QuadKey createFromLatLngZoom(double lng, double lat, int zoom) {
        return new QuadKey(lng, lat, zoom);
    }

    public static QuadKey createFromString(String str) {
        return new QuadKey(str);
    }

    public static QuadKey createFromTileCoords(int x, int y, int zoom) {
        return new QuadKey(x, y, zoom);
    }

    /**
     * Maps longitude linearly to a column: floor((lng + 180) / 360 * 2^zoom). Nothing clamps the
     * result, so lng 180 yields 2^zoom, one past the last column.
     */
    private int longitudeToXAtZoom(double lng, int zoom) {
        double xr = (earthHalfCirc + (earthRadius * Math.toRadians(lng)));

        double zsize = earthCircum / (1 << zoom);

        return (int) (Math.floor(xr / zsize));
    }

    /**
     * Mercator row: log((1+sin)/(1-sin))/2 is the projected northing in radians, subtracted from
     * the top edge. At latitude 0 the row is 2^(zoom-1), the middle of the grid.
     */
    private int latitudeToYAtZoom(double lat, int zoom) {
        double zsize = earthCircum / (1 << zoom);
        double y = Math.sin(Math.toRadians(lat));
        double yr = earthHalfCirc - (earthRadius * Math.log((1 + y) / (1 - y)) / 2);

        return (int) (Math.floor(yr / zsize));
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both objects are QuadKeys of the same class with identical str text.
        boolean status = true;
        if (this != obj) {
            if (obj == null) {
                status = false;
            } else if (getClass() != obj.getClass()) {
                status = false;
            } else {
                final QuadKey other = (QuadKey) obj;
                if (this.str == null) {
                    if (other.str != null) {
                        status = false;
                    }
                } else if (!str.equals(other.str)) {
                    status = false;
                }
            }
        }
        return status;
    }

    public String getStr() {
        return str;
    }

    /**
     * Returns the integer column widened to double.
     */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares str alone.
        return str.hashCode();
    }

    @Override
    public String toString() {
        return str;
    }

}
