package com.weather.Weather.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards the action of each received broadcast to the {@link WeatherGadgetService}
 */
public class WeatherServiceScreenActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Forwards every received action unfiltered. Which actions arrive depends on how this
    	// receiver is registered.
    	WeatherGadgetService.doAction(context, intent.getAction());
    }
}
