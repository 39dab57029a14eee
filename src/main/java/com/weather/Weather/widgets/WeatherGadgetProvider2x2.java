/*
 * Builds the RemoteViews for the 2x2 widget: location name, severe-alert marker, current
 * temperature, condition icon and text, feels-like temperature and wind. A flagged special message
 * replaces all of these. The unit preference is read per widget id and applied to every
 * temperature and to the wind. The tap intent from the base provider is attached whether or not a
 * message is shown.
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
 * The 2x2 weather widget showing location, current conditions, feels like and wind.
 */
public class WeatherGadgetProvider2x2 extends WeatherGadgetProvider {
    private static final String TAG = WeatherGadgetProvider2x2.class.getSimpleName();

    /**
     * Each call inflates a new RemoteViews from the given layout, so fields that are skipped here
     * show the layout's defaults.
     */
    public static RemoteViews getView(WidgetDataHolder data, int layout, Context context, int widgetId, TwcLocation item){
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // special message to display on widget
        if (data.showMessage) {
        	views.setViewVisibility(R.id.gadget_message, View.VISIBLE);
            views.setTextViewText(R.id.gadget_message, data.message);
        } else {
            views.setViewVisibility(R.id.gadget_message, View.GONE);
            // The location label is only overwritten when a name is present, so a null name leaves
            // the layout's default text.
            if (data.Location != null) {
            	views.setTextViewText(R.id.gadget_location, data.Location);
            }
            if (data.hasAlert) {
            	views.setViewVisibility(R.id.gadget_severe_alert, View.VISIBLE);
            } else {
            	// INVISIBLE keeps the marker's space, so the other views keep their positions.
            	views.setViewVisibility(R.id.gadget_severe_alert, View.INVISIBLE);
            }
            
            // Every condition field below depends on current conditions, so they are all left at
            // their defaults together when it is null.
            if (data.cc != null) {
            	// convert temperature to users preferred unit type
                UnitType ut = WeatherGadgetConfigurePreferences.getGadgetUnits(context, widgetId);
                views.setTextViewText(R.id.gadget_temp, DataConverter.convertedTemperatureString(data.cc.getTemp().intValue(), ut));
                
                // set app icons via their icon codes
        		views.setImageViewResource(R.id.gadget_icon, DataConverter.getWeatherIcon(data.icon));
                views.setTextViewText(R.id.gadget_condition, data.text);
                // Feels-like uses the same unit as the main temperature, so the two numbers always
                // match in scale.
                views.setTextViewText(R.id.feels_like, DataConverter.convertedTemperatureString(data.cc.getFeelsLike().intValue(), ut));
                // The empty-string prefix turns whatever convertedWindString returns into text;
                // direction, speed and unit go in together.
                views.setTextViewText(R.id.wind, "" + DataConverter.convertedWindString(data.cc.getwDirText(), data.cc.getwSpeed().intValue(), ut));
            }
        }
        // Attached in both branches, so the whole widget stays tappable even while a message is
        // showing.
        views.setOnClickPendingIntent(R.id.weather_gadget, getTapIntent(context, widgetId, item));
		return views;
    }
}
