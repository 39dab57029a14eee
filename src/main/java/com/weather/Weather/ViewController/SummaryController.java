/*
 * Shows ControllerImpl's saved location list with its home location, then requests current
 * conditions for each listed location. Each request passes the location itself as the token, so
 * the shared receiver can tell which row a reply belongs to. updateLoc refreshes a single row the
 * same way.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.View.SummaryView;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.net.Receiver;

import java.util.List;

public class SummaryController extends ViewController {

    @Override
    public void onUpdate() {
        try {
            ControllerImpl fbc = ControllerImpl.getInstance();
            // With an empty list, the view gets an empty list and no requests are made.
            List<TwcLocations.TwcLocation> ll = fbc.getLocationList();
            ((SummaryView)mView).setData(ll, fbc.getHomeLocation());
            for(TwcLocations.TwcLocation loc : ll) {
                // The location doubles as the token.
                CurrentConditionsConnection.request(loc, currentConditionsReceiver, loc, false);
            }
        } catch(Exception e) { e.printStackTrace(); }

    }

    public void updateLoc(TwcLocations.TwcLocation loc ) {
        CurrentConditionsConnection.request(loc, currentConditionsReceiver, loc, false);
    }
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData> ()  {
        @Override
        public void onCompletion(CurrentConditionsData ccData, Object token) {
            // Recovers the location from the token given with the request.
            TwcLocations.TwcLocation loc = (TwcLocations.TwcLocation) token;
            ((SummaryView)mView).setCurrentConditionsData(loc, ccData);
        }

        @Override
        public void onError(String msg, Object token) {
            // The error toast does not say which location failed.
            errorToast(msg);
        }
    };
}
