/*
 * A tab activity that configures one home-screen widget: it hosts
 * WeatherGadgetConfigurePreferences as its only tab and takes a location from a search view.
 * OnNewLocation hands the chosen key and type to that child. OK saves the location to the data
 * layer, has the child write its final prefs, and returns RESULT_OK. Cancel, the back key and a
 * declined EULA clear the widget's prefs instead. The child must register through setChild before
 * a location arrives or OK is pressed. Agreeing to the EULA also moves the legacy saved-location
 * list into the data layer.
 */
package com.weather.Weather.widgets;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.View.LocationSearchView;
import com.weather.Weather.activity.twcEULAActivity;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.LocationUtil;
import com.weather.Weather.util.StringLocation;
import com.weather.Weather.util.StringPlaces;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;

import java.util.ArrayList;
import java.util.List;

public final class WeatherGadgetConfigure extends TabActivity implements LocationSearchView.NewLocationReciever {
    private static final String TAG = "WeatherGadgetConfigure";
    /**
     * Static, so every instance of this activity shares one channel, created on the first onCreate
     * and reused after that.
     */
    private static TwcAccessLayer mDAL;
    /**
     * Set only by OnNewLocation; while it is null, OK has to fall back on a device location
     * provider.
     */
    private TwcLocations.TwcLocation mCurrentLocation;
    private TabHost mTabHost;
    private TabHost.TabSpec mTab;
    private int mGadgetId;
    private Button mOk;
    private Button mCancel;
    private RelativeLayout mFooter;
    private LocationSearchView mLocationSearchView;
    /**
     * Counts OK taps made with no location and no provider: the first tap only prompts, and the
     * next one cancels.
     */
    private int mClickOkCount = 0;
    private UpgradeLocationReceiver mUpgradeLocationReceiver;
    /**
     * The embedded preferences activity, registered through setChild from that activity's own
     * onCreate or onSearchRequested.
     */
    private WeatherGadgetConfigurePreferences mChild;
    /**
     * Lazy cache for isLPAvailable; null means the provider has not been checked yet.
     */
    private Boolean mIsLPAvailable = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The recognizer lists its matches best first, so only the first one is searched for.
            case Constants.ACTIVITY_SPEECH: // speech recognition result
                if ((data != null) && (data.getExtras() != null)) {
                    Bundle b = data.getExtras();
                    ArrayList<String> matches = b.getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
                    if (!matches.isEmpty()) {
                        String location = matches.get(0);
                        Toast.makeText(this, getResources().getString(R.string.speech_result)+"..." + location, Toast.LENGTH_SHORT).show();
                        mLocationSearchView.searchFor(location);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.speech_no_results)+"...", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case Constants.ACTIVITY_EULA:
                // Declining the EULA ends configuration the same way Cancel does: it returns the
                // widget id as cancelled and clears that widget's prefs.
                if (resultCode == RESULT_CANCELED) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mGadgetId);
                    setResult(RESULT_CANCELED, resultIntent);
                    WeatherGadgetConfigurePreferences.deleteGadgetPref(this, mGadgetId);
                    finish();
                } else {
                    // Consent is recorded before the migration, which relies on the data layer
                    // channel that onCreate has already set up.
                    DynamicConfig.setHasAgreed(this);
                    loadOldDataOnUpgrade();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when at least one activity resolves the action with MATCH_DEFAULT_ONLY, and
     * false when the list is empty.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        Intent intent = new Intent(action);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The EULA is started for its result, but onCreate still runs to the end, so the views and
        // the DAL exist when onActivityResult comes back.
        if (!DynamicConfig.hasAgreedToEula(this)) {
            startActivityForResult(new Intent(this, twcEULAActivity.class), Constants.ACTIVITY_EULA);
        }
        // The access layer has to be initialized before newChannel is called; the channel is
        // created only once because mDAL is static.
        TwcAccessLayer.initialize(getApplicationContext(), DynamicConfig.getDynamicConfig(this).getDS2Key());
        if (mDAL == null) {
            mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.FixedLocationWidget);
        }
        setContentView(R.layout.configure_frame);

        mTabHost = getTabHost();

        mTab = mTabHost.newTabSpec("tag1");

        mFooter =  (RelativeLayout) findViewById(R.id.footer);

        Bundle extras = getIntent().getExtras();
        // Without extras, mGadgetId keeps its default of 0.
        if (extras != null) {
            mGadgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The child receives the same widget id and the configure action; its onCreate builds its
        // preferences only when that action is present.
        Intent intent = new Intent(this, WeatherGadgetConfigurePreferences.class);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mGadgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mTab.setContent(intent);
        mTab.setIndicator("yadda");
        mTabHost.addTab(mTab);
        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: with no location and no provider, the first tap compares 0 < 1, shows
                // the prompt and returns; the second tap compares 1 < 1, which fails, so the
                // configuration is cancelled.
                if ((mCurrentLocation == null) && !isLPAvailable()) {
                    if (mClickOkCount++ < 1) {
                        String toastText = getApplicationContext().getResources().getString(R.string.gadget_prompt_search);
                        Toast toast = Toast.makeText(getApplicationContext(),
                                              toastText, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else {
                        // exited without choosing a location. we treat this like cancel.
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mGadgetId);
                        setResult(RESULT_CANCELED, resultValue);
                        WeatherGadgetConfigurePreferences.deleteGadgetPref(WeatherGadgetConfigure.this, mGadgetId);
                        finish();
                        return;
                    }
                }
                // A location is saved only if one was picked; the nickname already stored in the
                // widget's prefs becomes that location's display string.
                if (mCurrentLocation != null) {
                    TwcLocations.TwcLocation loc = mDAL.saveLocation(mCurrentLocation);
                    String name = WeatherGadgetConfigurePreferences.getGadgetDisp(getApplicationContext(), mGadgetId);
                    if (name != null) {
                        mDAL.setDisplayStringForLocation(loc, name);
                    }
                }
                // The child writes loc, type and done=true and then refreshes the widgets, so this
                // must run before finish.
                mChild.done();
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mGadgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }

        });

        mCancel = (Button) findViewById(R.id.cancel);
        // Cancel clears every pref of this widget so a half-configured widget does not keep
        // settings.
        mCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mGadgetId);
                setResult(RESULT_CANCELED, resultValue);
                WeatherGadgetConfigurePreferences.deleteGadgetPref(WeatherGadgetConfigure.this, mGadgetId);
                finish();
            }

        });

        mLocationSearchView = (LocationSearchView) findViewById(R.id.forecast_titleframe2);
        mLocationSearchView.setDAL(mDAL);

        // With a provider available, the search box hint suggests follow-me, since OK can then
        // finish without a searched location.
        if (isLPAvailable()) {
            mLocationSearchView.setDefaultText(R.string.gadget_search_follow_me);
        } else {
            mLocationSearchView.setDefaultText(R.string.search_default_text);
        }
        mLocationSearchView.setNewLocationReceiver(this);
        // The search view's my-location control is hidden on this screen.
        View loc = mLocationSearchView.findViewById(R.id.my_location);
        if (loc != null) {
            loc.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the widget's prefs but still passes the key to super, which performs the
        // usual back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WeatherGadgetConfigurePreferences.deleteGadgetPref(this, mGadgetId);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void OnNewLocation(TwcLocations.TwcLocation loc, String filterString) {
        mCurrentLocation = loc;
        mChild.setLocation(mCurrentLocation.getKey(), mCurrentLocation.getType());
    }

    public TwcLocations.TwcLocation getCurrentLoc() {
        return mCurrentLocation;
    }


    public void setChild(WeatherGadgetConfigurePreferences weatherGadgetConfigurePreferences) {
        mChild = weatherGadgetConfigurePreferences;
    }



    /**
     * Reads the legacy "twcMyLocations" list and issues one asynchronous fetch for each entry.
     * Each ID is split on ":", so "abc:1" gives key "abc" and type getMember(1), and an ID with no
     * colon gets eLocationEmpty. The StringLocation goes along as the cookie so the receiver can
     * restore its name and home flag.
     */
    private void loadOldDataOnUpgrade() {

        SharedPreferences prefs = getSharedPreferences("twcprefs", Context.MODE_PRIVATE);
        StringPlaces twcLocations = new StringPlaces(prefs.getString("twcMyLocations", ""), true);

        int numLocations = twcLocations.size();
        if (numLocations > 0) {
            mUpgradeLocationReceiver = new UpgradeLocationReceiver();
            Toast.makeText(this, getResources().getString(R.string.migrating_location_list), Toast.LENGTH_LONG).show();
            for (int i = 0; i < numLocations; ++i) {
                StringLocation location = twcLocations.getLocation(i);
                String locID = location.getLocationID();
                String[] parts = locID.split(":");
                String key = parts[0];
                LocationType type;
                if (parts.length > 1) {
                    type = LocationType.getMember(Integer.parseInt(parts[1]));
                } else {
                    type = LocationType.eLocationEmpty;
                }
                mDAL.fetchLocationByKeyAndType(key, type, twcLocations.getLocation(i), mUpgradeLocationReceiver);
            }
            // The legacy list is cleared once all fetches are issued, not when they finish; a
            // place whose fetch fails is put back, and the app's next start looks it up again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("twcMyLocations", "");
            editor.commit();
        }

    }

    /**
     * Handles the results of the migration fetches. It saves the first result, applies the legacy
     * display name, marks the home place, and makes the location current when this screen has no
     * chosen location.
     */
    private class UpgradeLocationReceiver implements LocationReceiver {

        @Override
        public void onCompletion(TwcLocations arg, Object cookie) {
            StringLocation stringLocation = (StringLocation) cookie;
            TwcLocations.TwcLocation[]  results = arg.getResults();


            TwcLocations.TwcLocation loc = mDAL.saveLocation(results[0]);
            if (loc != null) {

                loc = mDAL.setDisplayStringForLocation(loc, stringLocation.getDisplayName());
                if (stringLocation.isHome()) {
                    mDAL.setHomeLocation(loc);
                }
                if (mCurrentLocation == null) {
                    mDAL.setCurrentLocation(loc);
                }
            }
        }

        @Override
        public void onError(String reason, ErrorId errorId, Object cookie) {
            // A failed fetch puts its entry back into the legacy list through StringPlaces.keep,
            // so a later migration can try it again.
            Log.i(TAG, String.format("LOCATION error: %s, %s, %s", reason, errorId, cookie));
            StringPlaces.keep(getSharedPreferences("twcprefs", Context.MODE_PRIVATE), (StringLocation) cookie);
        }
    };

    /**
     * Checks once for a best location provider and caches the answer in mIsLPAvailable.
     */
    public boolean isLPAvailable() {
        if (mIsLPAvailable == null) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = LocationUtil.getBestProvider(lm);
            mIsLPAvailable = new Boolean(provider != null);
            Log.i(TAG, "isLPAvailable?: "+mIsLPAvailable + "; provider="+provider);
        }
        return mIsLPAvailable;
    }

}
