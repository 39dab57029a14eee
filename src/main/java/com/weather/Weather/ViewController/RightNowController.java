/*
 * On each update, starts the RightNowView's timing for mLocation, then requests current
 * conditions, sunrise/sunset and weather alerts for it. The three requests carry no token and
 * complete independently. Each receiver forwards its result to the view with mLocation as it is at
 * reply time, so the view fills in piece by piece. Each error goes to errorToast.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.RightNowView;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class RightNowController extends ViewController {

    @Override
    public void onUpdate() {
        // Timing starts before any request is issued. An exception anywhere in the block is
        // printed, and the requests after it are skipped.
        try {
            ((RightNowView)mView).startTiming(mLocation);

            CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, null, false);
            SunriseSunsetConnection.request(mLocation, sunriseSunsetReceiver, null, false);
            WeatherAlertsConnection.request(mLocation, weatherAlertsReceiver, null, false);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Conditions are forwarded as soon as they arrive, without waiting for the other two replies.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver= new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData ccData, Object token) {
            ((RightNowView)mView).setCurrentConditionsData(mLocation, ccData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * The sunrise/sunset list goes to the view unchanged.
     */
    private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver = new Receiver<List<SunriseSunsetData>> ()  {
        @Override
        public void onCompletion(List<SunriseSunsetData> sunriseData, Object token) {
            ((RightNowView)mView).setSunriseSunsetData(mLocation, sunriseData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * The alerts list is forwarded as received, so the view gets a null or empty list as it is
     * rather than a severity flag.
     */
    private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver = new Receiver<List<WeatherAlertsData>> ()  {
        @Override
        public void onCompletion(List<WeatherAlertsData> sev, Object o) {
            ((RightNowView)mView).setWeatherAlertsData(mLocation, sev);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };
    
}
