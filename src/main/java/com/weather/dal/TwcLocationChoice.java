/*
 * A search result wrapping one location. fetch answers without a network call by posting that
 * location to the channel's handler as a LOCATION_COMPLETION message.
 */
package com.weather.dal;

import android.os.Handler;

public class TwcLocationChoice implements LocationChoice
{
	private final TwcLocations.TwcLocation location;
	private final Object      userData;

	public TwcLocationChoice(TwcLocations.TwcLocation _location, Object _userData)
	{
		location = _location;
		userData = _userData;
	}

	public void fetch(Object userData, LocationReceiver locationReceiver, TwcAccessLayer dal, Handler handler)
	{
		// The receiver gets the userData stored at construction.
		handler.sendMessage(handler.obtainMessage(TwcAccessLayer.LOCATION_COMPLETION,
			new LocationReceiver.LocationReceiverData(locationReceiver,
				new TwcLocations(location), this.userData)));

	}

	public String getName()
	{
		return location.getNickname();
	}
}
