/*
 * Resolves locations through mDal with a tag that selects the follow-up. The follow-up is opening
 * the forecast or severe screen, saving the location and showing it on the map, or passing only
 * its time zone to the view. Redrawing goes through update(0), and onUpdate clears the cached data
 * and, when a location is set, requests current conditions and weather alerts under a fresh token.
 * Receivers ignore replies with older tokens and push data to MapsView only when both non-null
 * halves are present. Failures show the location alone.
 */
package com.weather.Weather.ViewController;

import android.location.Location;
import android.util.Log;

import com.weather.Weather.R;
import com.weather.Weather.View.MapsView;
import com.weather.Weather.activity.ControllerImpl;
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

public class MapsController extends ViewController implements LocationReceiver {
    private static final Object LOCATION_SELECTED_TAG = "LOCATION_SELECTED";
    private static final Object GOTO_FORECAST_TAG = "GOTO_FORECAST";
    private static final Object GOTO_SEVERE_TAG = "GOTO_SEVERE";
    private static final Object GOTO_ONMAP_TAG = "GOTO_ONMAP";

    /**
     * Null means not yet received for the current token, or received as null; onUpdate clears it.
     */
    CurrentConditionsData mCC;
    /**
     * Kept as the raw list, so an empty list counts as received but a null one does not.
     */
    List<WeatherAlertsData> mSev;
    /**
     * New object per onUpdate; replies are matched by reference.
     */
    private Object mRequestToken;

    /**
     * Device position; the result is saved, made current and drawn.
     */
    public void gotoLoc(Location loc) {
        mDal.fetchLocationByLatLong(loc.getLatitude(), loc.getLongitude(), GOTO_ONMAP_TAG, this);
    }

    /**
     * The result only sets the view's time zone; the map is not refreshed.
     */
    public void getSelectedLocation(String name, LocationType type) {
        mDal.fetchLocationByKeyAndType(name, type, LOCATION_SELECTED_TAG, this);
    }

    /**
     * The severe flag picks which screen opens once the lookup completes.
     */
    public void showForecast(String name, LocationType type, boolean severe) {
        mDal.fetchLocationByKeyAndType(name, type, severe ? GOTO_SEVERE_TAG : GOTO_FORECAST_TAG, this);
    }

    /**
     * Sets the location first so the update that follows works with it.
     */
    public void updateMap(TwcLocations.TwcLocation loc)
    {
        setLocation(loc);
        update(0);
    }


    @Override
    public void onCompletion(TwcLocations locations, Object o) {
        // The checks are separate ifs, but the tags are distinct strings, so at most one branch
        // runs for a reply.
        String tag = o.toString();
        TwcLocations.TwcLocation[] locs = locations.getResults();
        if (locs.length > 0) {
            if (tag.equals(GOTO_FORECAST_TAG)) {
                ControllerImpl.getInstance().gotoChicklet(R.id.RightNowChicklet, locs[0]);
            }
            if (tag.equals(GOTO_SEVERE_TAG)) {
                ControllerImpl.getInstance().gotoChicklet(R.id.SevereChickletButton, locs[0]);

            }
        }
        if (tag.equals(GOTO_ONMAP_TAG)) {
            // The location returned by saveLocation replaces the looked-up one and becomes the map
            // location and the current one.
            TwcLocations.TwcLocation tloc = mDal.saveLocation(locs[0]);
            mDal.setCurrentLocation(tloc);
            locs[0] = tloc;
            setLocation(locs[0]);
            // Refreshes the map for the saved location in the same way updateMap does.
            update(0);
        }
        if (tag.equals(LOCATION_SELECTED_TAG)) {
            ((MapsView)mView).setTimeZone(locs[0].getTimeZone());
        }
    }

    @Override
    public void onError(String msg, ErrorId errorId, Object o) {
        Log.e("ViewController", msg);
        ((MapsView)mView).setData(mLocation);
    }

    @Override
    public void onUpdate() {
        // Clearing happens before the null check, so with no location the old data is dropped and
        // nothing is requested.
        mCC = null;
        mSev = null;
        if (mLocation == null) return;

        // A fresh token makes any replies still pending from an earlier update stale.
        mRequestToken = new Object();
        CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, mRequestToken, false);
        WeatherAlertsConnection.request(mLocation, weatherAlertsReceiver, mRequestToken, false);
    }

    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData cc, Object o) {
            // Stale replies from an earlier onUpdate are dropped here.
            if (o != mRequestToken) {
                return;
            }
            mCC = cc;
            // A null conditions reply never triggers setData. An empty alerts list still does once
            // conditions are present, but a null alerts list does not.
            if(mSev != null && mCC != null) {
                ((MapsView)mView).setData(mLocation, mCC, mSev);
            }
        }

        @Override
        public void onError(String s, Object token) {
            Log.e("ViewController", s);
            ((MapsView)mView).setData(mLocation);
        }
    };

    private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver =new Receiver<List<WeatherAlertsData>> () {
        @Override
        public void onCompletion(List<WeatherAlertsData> sev, Object o) {
            // Same reference check as the conditions receiver.
            if (o != mRequestToken) {
                return;
            }
            mSev = sev;
            if(mSev != null && mCC != null) {
                ((MapsView)mView).setData(mLocation, mCC, mSev);
            }
        }

        @Override
        public void onError(String s, Object token) {
            Log.e("ViewController", s);
            ((MapsView)mView).setData(mLocation);
        }
    };
}
