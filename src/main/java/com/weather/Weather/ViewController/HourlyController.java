/*
 * On each update, requests hourly forecast, current conditions and sunrise/sunset data for
 * mLocation. It also requests HiRadNow data when mDal reports that the location's country and
 * state support it. The requests use no token, and each receiver passes its result straight to
 * HourlyView together with mLocation as it is when the reply arrives, so replies apply in whatever
 * order they come. Each failure goes to errorToast.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.HourlyView;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.HiRadNowConnection;
import com.weather.dal.data.HiRadNowData;
import com.weather.dal.data.HourlyForecastConnection;
import com.weather.dal.data.HourlyForecastData;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class HourlyController extends ViewController {

    public HourlyController() {
    }

    @Override
    public void onUpdate() {
        // An exception while issuing a request is printed, and the requests after it in this block
        // are not made. For example, a throw from the hourly request means no conditions or
        // sunrise data is requested.
        try {
            HourlyForecastConnection.request(mLocation, hourlyForecastReceiver, null, false);
            // Only fetch HRN data if applicable for this area.
            if (mDal.isHiRadCapableForCountry(mLocation.getCountryCode(), mLocation.getState())) {
                HiRadNowConnection.request(mLocation, hiRadNowReceiver, null, false);
            }
            CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, null, false);
            SunriseSunsetConnection.request(mLocation, sunriseSunsetReceiver, null, false);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * mLocation is read when the reply arrives, not when the request was made.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData ccData, Object token) {
            ((HourlyView)mView).setCurrentConditionsData(mLocation, ccData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * Only called when the capability check above let the request go out.
     */
    private final Receiver<HiRadNowData> hiRadNowReceiver = new Receiver<HiRadNowData> ()  {
        @Override
        public void onCompletion(HiRadNowData hrnData, Object token) {
            ((HourlyView)mView).setHiRadNowData(mLocation, hrnData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * The hourly list is handed over as received.
     */
    private final Receiver<List<HourlyForecastData>> hourlyForecastReceiver = new Receiver<List<HourlyForecastData>> ()  {
        @Override
        public void onCompletion(List<HourlyForecastData> hrd, Object token) {
            ((HourlyView)mView).setHourlyForecastData(mLocation, hrd);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

    /**
     * Sunrise and sunset data arrive as a list and go to the view unchanged.
     */
    private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver = new Receiver<List<SunriseSunsetData>> ()  {
        @Override
        public void onCompletion(List<SunriseSunsetData> sunriseData, Object token) {
            ((HourlyView)mView).setSunriseSunsetData(mLocation, sunriseData);
        }
        @Override
        public void onError(String msg, Object token) {
            errorToast(msg);
        }
    };

}
