package com.weather.Weather.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.weather.Weather.pollen.PollenService;
import com.weather.dal.DALBroadcastReceiver;

/**
 * Receives broadcasts and forwards the relevant ones to the {@link WeatherGadgetService}
 */
public class WeatherServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Routes by action string. Any action not listed here is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        // The intent must carry an action, since equals is called on it directly.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			// Boot completion goes only to PollenService, not to the gadget service.
			PollenService.doAction(context, action);
        } else if (action.equals("com.weather.WIDGET_DELETE") || action.equals("com.weather.WIDGET_REFRESH") || action.equals("com.weather.WIDGET_START") || action.equals("com.weather.WEATHER_SERVICE_UPDATE_ALARM")) {
        	WeatherGadgetService.doAction(context, action);
        } else if (action.equals("com.weather.WEATHER_SERVICE_LOCATION_UPDATE")) {
        	Bundle extras = intent.getExtras();
        	// The location is forwarded only when the extra is present.
        	if (extras.containsKey("location")) {
        		WeatherGadgetService.sendLocationUpdate(context, (Location) extras.get("location"));
        	}
        } else if (action.equals("com.weather.WEATHER_SERVICE_LOCATION_STATUS")) {
        	Bundle extras = intent.getExtras();
        	if (extras.containsKey("providerEnabled")) {
        		// Only an enabled provider wakes the service. A disabled report is dropped.
        		if (extras.getBoolean("providerEnabled")) {
        			WeatherGadgetService.doAction(context, action);
        		}
        	}
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        	NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra("networkInfo");
        	if (ni != null && ni.isConnected()) {
        	}
        } else if (action.equals(DALBroadcastReceiver.LOCATION_DATA_UPDATE_ACTION)) {
        	// A place's data was refreshed: its key and type go on to the service, which redraws
        	// that place's widgets.
        	context.startService(new Intent(action).putExtras(intent));
        } else if (action.equals(DALBroadcastReceiver.LOCATION_LIST_CHANGE_EVENT_ACTION)) {
        	//if Home has changed, start the service with that action
        	if (intent.getBooleanExtra(DALBroadcastReceiver.HOME_LOCATION_CHANGE, false)) {
        		// List updates reach the service only when they are flagged as a home location
        		// change.
        		WeatherGadgetService.doAction(context, action);
        	}
        }
    }
}
