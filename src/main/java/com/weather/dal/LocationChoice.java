package com.weather.dal;

import android.os.Handler;

/**
 * One strategy for resolving a location. fetch hands its result to the given LocationReceiver.
 */
public interface LocationChoice {
	//executes the location fetch and hands the result to the LocationReceiver
	public void fetch(Object location, LocationReceiver receiver,TwcAccessLayer dal, Handler handler);
	
	//returns a value that represents the name
	public String getName();
}
