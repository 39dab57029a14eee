/*
 * Converts between latitude/longitude, global pixel coordinates, tile indices and quadkey strings
 * on a Mercator map of 256-pixel tiles whose side doubles with each detail level. The steps chain:
 * lat/long to pixel, pixel to tile, tile to quadkey, and PixelXYToLatLong inverts the first step.
 * Latitudes are clipped to about ±85.05 degrees, where the projection forms a square map, and
 * longitudes to ±180.
 */
package com.weather.Weather.maps;

public class VirtualEarthTileSystem {
	
	private double EarthRadius = 6378137d;
	private double MinLatitude = -85.05112878d;
	private double MaxLatitude = 85.05112878d;
	private double MinLongitude = -180d;
	private double MaxLongitude = 180d;
	
	private static double Clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}
	
	public static long MapSize(int levelOfDetail) {
		// Map width in pixels, 256·2^level, for example 2048 at level 3; the shift runs in int,
		// and the <<32 >>>32 keeps the low 32 bits unsigned, so level 23 gives 2^31 rather than a
		// negative value.
		return (long) (256 << levelOfDetail) << 32 >>> 32;
	}
	
	public double GroundResolution(double latitude, int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		
		// Metres per pixel: the Earth's circumference, scaled by cos(latitude) and divided by the
		// map width; on the equator at level 1 that is 40,075,017 / 512 ≈ 78,272 m.
		return Math.PI * 2 * Math.cos( latitude * Math.PI / 180 ) * EarthRadius / MapSize(levelOfDetail);
	}
	
	public VirtualEarthPoint LatLongToPixelXY(double latitude, double longitude, int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);
		
		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// Mercator y runs from 0 at the north edge to 1 at the south edge; latitude 0 gives log(1)
		// = 0, so y = 0.5.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		
		long mapSize = MapSize(levelOfDetail);
		
		// Adding 0.5 before the int cast rounds to the nearest pixel, and the clip keeps the
		// result in 0..mapSize-1; longitude 0 at level 1 gives 0.5·512+0.5 = 256.5, which is pixel
		// 256.
		double adjX = x * mapSize + 0.5;
		adjX = Clip(adjX, 0, mapSize - 1);
		double adjY = y * mapSize + 0.5;
		adjY = Clip(adjY, 0, mapSize - 1);
		
		return new VirtualEarthPoint((int)adjX, (int)adjY);
	}
	
	public VirtualEarthPoint LatLongToTileXY(double latitude, double longitude, int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);
		
		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		
		long mapSize = MapSize(levelOfDetail);
		double adjX = x * mapSize + 0.5;
		adjX = Clip(adjX, 0, mapSize - 1);
		double adjY = y * mapSize + 0.5;
		adjY = Clip(adjY, 0, mapSize - 1);
		
		int PixelX = (int)adjX;
		int PixelY = (int)adjY;
		
		// Integer division by the 256-pixel tile size, so pixel 256 at level 1 falls in tile 1.
		PixelX = PixelX / 256;
		PixelY = PixelY / 256;
		
		return new VirtualEarthPoint(PixelX, PixelY);
	}
	
	public double MapScale(double latitude, int levelOfDetail, int screenDpi) {
		// Dividing metres per inch of screen (resolution × dpi) by 0.0254 m per inch gives the N
		// of a 1:N scale.
		return GroundResolution(latitude, levelOfDetail) * screenDpi / 0.0254d;
	}
	
	public VirtualEarthPoint PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail) {
		// Inverse Mercator: with t = 4π(0.5 − pixelY/mapSize), the latitude is
		// asin((e^t−1)/(e^t+1)); a pixelY at half the map height gives t = 0 and latitude 0.
		double latitude = 180 / Math.PI * Math.asin(
				(Math.exp(Math.PI * (4 * (0.5 - pixelY / (256 * Math.pow(2, levelOfDetail))))) - 1)
				/ (1 + Math.exp(Math.PI * (4 * (0.5 - pixelY / (256 * Math.pow(2, levelOfDetail)))))));
		
		// Linear in x: pixel 0 maps to −180 and the full map width maps to +180.
		double longitude = 360d * pixelX / (256 * Math.pow(2, levelOfDetail)) - 180;
		
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);
		
		return new VirtualEarthPoint(latitude, longitude);
	}
	
	public VirtualEarthPoint PixelXYToTileXY(int pixelX, int pixelY) {
		int tileX = pixelX / 256;
		int tileY = pixelY / 256;
		
		return new VirtualEarthPoint(tileX, tileY);
	}
	
	public String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		StringBuilder quadKey = new StringBuilder();
		// One digit per level, most significant bit first: an X bit adds 1 and a Y bit adds 2, so
		// tile (3,1) at level 2 gives "13", and level 0 gives an empty string.
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
	
	public VirtualEarthTileSystem() {
		
	}
	
}
