/*
 * Builds the RemoteViews for the 1x1 widget from a WidgetDataHolder. When a special message is
 * flagged, only that message is shown. Otherwise the severe-alert marker, the current temperature
 * in the widget's own unit preference and the condition icon are filled. The tap intent from the
 * base provider is attached in every case.
 */
package com.weather.Weather.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DataConverter.UnitType;
import com.weather.Weather.widgets.WeatherGadgetService.WidgetDataHolder;
import com.weather.dal.TwcLocations.TwcLocation;

/**
 * The 1x1 weather widget showing the current temperature and condition icon.
 */
public class WeatherGadgetProvider1x1 extends WeatherGadgetProvider {
    private static final String TAG = WeatherGadgetProvider1x1.class.getSimpleName();

    /**
     * A fresh RemoteViews is inflated from the given layout on each call, so any view not set here
     * shows what the layout itself declares.
     */
    public static RemoteViews getView(WidgetDataHolder data, int layout, Context context, int widgetId, TwcLocation item){
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // special message to display on widget
        if (data.showMessage) {
        	views.setViewVisibility(R.id.gadget_message, View.VISIBLE);
            views.setTextViewText(R.id.gadget_message, data.message);
        } else {
            views.setViewVisibility(R.id.gadget_message, View.GONE);
            if (data.hasAlert) {
            	views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
            } else {
            	// INVISIBLE rather than GONE keeps the alert marker's space, so the rest of the
            	// layout does not shift when an alert comes or goes.
            	views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
            }
            
            // Temperature and icon are set only when current conditions exist, so a holder without
            // them leaves the layout defaults.
            if (data.cc != null) {
            	// convert temperature to users preferred unit type
                UnitType ut = WeatherGadgetConfigurePreferences.getGadgetUnits(context, widgetId);
                // The temperature is handed over as a whole number through intValue, and the unit
                // is chosen per widget id.
                views.setTextViewText(R.id.gadget_temp, DataConverter.convertedTemperatureString(data.cc.getTemp().intValue(), ut));
                
                // set app icons via their icon codes
        		views.setImageViewResource(R.id.gadget_icon, DataConverter.getWeatherIcon(data.icon));
            }
        }
        // This is set outside both branches, so the message-only view still responds to a tap.
        views.setOnClickPendingIntent(R.id.weather_gadget, getTapIntent(context, widgetId, item));
		return views;
    }
}
