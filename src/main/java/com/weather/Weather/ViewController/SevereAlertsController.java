/*
 * On each update, requests current conditions, the daily forecast and weather alerts for
 * mLocation, and each receiver hands its result to SevereAlertsView as it arrives. Only the alerts
 * setter also receives mLocation, read at reply time; the other two pass the data alone. The
 * requests use no token, so replies are applied in arrival order. Each failure goes to errorToast.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.SevereAlertsView;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class SevereAlertsController extends ViewController {

    @Override
    public void onUpdate() {
        // If a request call throws, the exception is printed and the requests after it are not
        // made. For example, a failing conditions request leaves forecast and alerts unrequested.
        try {
            CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, null, false);
            DailyForecastConnection.request(mLocation, dailyForecastReceiver, null, false);
            WeatherAlertsConnection.request(mLocation, weatherAlertsReceiver, null, false);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * The view gets the conditions without a location.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData ccData, Object token) {
            ((SevereAlertsView)mView).setCurrentConditionsData(ccData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * The view gets the forecast without a location.
     */
    private final Receiver<DailyForecast> dailyForecastReceiver = new Receiver<DailyForecast> ()  {
        @Override
        public void onCompletion(DailyForecast dailyForecast, Object o) {
            ((SevereAlertsView)mView).setDailyForecastData(dailyForecast);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * Alerts are passed with the location current at reply time.
     */
    private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver = new Receiver<List<WeatherAlertsData>> ()  {
        @Override
        public void onCompletion(List<WeatherAlertsData> sev, Object o) {
            ((SevereAlertsView)mView).setWeatherAlertsData(mLocation, sev);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };
    
}
