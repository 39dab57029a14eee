/*
 * Mutable holder for either a latitude/longitude pair or an integer X/Y pair; the tile-system
 * conversions use it for pixel and tile results.
 */
package com.weather.Weather.maps;

public class VirtualEarthPoint {
	
	private double		mDblLatitude;
	private double		mDblLongitude;
	private int			mIntX;
	private int			mIntY;
	
	/**
	 * X and Y stay zero as well.
	 */
	public VirtualEarthPoint() {
		mDblLatitude = 0;
		mDblLongitude = 0;
	}
	
	public VirtualEarthPoint(double Lat, double Long) {
		mDblLatitude = Lat;
		mDblLongitude = Long;
	}
	
	/**
	 * Latitude and longitude stay zero; X and Y hold pixel or tile indices, depending on the
	 * conversion that made the point.
	 */
	public VirtualEarthPoint(int X, int Y) {
		mIntX = X;
		mIntY = Y;
	}
	
	public double getLatitude() {
		return mDblLatitude;
	}
	
	public double getLongitude() {
		return mDblLongitude;
	}
	
	public int getX() {
		return mIntX;
	}
	
	public int getY() {
		return mIntY;
	}
	
	public void setLatitude(double newLat) {
		mDblLatitude = newLat;
	}
	
	public void setLongitude(double newLong) {
		mDblLongitude = newLong;
	}
	
	public void setX(int newX) {
		mIntX = newX;
	}
	
	public void setY(int newY) {
		mIntY = newY;
	}
	
}
