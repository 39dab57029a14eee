/*
 * Base class for the widget providers; it sends widget lifecycle events to a service as intent
 * actions. On deletion, each widget's stored location is read, its prefs are cleared, and a delete
 * intent carrying that location is sent. Enabling starts the service, refreshGadget asks the
 * service to refresh, and getTapIntent builds the intent that opens the app.
 */
package com.weather.Weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.weather.Weather.R;
import com.weather.Weather.activity.WeatherController;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations;

public abstract class WeatherGadgetProvider extends AppWidgetProvider {

    private static final String TAG = "WeatherGadgetProvider";
    /**
     * Static, so all subclasses share one value; this class never writes it.
     */
    protected static boolean bDaytime = false;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The location key and type are read before deleteGadgetPref, because clearing first would
        // give a null key and type getMember(0).
        for (int widgetId:appWidgetIds) {
            Intent intent = new Intent();
            intent.setAction("com.weather.WIDGET_DELETE");
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("loc", WeatherGadgetConfigurePreferences.getGadgetLocKey(context, widgetId));
            intent.putExtra("type", WeatherGadgetConfigurePreferences.getGadgetLocType(context, widgetId));
            WeatherGadgetConfigurePreferences.deleteGadgetPref(context, widgetId);
            context.startService(intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.weather.WIDGET_START");
        context.startService(intent);
    }

    /**
     * Ignores prefs, widgetId and gotLoc; the service refresh handles the widgets itself.
     */
    public static void refreshGadget(Context context, WeatherGadgetConfigurePreferences prefs, int widgetId, boolean gotLoc) {
        WeatherGadgetService.refresh(context);
    }

    /**
     * Builds the intent that opens the app for the widget's location.
     *
     * @param context - the context
     * @param appWidgetId - the id supplied by the widgeting service
     * @param whereFrom - location used when the widget has no saved location
     * @return the pending intent to start the controller activity
     */
    public static PendingIntent getTapIntent(Context context, int appWidgetId, TwcLocations.TwcLocation whereFrom) {
        String route = "com.weather.OPEN_FROM_WIDGET";
        Intent intent = new Intent();
        intent.setComponent(WeatherController.getControllerComponentName());
        intent.setAction(route);
        String locName = WeatherGadgetConfigurePreferences.getGadgetLocKey(context, appWidgetId);
        LocationType locType = WeatherGadgetConfigurePreferences.getGadgetLocType(context, appWidgetId);
        // The widget's saved key wins; whereFrom is used only when none is stored and it is not
        // null, and then it also supplies the type.
        if ((locName == null) && (whereFrom != null)) {
            locName = whereFrom.getKey();
            locType = whereFrom.getType();
        }
        intent.putExtra("loc", locName);
        intent.putExtra("type", locType);
        intent.putExtra("entry", "Widget");
        intent.putExtra("start", R.id.RightNowChicklet);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as the request code gives each widget its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces that PendingIntent's extras with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
