/*
 * Builds the RemoteViews for the 4x1 widget: location, alert marker, current temperature and icon,
 * and a two-day forecast strip. A flagged special message replaces the weather content. One unit
 * preference per widget id feeds both the current temperature and the forecast high/low ranges.
 * Current conditions and daily forecast are filled separately, so either one can be shown without
 * the other.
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
 * The 4x1 weather widget showing current conditions and a two day forecast.
 */
public class WeatherGadgetProvider4x1 extends WeatherGadgetProvider {
    private static final String TAG = WeatherGadgetProvider4x1.class.getSimpleName();

    /**
     * Inflates a new RemoteViews each call; the order of the sets does not matter, because each
     * one writes a different view id.
     */
    public static RemoteViews getView(WidgetDataHolder data, int layout, Context context, int widgetId, TwcLocation item){
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // special message to display on widget
        if (data.showMessage) {
        	views.setViewVisibility(R.id.gadget_message, View.VISIBLE);
            views.setTextViewText(R.id.gadget_message, data.message);
        } else {
            views.setViewVisibility(R.id.gadget_message, View.GONE);
            if (data.Location != null) {
            	views.setTextViewText(R.id.gadget_location, data.Location);
            }
            if (data.hasAlert) {
            	views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
            } else {
            	// INVISIBLE holds the marker's space so the forecast strip does not shift.
            	views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
            }
            
            // Read outside the current-conditions check because the forecast ranges below need the
            // unit too.
            UnitType ut = WeatherGadgetConfigurePreferences.getGadgetUnits(context, widgetId);
            if (data.cc != null) {
            	// convert temperature to users preferred unit type
                views.setTextViewText(R.id.gadget_temp, DataConverter.convertedTemperatureString(data.cc.getTemp().intValue(), ut));
                
                // set app icons via their icon codes
        		views.setImageViewResource(R.id.gadget_icon, DataConverter.getWeatherIcon(data.icon));
            }
            
            // The forecast is filled independently of current conditions, so a missing daily
            // forecast leaves only the forecast slots at their defaults.
            if (data.dailyF != null) {
            	// Index 0 goes to the first slot and index 1 to the second, matching the today and
            	// tomorrow ranges and day names below.
            	views.setImageViewResource(R.id.ForecastIcon1, data.dailyF.getIcon(0));
            	views.setImageViewResource(R.id.ForecastIcon2, data.dailyF.getIcon(1));
            	
            	views.setTextViewText(R.id.forecastHiLo1, data.dailyF.getTemperatureRangeForToday(ut));
            	views.setTextViewText(R.id.forecastHiLo2, data.dailyF.getTemperatureRangeForTomorrow(ut));
            	
            	// The short day labels come from the forecast itself, so they stay aligned with
            	// the icons and ranges in the same slots.
            	String dayone = data.dailyF.getShortDayForToday();
            	String daytwo = data.dailyF.getShortDayForTomorrow();

            	views.setTextViewText(R.id.forecastDay1, dayone);
            	views.setTextViewText(R.id.forecastDay2, daytwo);
            }
        }
        views.setOnClickPendingIntent(R.id.weather_gadget, getTapIntent(context, widgetId, item));
		return views;
    }
}
