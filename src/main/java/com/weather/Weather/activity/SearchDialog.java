/*
 * Lets the user pick a weather location in a dimmed, dialog-style window, makes it the current
 * location of a shared data-access channel, then closes. A choice can arrive three ways:
 * LocationSearchView reports a searched location through OnNewLocation, the view's device-location
 * handler looks up coordinates with fetchLocationByLatLong, and a speech recognition result is fed
 * back into the view's search. The channel in the static mDAL is created by the first onCreate and
 * reused by later instances and by the static receiver classes, which have no activity instance.
 * The LocationListener methods handle a single pending coordinate lookup whose result goes to
 * SearchLocationResultsReceiver.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.View.LocationSearchView;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.MyLocation;
import com.weather.Weather.util.StringLocation;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;

import java.util.ArrayList;

public class SearchDialog extends Activity implements LocationListener, LocationSearchView.NewLocationReciever {
    public static final String SEARCH_QUERY_RESULT_FROM_DIALOG = "SEARCH_DIALOG";
    private static final String TAG = "SearchDialog";
    /**
     * Static so the nested static receivers can reach it; assigned once in onCreate and kept for
     * later instances.
     */
    private static TwcAccessLayer mDAL;
    /**
     * Tags passed as the info argument of a lookup; SearchLocationResultsReceiver compares against
     * them to decide whether to apply the result.
     */
    private static final Object LBS_RESULT = "LBS_RESULT";
    private static final Object INITIAL_LOAD = "INITIAL_LOAD";
    private LocationManager mLocMgr = null;
    private boolean mLocRequested = false;
    private LocationSearchView mLocationSearchView;

    private SearchLocationResultsReceiver mLocationReceiver;

    /**
     * Called by LocationSearchView with the chosen location and the query text that found it;
     * stores both on the channel and closes the dialog.
     */
    @Override
    public void OnNewLocation(final TwcLocations.TwcLocation loc, String query) {
        mDAL.setCurrentLocation(loc, query);
        finish();
    }

    /**
     * Expects info to be a StringLocation and at least one result: saves the first result, gives
     * it the item's display name and, if the item is a home location, also makes it the home
     * location. A null from saveLocation ends the process after logging.
     */
    public static class UpgradeLocationReceiver implements LocationReceiver {
        @Override
        public void onCompletion(TwcLocations results, Object info) {
            StringLocation item = (StringLocation) info;
            TwcLocations.TwcLocation[] locs = results.getResults();
            TwcLocations.TwcLocation savedLocation = mDAL.saveLocation(locs[0]);
            if (savedLocation == null) {
                Log.e(TAG, "onCompletion:no location");
                return;
            }
            savedLocation = mDAL.setDisplayStringForLocation(savedLocation, item.getDisplayName());

            if (item.isHome()) {
                mDAL.setHomeLocation(savedLocation);
            }
        }

        @Override
        public void onError(String message, ErrorId errorId, Object info) {
            Log.i(TAG, String.format("LOCATION error: %s, %s, %s", message, errorId, info));
        }
    }

    private static class SearchLocationResultsReceiver implements LocationReceiver {
        @Override
        public void onCompletion(TwcLocations results, Object info) {
            // info must be non-null; it is compared by its string form, so only lookups tagged
            // INITIAL_LOAD or LBS_RESULT are acted on.
            String which = info.toString();

            final TwcLocations.TwcLocation[] locs = results.getResults();
            if (which.equals(INITIAL_LOAD) || which.equals(LBS_RESULT)) {
                // Only a single, unambiguous result becomes the current location; with zero or
                // several matches, such as two towns of the same name, nothing changes.
                if (locs.length == 1) {
                    if (results.getResults()[0] == null) {
                        Log.w(TAG, "Result is null.");
                        return;
                    }
                    mDAL.setCurrentLocation(results.getResults()[0]);
                }
            }
        }

        @Override
        public void onError(String message, ErrorId errorId, Object info) {
            Log.w(TAG, String.format("LOCATION error: %s, %s, %s", message, errorId, info));
        }
    }

    /**
     * Only the speech request code is handled; the recognizer's first candidate becomes the search
     * text, and an empty candidate list shows a toast instead.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // speech recognition result
            case Constants.ACTIVITY_SPEECH: {
                if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();

                    ArrayList<String> results = extras.getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
                    if (!results.isEmpty()) {
                        String speechResults = results.get(0);
                        Toast.makeText(this, getResources().getString(R.string.speech_result) + "..." + speechResults, Toast.LENGTH_SHORT).show();
                        mLocationSearchView.searchFor(speechResults);

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.speech_no_results) + "...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Both orientations reapply the same search hint to the location field after a configuration
     * change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            EditText edit = (EditText) findViewById(R.id.location);
            edit.setHint(R.string.search_default_text);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            EditText edit = (EditText) findViewById(R.id.location);
            edit.setHint(R.string.search_default_text);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the access layer with the configured key on every create, ahead of the
        // newChannel call below.
        TwcAccessLayer.initialize(getApplicationContext(), DynamicConfig.getDynamicConfig(this).getDS2Key());
        setContentView(R.layout.search_dialog);

        // Touching anywhere dismisses the dialog.
        getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                finish();
                return true;
            }
        });

        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dims whatever lies behind the dialog window with a dim amount of 0.8.
        window.getAttributes().dimAmount = 0.8f;

        if (mDAL == null) {
            mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
        }
        mLocationSearchView = (LocationSearchView) findViewById(R.id.forecast_titleframe);
        mLocationSearchView.setDAL(mDAL);
        mLocationSearchView.setNewLocationReceiver(this);

        // Device-location path: the fix's coordinates are looked up, the first match becomes
        // current and the dialog closes. The Location itself is passed as info so onError can log
        // the coordinates.
        mLocationSearchView.setLocationHandler(new MyLocation.LocationHandler() {

            @Override
            public void onLocationChanged(Location loc) {
                Double lat_d = loc.getLatitude();
                Double lon_d = loc.getLongitude();

                mDAL.fetchLocationByLatLong(lat_d, lon_d, loc, new LocationReceiver() {

                    @Override
                    public void onCompletion(TwcLocations results, Object info) {

                        final TwcLocations.TwcLocation[] locs = results != null ? results.getResults() : null;
                        // A null or empty result goes to onError with INTERNAL_DAL_ERROR instead
                        // of changing the current location.
                        if (locs == null || locs.length == 0) {
                            this.onError("Returned bad data", ErrorId.INTERNAL_DAL_ERROR, info);
                            return;
                        }
                        mDAL.setCurrentLocation(locs[0]);
                        // Qualified because inside the anonymous receiver this refers to the
                        // receiver, not the activity.
                        SearchDialog.this.finish();
                    }

                    @Override
                    public void onError(String message, ErrorId errorId, Object info) {
                        Location loc = (Location) info;
                        String locString = "lat:" + loc.getLatitude() + ", lon:" + loc.getLongitude();
                        Log.e("DAL", "getMyLocation error for  " + locString + ": " + errorId + ": " + message);
                    }
                });
            }

        });
        mLocationReceiver = new SearchLocationResultsReceiver();

        final EditText editText = (EditText) findViewById(R.id.location);

        editText.setFocusable(true);
        editText.requestFocus();

        // Focuses the location field and asks for the soft keyboard so typing can start at once;
        // the request is marked implicit, so the system may choose not to show it.
        InputMethodManager keyboard = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        editText.requestFocus();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Acts only while a request is pending: stops further updates, then looks up the
        // coordinates tagged LBS_RESULT. The state is cleared in every case, so later updates are
        // ignored.
        if (mLocMgr != null && mLocRequested) {
            mLocMgr.removeUpdates(this);
            Double lat_d = newLocation.getLatitude();
            Double lon_d = newLocation.getLongitude();
            mDAL.fetchLocationByLatLong(lat_d, lon_d, LBS_RESULT, mLocationReceiver);
        }
        mLocMgr = null;
        mLocRequested = false;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Drops the pending request and tells the user the location can't be determined.
        mLocMgr.removeUpdates(this);
        mLocRequested = false;
        mLocMgr = null;
        Toast.makeText(this, getResources().getString(R.string.unable_to_determine_location), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
