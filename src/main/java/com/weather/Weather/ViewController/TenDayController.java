/*
 * On each update, requests current conditions, the daily forecast and sunrise/sunset data for
 * mLocation. Each receiver passes its result to TenDayView with mLocation as it is when the reply
 * arrives. There is no token or join between the three, so each part of the view updates on its
 * own in arrival order, and each failure goes to errorToast.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.TenDayView;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class TenDayController extends ViewController {

    @Override
    public void onUpdate() {
        // An exception from one request call is printed and skips the requests after it. For
        // example, a throw from the conditions request means no forecast or sunrise data is
        // requested.
        try {
            CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, null, false);
            DailyForecastConnection.request(mLocation, dailyForecastReceiver, null, false);
            SunriseSunsetConnection.request(mLocation, sunriseSunsetReceiver, null, false);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Conditions go to the view as soon as they arrive.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData ccData, Object o) {
            ((TenDayView)mView).setCurrentConditionsData(mLocation, ccData);
        }

        @Override
        public void onError(String s, Object token) {
            errorToast(s);
        }
    };

    /**
     * The whole DailyForecast object is handed over unchanged.
     */
    private final Receiver<DailyForecast> dailyForecastReceiver = new Receiver<DailyForecast> ()  {
        @Override
        public void onCompletion(DailyForecast dailyForecast, Object o) {
            ((TenDayView)mView).setDailyForecastData(mLocation, dailyForecast);
        }
        @Override
        public void onError(String s, Object token) {
            errorToast(s);
        }
    };

    /**
     * The sunrise/sunset list is forwarded unchanged with the location.
     */
    private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver =new Receiver<List<SunriseSunsetData>> ()  {
        @Override
        public void onCompletion(List<SunriseSunsetData> sunriseData, Object o) {
            ((TenDayView)mView).setSunriseSunsetData(mLocation, sunriseData);
        }
        @Override
        public void onError(String s, Object token) {
            errorToast(s);
        }
    };

}
