/*
 * Lets ContentHolder forward current-view, ad, orientation, location and update calls to whichever
 * child it shows.
 */
package com.weather.Weather.Chicklets;

import com.weather.Weather.View.ControlledView;
import com.weather.dal.TwcLocations.TwcLocation;

public interface HeldView {
	ControlledView getCurrentView();

	boolean makeBottomAdCall();

	void reOrient();

	void setLocation(TwcLocation loc);

	void update();
}
