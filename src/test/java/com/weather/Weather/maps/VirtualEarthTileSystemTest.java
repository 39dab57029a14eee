/*
 * Checks the tile math that maps latitude and longitude to pixels, tiles and quad keys, including
 * clipping at the map's edges.
 */
package com.weather.Weather.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VirtualEarthTileSystemTest {

    private final VirtualEarthTileSystem tiles = new VirtualEarthTileSystem();

    @Test
    public void placeMapsToItsTileAndQuadKey() {
        // Atlanta (33.75, -84.39) at level 9: a 131072 px world, pixel (34811, 52469).
        VirtualEarthPoint tile = tiles.LatLongToTileXY(33.75, -84.39, 9);
        // At level 9 the world is 256 * 512 = 131072 px, so 34811 / 256 gives tile x 135 and 52469
        // / 256 gives tile y 204.
        assertEquals(135, tile.getX());
        assertEquals(204, tile.getY());
        assertEquals("032002311", tiles.TileXYToQuadKey(135, 204, 9));
        // Each quad key digit is the x bit plus twice the y bit, from high level to low: x 011 and
        // y 101 give 2, 1, 3.
        assertEquals("213", tiles.TileXYToQuadKey(3, 5, 3));
    }

    @Test
    public void latitudesBeyondTheSquareMapAreClippedToItsEdge() {
        assertEquals(0, tiles.LatLongToPixelXY(89.9, -180, 2).getY());
        // Level 2 is 1024 px wide, so longitude 180 lands on 1024 and is clipped to the last
        // pixel, 1023.
        assertEquals(1023, tiles.LatLongToPixelXY(-89.9, 180, 2).getX());
    }
}
