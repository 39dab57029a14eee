package com.weather.Weather.Chicklets;

import com.weather.Weather.View.ControlledView;
import com.weather.dal.LocationType;

/**
 * Contract for a container that holds chicklet views and rebuilds, reflips or updates them on
 * outside changes.
 */
public interface ChickletViewHolder {
	
	public ControlledView getCurrentView();
	
	/**
	 * Tells the View holder to rebuild itself because something
	 * has changed on the outside
	 */
	public void rebuild();
	
	/**
	 * Rebuilds the current view 
	 */
	public void rebuildCurrentView();
	
	/**
	 * Reflips the views in the holder because something
	 * externally has changed 
	 */
	public void reflip();
	
	/**
	 * updates the current view
	 */
	public void updateCurrentView();
	
	/**
	 * updates the views with a new location
	 */
	public void updateLocation(String shortname, LocationType type);
}
