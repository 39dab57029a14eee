/*
 * Resolves a location key, a latitude/longitude pair or a device position into a location through
 * mDal, then either opens another screen through ControllerImpl or redraws the map. Redrawing
 * issues a current-conditions request and a weather-alerts request that share one fresh token.
 * Each receiver drops replies that carry an older token, and the view gets the combined data once
 * both halves have arrived. A series-list request is issued when the controller is built, and its
 * result goes to the view separately. Failures redraw the view with the location alone.
 */
package com.weather.Weather.ViewController;

import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.View.AjaxMapsView;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.map.NewSeriesListConnection;
import com.weather.Weather.map.SeriesList;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class AjaxMapsController  extends ViewController implements LocationReceiver {

    /**
     * Tags passed with each lookup. onCompletion compares the tag's string form with these to
     * choose the follow-up, which works because each tag is a String.
     */
    private static final Object LOCATION_SELECTED_TAG = "LOCATION_SELECTED";
    private static final Object GOTO_FORECAST_TAG = "GOTO_FORECAST";
    private static final Object GOTO_SEVERE_TAG = "GOTO_SEVERE";
    private static final Object GOTO_ONMAP_TAG = "GOTO_ONMAP";

    /**
     * Null means no alerts reply has arrived for the current token. Otherwise it is true when at
     * least one alert came back.
     */
    private Boolean isSevere = null;
    /**
     * Null until the conditions reply for the current token arrives.
     */
    private CurrentConditionsData mCC;
    /**
     * Compared by reference in the receivers, so creating a new Object makes every earlier request
     * pair stale.
     */
    private Object mRequestToken;

    /**
     * Clears both halves before issuing requests, so replies for the new location cannot combine
     * with data left over from the previous one. The view first gets the location alone; the
     * receivers add conditions and severity later.
     */
    private void updateMapWithNewLocation(TwcLocations.TwcLocation loc) {
        Log.d("WEBMAP", "java updateMapWithNewLocation:"+loc);
        mCC = null;
        isSevere = null;
        mRequestToken = new Object();
        CurrentConditionsConnection.request(loc, currentConditionsReceiver, mRequestToken, false);
        WeatherAlertsConnection.request(loc, weatherAlertsReceiver, mRequestToken, false);
        ((AjaxMapsView)mView).setData(loc);
    }

    /**
     * The series list is requested once for each controller instance, independent of any location.
     */
    public AjaxMapsController() {
        NewSeriesListConnection.request(seriesListReceiver);
    }

    /**
     * The severe flag only picks the tag. onCompletion then opens the severe screen or the
     * right-now screen and makes the location current.
     */
    public void gotoPage(String locKey, LocationType locType, boolean severe) {
        mDal.fetchLocationByKeyAndType(locKey, locType, severe ? GOTO_SEVERE_TAG : GOTO_FORECAST_TAG, this);
    }
    /**
     * The result redraws the map without changing the data layer's current location.
     */
    public void handleNewSelectedLocation(String locKey, LocationType locType) {
        mDal.fetchLocationByKeyAndType(locKey, locType, LOCATION_SELECTED_TAG, this);
   }
    public void handleNewSelectedLocation(double lat, double lng) {
        mDal.fetchLocationByLatLong(lat, lng, LOCATION_SELECTED_TAG, this);
   }
    /**
     * The result becomes the current location in mDal and redraws the map.
     */
    public void handleNewCurrentLocation(Location loc) {
        mDal.fetchLocationByLatLong(loc.getLatitude(), loc.getLongitude(), GOTO_ONMAP_TAG, this);
    }

    @Override
    public void onCompletion(TwcLocations locations, Object o) {
        // Only the first result is used, and an empty result array leaves everything unchanged.
        String tag = o.toString();
        TwcLocations.TwcLocation[] locs = locations.getResults();
        if (locs.length > 0) {
            TwcLocations.TwcLocation loc = locs[0];
            ControllerImpl fbc = ControllerImpl.getInstance();
            setLocation(loc);
            // The two navigation tags and GOTO_ONMAP set the current location in mDal;
            // LOCATION_SELECTED does not.
            if (tag.equals(GOTO_FORECAST_TAG)) {
                mDal.setCurrentLocation(loc);
                fbc.gotoChicklet(R.id.RightNowChicklet, loc);
            } else if (tag.equals(GOTO_SEVERE_TAG)) {
                mDal.setCurrentLocation(loc);
                fbc.gotoChicklet(R.id.SevereChickletButton, loc);
            } else if (tag.equals(GOTO_ONMAP_TAG)) {
                mDal.setCurrentLocation(loc);
                updateMapWithNewLocation(loc);
            } else if (tag.equals(LOCATION_SELECTED_TAG)) {
                updateMapWithNewLocation(loc);
            }
        }
    }

    @Override
    public void onError(String msg, ErrorId errorId, Object o) {
        // The view falls back to showing mLocation without weather data.
        Log.e("ViewController", msg);
        ((AjaxMapsView)mView).setData(mLocation);
    }


    @Override
    public void onUpdate() {
        Log.d("WEBMAP", "java AjaxMapsController.onUpdate");
        ControllerImpl fbc = ControllerImpl.getInstance();
        TwcLocations.TwcLocation loc = fbc.getCurrentLoc();

        updateMapWithNewLocation(loc);
    }

    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> () {
        @Override
        public void onCompletion(CurrentConditionsData cc, Object o) {
            // Reference check against the newest token. For example, if location A is selected and
            // then B, A's replies carry A's token and are ignored.
            if (o != mRequestToken) {
                return;
            }
            mCC = cc;
            // Whichever of the two replies arrives second pushes the combined data to the view.
            if(isSevere != null) {
                ((AjaxMapsView)mView).setData(mLocation, mCC, isSevere);
            }
        }

        @Override
        public void onError(String s, Object o) {
            Log.e("ViewController", s);
            ((AjaxMapsView)mView).setData(mLocation);
        }
    };
    private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver =new Receiver<List<WeatherAlertsData>> () {
        @Override
        public void onCompletion(List<WeatherAlertsData> sev, Object o) {
            if (o != mRequestToken) {
                return;
            }
            // A null or empty list gives false, and a list with one alert gives true. A non-null
            // value is what lets the conditions receiver proceed.
            isSevere = !(sev == null || sev.isEmpty());
            // Alerts arriving second trigger the combined update here.
            if(mCC != null) {
                ((AjaxMapsView)mView).setData(mLocation, mCC, isSevere);
            }
        }

        @Override
        public void onError(String s, Object o) {
            Log.e("ViewController", s);
            ((AjaxMapsView)mView).setData(mLocation);
        }
    };

    private final Receiver<SeriesList> seriesListReceiver = new Receiver<SeriesList> () {
        @Override
        public void onCompletion(SeriesList slist, Object o) {
            // A null series list is ignored and the view keeps whatever it had.
            if(slist != null) {
                ((AjaxMapsView)mView).setSeriesListData(slist);
            }
        }

        @Override
        public void onError(String s, Object o) {
            // The token is read as a Boolean. True only logs a warning, while false also shows the
            // data_error string as a long toast.
            boolean isBack = (Boolean) o;
            if (isBack) {
                Log.w("ViewController", "seriesListReceiver:" + s);
            }
            else {
                String errorText = mView.getContext().getResources().getString(R.string.data_error);
                Toast.makeText(mView.getContext(), errorText, Toast.LENGTH_LONG).show();
                Log.e("ViewController", "seriesListReceiver:" + s);
            }
        }
    };

}
