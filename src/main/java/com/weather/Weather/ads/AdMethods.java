/*
 * Supplies AdProperties; the macro expander casts its Context to this type.
 */
package com.weather.Weather.ads;

import com.weather.Weather.activity.AdProperties;

public interface AdMethods {
	public AdProperties getAdProperties(boolean logSession);

}
