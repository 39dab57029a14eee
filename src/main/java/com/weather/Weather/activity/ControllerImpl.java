/*
 * Acts as one process-wide controller that the main activity hands its lifecycle, menu, dialog,
 * key and activity-result callbacks to, and that links the data access layer to the screen's
 * views. Location changes go out through mDAL.setCurrentLocation and come back as broadcasts to
 * ControllerDalUpdateReceiver, which updates mCurrentLocation, the position dots, the search
 * title, the header and the chicklet nav bar. The header is refreshed by two parallel requests,
 * current conditions and sunrise/sunset, and processData draws it once both replies have arrived.
 * Ad loads, nav-bar auto-hiding and image menu actions are queued as messages on mHandler.
 * onCreate must run before the other instance methods, because it sets mainActivity, appContext
 * and mDAL, which nearly every other method dereferences.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.Census;
import com.google.common.base.Strings;
import com.weather.Weather.Chicklets.ChickletButton;
import com.weather.Weather.Chicklets.ChickletNavBar;
import com.weather.Weather.Chicklets.ChickletSubNavBar;
import com.weather.Weather.Chicklets.ContentHolder;
import com.weather.Weather.R;
import com.weather.Weather.View.ControlledView;
import com.weather.Weather.View.IWitnessView;
import com.weather.Weather.View.LocationSearchView;
import com.weather.Weather.View.LocationSearchView.NewLocationReciever;
import com.weather.Weather.View.MapsView;
import com.weather.Weather.View.NavigationView;
import com.weather.Weather.ads.AdView;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.data.Constants;
import com.weather.Weather.pollen.PollenService;
import com.weather.Weather.util.CacheUtils;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DebugConfig;
import com.weather.Weather.util.IWitnessUtil;
import com.weather.Weather.util.LocationUtil;
import com.weather.Weather.util.MyLocation;
import com.weather.Weather.util.MyLocation.LocationHandler;
import com.weather.Weather.util.StringLocation;
import com.weather.Weather.util.StringPlaces;
import com.weather.Weather.util.TwcPrefs;
import com.weather.Weather.util.TwcPrefs.Keys;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.Weather.widgets.WeatherGadgetService;
import com.weather.dal.DALBroadcastReceiver;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.Refresher;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.net.ConnectionManager;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.TwcConnectivityManager;
import com.weather.properties.TwcPropertiesResource;
import com.weather.requests.HeaderImageConnection;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * controller for interacting with all the views
 */
public final class ControllerImpl implements OnSharedPreferenceChangeListener {
    /**
     * Created eagerly when the class loads, through the private constructor, so every static
     * helper reaches the same object. Its fields outlive any one activity, and onCreate rebinds
     * mainActivity, the views and the DAL channel each time the activity is created.
     */
    private static final ControllerImpl INSTANCE = new ControllerImpl();
    /**
     * Tag string
     */
    private static final String TAG = "ControllerImpl";
    /**
     * View id bundle (for resuming)
     */
    private static final String RESUME_CHICKLET = "RESUME_CHICKLET";
    /**
     * Entry value for launches from the app icon
     */
    private static final String ENTRY_ICON = "App Icon";
    /**
     * Thread pool used to run long tasks
     */
    public static final Executor executor = Executors.newCachedThreadPool();
    /**
     * Data-layer channel opened in onCreate from TwcAccessLayer after initialization with the
     * dynamic config key. It stays null until then, so callers such as changeLoc or setLoc need
     * onCreate to have completed.
     */
    private TwcAccessLayer mDAL;
    /**
     * Set when the activity is finishing
     */
    private boolean bFinishing = false;
    /**
     * Constructed during class initialization, so it binds to the looper of the thread that first
     * loads ControllerImpl. Every message is handled there, which puts ad loads and nav-bar hiding
     * in order with the other UI work.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            final IWitnessView self = IWitnessView.getInstance();
            // msg.what comes from two sources: the Constants message codes posted in this class,
            // and raw context-menu item ids (200 or less) forwarded by onContextItemSelected. The
            // three image-menu ids go to the iWitness view only while one exists. Codes with no
            // case are dropped.
            switch (msg.what) {
                case Constants.MENU_SAVEIMAGE:
                    if (self != null) {
                        self.onImageSelected(Constants.MENU_SAVEIMAGE);
                    }
                    break;
                case Constants.MENU_SETWALLPAPER:
                    if (self != null) {
                        self.onImageSelected(Constants.MENU_SETWALLPAPER);
                    }
                    break;
                case Constants.MENU_SHAREIMAGE:
                    if (self != null) {
                        self.onImageSelected(Constants.MENU_SHAREIMAGE);
                    }
                    break;
                case Constants.MESSAGE_MAKE_BOTTOM_ADCALL:
                    // msg.obj is the feed name that postBottomAdCall attached, so the bottom ad
                    // loads with the same feed as the top ad from the same makeAdCall.
                    makeBottomAdCall((String) msg.obj);
                    return;
                case Constants.MESSAGE_MAKEADCALL:
                    makeAdCall();
                    return;
                case Constants.MESSAGE_HIDE_NAVBAR:
                    // Acts only when the bar is visible, so a hide timer that fires after the user
                    // has already closed the bar shows no toast.
                    if (mChickletNavBar != null) {
                        if (mChickletNavBar.getNavBarVisibility()) {
                            // Hide the nav bar if visible.
                            mChickletNavBar.setNavBarVisibility(mainActivity, false);
                            // The notice is centred on screen so the user sees why the navigation
                            // has gone.
                            String msg2 = mainActivity.getResources().getString(R.string.hiding_navigation_for_you);
                            Toast toast1 = Toast.makeText(mainActivity, msg2, Toast.LENGTH_SHORT);
                            toast1.setGravity(Gravity.CENTER, 0, 0);
                            toast1.show();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Stores the conditions and tries to draw the header. Errors are ignored, so cc stays null and
     * the header keeps its last content until the next updateHeader call.
     */
    private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {
        @Override
        public void onCompletion(final CurrentConditionsData data, final Object passThroughData) {
            cc = data;
            processData();
        }

        @Override
        public void onError(final String error, final Object passThroughData) {
        }
    };
    /**
     * Same pattern as the conditions receiver. Whichever of the two replies arrives second is the
     * one whose processData call draws the header.
     */
    private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver = new Receiver<List<SunriseSunsetData>>() {
        @Override
        public void onCompletion(final List<SunriseSunsetData> data, final Object passThroughData) {
            ss = data;
            processData();
        }

        @Override
        public void onError(final String error, final Object passThroughData) {
        }
    };
    /**
     * Both are set to null by updateHeader before new requests go out, so processData never mixes
     * a fresh reply with a stale one from a previous location.
     */
    private CurrentConditionsData cc;
    private List<SunriseSunsetData> ss;
    /**
     * Set by triggerStartup when a widget or notification opens the app while the iWitness view is
     * in zoom or detail mode. onResume then shows the nav instead of hiding it.
     */
    private boolean comingFromWidget = false;
    private TwcLocations.TwcLocation mCurrentLocation;
    private TwcLocations.TwcLocation mHomeLocation;
    /**
     * Index of mCurrentLocation in mLocationList. It is -1 when there is no current location, and
     * also when indexOf does not find it in the list.
     */
    private int mCurrentLocationPosition;
    private Activity mainActivity;
    private AdView mAdView;
    private ChickletNavBar mChickletNavBar;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so location and
     * network broadcasts reach the controller only while the activity is started.
     */
    private DALBroadcastReceiver mLocationChangeBroadcastReceiver;
    private Context appContext;
    private List<TwcLocations.TwcLocation> mLocationList;
    private NavigationView mNav;
    private LocationSearchView mLocationSearchView;
    private UpgradeLocationReceiver mUpgradeLocationReceiver;
    private SearchLocationResultsReceiver mLocationReceiver;
    private TextView mForecastTimeStampView;
    private ImageView mTwitterBird;
    private NewLocationReciever mNewLocationReceiver;
    /**
     * Static so the flag set from outside the activity survives until onResume reads and clears
     * it.
     */
    private static boolean isPollenFromReboot = false;
    /**
     * MyLocation provider
     */
    private String mStrLocProvider;
    /**
     * True from onCreate until the end of the first onResume, so that first resume does not ask
     * the DAL to rebroadcast locations that onCreate has just loaded.
     */
    private boolean bJustRegistered;
    /**
     * One-shot payload per dialog id: showDialogInCurrentContext stores it and onPrepareDialog
     * reads and then removes it.
     */
    private HashMap<Integer, Object> mDialogExtra = new HashMap<Integer, Object>();
    /**
     * Loaded from the remote property "tabs.on_tv.display" by configureOnTv and read again in
     * updateChicklets together with the locale language.
     */
    private boolean showOntv = false;
    /**
     * Current entry param, used to track WIDGET or NOTIFICATION use
     */
    private String mEntry = null;
    /**
     * Has the prev Pollen notification setting on the pref.  If it changes this will tell us.
     */
    private boolean mOldPollenPref = false;
    /**
     * Static and set from outside through setDisplayMetrics. It is null until that happens.
     */
    private static DisplayMetrics mDisplayMetrics;
    /**
     * Starts false, so the first showDots(true) call changes the nav dots' visibility.
     */
    private boolean mShowDots = false;
    /**
     * mShowArc, mHeaderOn and mShowHeader hold the header state last applied by showHeader, which
     * compares new requests against them to skip work that would change nothing.
     */
    private boolean mShowArc = true;
    private boolean mHeaderOn = true;
    private WeatherHeaderManager mWeatherHeaderManager;
    private boolean mShowHeader;
    /**
     * Decided once per process by the static block below.
     */
    private static boolean mMapsAvailable;
    private boolean bNewFeaturesAvailable = true;
    /**
     * Set for a speech-recognition result so the onResume that follows skips
     * sendLocationBroadcast. onResume clears it again, and so does the start of each
     * onActivityResult.
     */
    private boolean bDontBroadcastListChange;
    /**
     * Static, so it is computed only in the first onCreate of the process. Until then
     * getScreenSize returns -1.
     */
    private static int screenSize = -1;
    /**
     * Time the last toast was shown
     */
    private static long previousToastMS = 0l;
    static {
        // Throwable, not just Exception, is caught, so linkage Errors raised while the maps
        // classes load also mark maps as unavailable instead of failing class initialization.
        try {
            MapControllerWrapper.checkAvailable();
            mMapsAvailable = true;
        } catch (Throwable e) {
            Log.i("WeatherController", "No Maps!!");
            mMapsAvailable = false;
        }
    }

    /**
     * Base constructor
     */
    private ControllerImpl() {
        // Only the header manager is built here. Everything tied to an activity waits for
        // onCreate.
        Log.d("ControllerImpl", "ControllerImpl constructor");
        mWeatherHeaderManager = new WeatherHeaderManager();
    }

    /**
     * Shows or hides the On TV chicklet from remote properties. When it is enabled, the button
     * gets the configured URL and, if the named drawable exists, that icon above its text. The
     * else branch dereferences mainActivity, so it must run after onCreate.
     */
    private void configureOnTv() {
        showOntv = TwcPropertiesResource.getBoolean("tabs.on_tv.display");
        if (!showOntv) {
            if (mChickletNavBar != null && mainActivity != null) {
                mChickletNavBar.showHideChickletButton(R.id.OnTvChickletButton, false, mainActivity);
            }
        } else {
            final String onTvUrl = TwcPropertiesResource.getString("tabs.on_tv.url");
            final String onTvIcon = TwcPropertiesResource.getString("tabs.on_tv.icon");
            ChickletButton onTvButton = null;
            if (mChickletNavBar != null) {
                onTvButton = (ChickletButton) mChickletNavBar.findViewById(R.id.OnTvChickletButton);
            }
            if (onTvButton != null) {
                onTvButton.setRemoteViewURL(onTvUrl);
            }
            // Resolves the icon by resource name, for example "tv_icon" to the app's
            // R.drawable.tv_icon. getIdentifier returns 0 when no drawable has that name, which
            // leaves the button's current icon as it is.
            final int iconId = onTvIcon == null ? 0 : mainActivity.getResources().getIdentifier(onTvIcon, "drawable",
                    mainActivity.getPackageName());
            if (onTvIcon != null && iconId > 0 && onTvButton != null) {
                onTvButton.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
            }
        }
    }

    /**
     * Get applicaton Context
     *
     * @return context
     */
    public static Context getAppContext() {
        // Null until onCreate has stored the application context.
        return INSTANCE.appContext;
    }

    private ChickletNavBar getChickletNavBar() {
        return mChickletNavBar;
    }

    /**
     * The activity argument is not used; the singleton's bar is returned whichever activity asks.
     */
    public static ChickletNavBar getChickletNavBar(final Activity currentActivity) {
        return INSTANCE.getChickletNavBar();
    }

    /**
     * Returns the activity last passed to onCreate, or null before the first onCreate.
     */
    public static Context getCurrentContext() {
        if (INSTANCE == null) {
            return null;
        }
        return INSTANCE.mainActivity;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public static ControllerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the views up again in the current activity's content. onCreate calls it after
     * setContentView, and onResume calls it each time so the fields follow whatever layout is
     * attached now.
     */
    private void getLocalViews() {
        mForecastTimeStampView = (TextView) mainActivity.findViewById(R.id.forecast_timestamp);
        mAdView = (AdView) mainActivity.findViewById(R.id.adview);
        mNav = (NavigationView) mainActivity.findViewById(R.id.nav);
        mLocationSearchView = (LocationSearchView) mainActivity.findViewById(R.id.forecast_titleframe);
        // getInstance() is this same singleton, so this reads the same mainActivity as the lines
        // above.
        mChickletNavBar = ((ChickletNavBar) ControllerImpl.getInstance().mainActivity.findViewById(R.id.chickletNavBar));
    }

    /**
     * Two stages: MyLocation gets a device fix, then the DAL resolves the coordinates to locations
     * and the first result becomes the current location. The controller's own state changes only
     * when the DAL's current-location broadcast arrives.
     */
    private void getMyLocation() {
        getMyLocation(new LocationHandler() {
            @Override
            public void onLocationChanged(Location location) {
                final double dLat = location.getLatitude();
                final double dLong = location.getLongitude();
                // The Location is passed through as pass-through data, so onError can log the
                // coordinates that failed.
                mDAL.fetchLocationByLatLong(dLat, dLong, location, new LocationReceiver() {

                    public void onError(String errStr, ErrorId errId, Object passThroughData) {
                        final Location loc = (Location) passThroughData;
                        final String msg = "lat:" + loc.getLatitude() + ", lon:" + loc.getLongitude();
                        Log.e("DAL", "getMyLocation error for  " + msg + ": " + errId + ": " + errStr);
                    }

                    public void onCompletion(TwcLocations twcLocations, Object passThroughData) {
                        // A null result, a null array and an empty array are all sent to onError
                        // as bad data, so the current location is left unchanged.
                        if (twcLocations == null || twcLocations.getResults() == null || twcLocations.getResults().length == 0) {
                            onError("Returned bad data", ErrorId.INTERNAL_DAL_ERROR, passThroughData);
                            return;
                        }
                        mDAL.setCurrentLocation(twcLocations.getResults()[0]);
                    }

                });

            }
        });
    }

    /**
     * Builds a new MyLocation for each request. The given handler gets the fix instead of the
     * default DAL lookup.
     */
    private void getMyLocation(final LocationHandler locationHandler) {
        new MyLocation(locationHandler, mainActivity).calculate();
    }

    /**
     * One of the Configuration SCREENLAYOUT_SIZE_* values, or -1 before the first onCreate.
     */
    public static int getScreenSize() {
        return screenSize;
    }

    /**
     * Set new feature flag to default value
     */
    private void initNewFeaturesAvailable() {
        bNewFeaturesAvailable = true;

    }

    /**
     * Runs right after TwcPropertiesResource.asyncFetch in onCreate, so configureOnTv reads
     * whatever property values are available at that moment.
     */
    private void initializeFromProperties() {
        Log.d("DAL", "Props initializeFromProperties");
        configureOnTv();
        HeaderImageConnection.checkVersion(mainActivity);
    }

    public static void initiateGetMyLocation() {
        INSTANCE.getMyLocation();
    }

    /**
     * A null handler falls back to the default behaviour, which makes the resolved place the
     * current location.
     */
    public static void initiateGetMyLocation(final LocationHandler locationHandler) {
        if (locationHandler != null) {
            INSTANCE.getMyLocation(locationHandler);
        } else {
            INSTANCE.getMyLocation();
        }
    }

    /**
     * Context-menu ids above 200 go to the maps view. For example, 201 goes to MapsView and 200 is
     * sent to mHandler as a message code.
     */
    private static boolean isMapItem(final int id) {
        if (id > 200) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Test if pollen data is available/requested for the given location.
     *
     * @param loc
     * @return true if yes, false otherwise
     */
    public static boolean isPollenAvailable(final TwcLocations.TwcLocation loc) {
        if (loc != null) {
            final long nowSeconds = System.currentTimeMillis() / 1000;
            // only between February 1 and October 1, 2012 (epoch seconds)
            if (nowSeconds > 1328115600 && nowSeconds < 1349107200
                    && loc.getCountryCode().equals("US")) {

                if (!Strings.isNullOrEmpty(loc.getZip())
                        && Locale.getDefault().getLanguage().toLowerCase().startsWith("en")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Opens SearchDialog as its own activity. Label clicks, the search menu item and the search
     * key all lead here.
     */
    private void launchSearch() {
        Intent dialogIntent = new Intent(mainActivity, SearchDialog.class);
        mainActivity.startActivity(dialogIntent);
    }

    /**
     * Moves locations saved under the legacy "twcMyLocations" preference into the DAL. Each
     * entry's ID is "key" or "key:typeNumber", for example "12345:3" becomes key "12345" with
     * LocationType.getMember(3), and a bare "12345" uses eLocationEmpty. A type part that is not a
     * number throws NumberFormatException to the caller.
     */
    private void loadOldDataOnUpgrade() {
        final SharedPreferences prefs = mainActivity.getSharedPreferences("twcprefs", Context.MODE_PRIVATE);
        final StringPlaces place = new StringPlaces(prefs.getString("twcMyLocations", ""), true);
        if (place.size() > 0) {
            // we have an old API location conversion job to perform
            mUpgradeLocationReceiver = new UpgradeLocationReceiver();
            Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.migrating_location_list), Toast.LENGTH_LONG).show();
            StringLocation sl = null;
            for (int i = 0; i < place.size(); i++) {
                sl = place.getLocation(i);
                final String[] parts = sl.getLocationID().split(":");
                // fetch each old location from the new layer
                String locationID = parts[0];
                LocationType type = LocationType.eLocationEmpty;
                if (parts.length > 1) {
                    type = LocationType.getMember(Integer.parseInt(parts[1]));
                }
                mDAL.fetchLocationByKeyAndType(locationID, type, place.getLocation(i), mUpgradeLocationReceiver);
            }
            // The legacy list is emptied as soon as all fetches are queued, before any result
            // arrives; a place whose lookup fails is put back and looked up at the next start.
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("twcMyLocations", "");
            // commit writes the preference synchronously before the method returns.
            editor.commit();
        }
    }

    /**
     * Runs on mHandler's thread. It picks a random feed name, loads the top ad, and when the nav
     * bar reports that a bottom ad is wanted, schedules that load with the same name. Any
     * exception is swallowed and leaves the current ads in place. It locks the same monitor as
     * postAdCall and updateChicklets.
     */
    private void makeAdCall() {
        synchronized (this) {
            try {
                final String feedName = DynamicConfig.getRandomString();
                mAdView.load(mDAL, feedName);
                if (mChickletNavBar != null) {
                    if (mChickletNavBar.makeBottomAdCall(feedName)) {
                        postBottomAdCall(feedName);
                    }
                }
            } catch (final Exception ex) {

            }
        }
    }

    /**
     * Looks the bottom ad view up on each call. If it is missing, the cast or load fails, and the
     * exception is only logged.
     */
    private void makeBottomAdCall(final String feedName) {
        synchronized (this) {
            try {
                final AdView bottomAdView = (AdView) mainActivity.findViewById(R.id.bottom_adview);
                bottomAdView.load(mDAL, feedName);
            } catch (final Exception exBottomAd) {
                Log.e(TAG, "exception on BottomAd");
            }
        }
    }

    /**
     * Moves the chicklet nav bar between two containers. In landscape it sits in the vertical
     * ScrollView, with the nav on the left and the main panel to its right. In portrait it sits in
     * the HorizontalScrollView, with the nav at the bottom and the panel above it. All five
     * sub-nav bars then get the matching layout.
     */
    private void onConfigurationChanged(final Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        final Resources res = mainActivity.getResources();
        final RelativeLayout relativeLayout_mainPanel = (RelativeLayout) mainActivity.findViewById(R.id.relativeLayout_mainPanel);
        final LinearLayout navlayout = (LinearLayout) mainActivity.findViewById(R.id.navlayout);
        mChickletNavBar = (ChickletNavBar) mainActivity.findViewById(R.id.chickletNavBar);
        // On rotation cache is reset so we retrieve our view from whatever
        // layout is in the scroll view (either the horizontal or vertical
        // navbars)
        if (mChickletNavBar.getContentHolder() != null) {
            // Cached content views are built for the old layout, so they are dropped and built
            // again for the new orientation.
            mChickletNavBar.getContentHolder().resetCache();
        }
        final ScrollView scrollView_NavBar = (ScrollView) mainActivity.findViewById(R.id.scrollView_NavBar);
        final HorizontalScrollView horizontalScrollView_NavBar = (HorizontalScrollView) mainActivity
                .findViewById(R.id.horizontalScrollView_NavBar);
        final ChickletSubNavBar weatherSubNavBar = (ChickletSubNavBar) mainActivity.findViewById(R.id.chickletWeatherSubNav);
        final ChickletSubNavBar iWitnessSubNavBar = (ChickletSubNavBar) (mainActivity
                .findViewById(R.id.chickletIWitnessSubNav));
        final ChickletSubNavBar mapsSubNavBar = (ChickletSubNavBar) (mainActivity.findViewById(R.id.chickletMapsSubNav));
        final ChickletSubNavBar aMapsSubNavBar = (ChickletSubNavBar) (mainActivity.findViewById(R.id.chickletAjaxMapsSubNav));
        final ChickletSubNavBar socialSubNavBar = (ChickletSubNavBar) (mainActivity
                .findViewById(R.id.chickletSocialSubNav));

        // A configuration change can include a locale change, so cached data is cleared here as
        // well as in onCreate.
        CacheUtils.clearCacheOnLocaleChange();

        // One params object built from the new configuration's resources is given to every sub-nav
        // button, so width, height and weight follow the current resource qualifiers.
        LayoutParams subnavBarBtn = new android.widget.LinearLayout.LayoutParams(
                (int) res.getDimension(R.dimen.subnav_chicklet_width),
                (int) res.getDimension(R.dimen.subnav_chicklet_height),
                res.getInteger(R.integer.subnav_chicklet_weight));

        final int subnav_chicklet_left = (int) res.getDimension(R.dimen.subnav_chicklet_left);
        final int subnav_chicklet_top = (int) res.getDimension(R.dimen.subnav_chicklet_top);
        final int subnav_chicklet_right = (int) res.getDimension(R.dimen.subnav_chicklet_right);
        final int subnav_chicklet_bottom = (int) res.getDimension(R.dimen.subnav_chicklet_bottom);
        final int subnav_paddingTopBottom = (int) res.getDimension(R.dimen.subnav_paddingTopBottom);
        final int subnav_paddingLeftRight = (int) res.getDimension(R.dimen.subnav_paddingLeftRight);

        LayoutParams subSubLayout = null;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A View can have only one parent, so the bar is taken out of the old container and
            // the new container is emptied before addView puts the bar in.
            horizontalScrollView_NavBar.removeView(mChickletNavBar);
            mChickletNavBar.setOrientation(LinearLayout.VERTICAL);
            scrollView_NavBar.removeAllViews();
            scrollView_NavBar.addView(mChickletNavBar);
            scrollView_NavBar.setVisibility(View.VISIBLE);
            horizontalScrollView_NavBar.setVisibility(View.GONE);
            navlayout.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams navlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT);
            navlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            navlayout.setLayoutParams(navlayoutParams);
            RelativeLayout.LayoutParams relativeLayout_mainPanelParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            relativeLayout_mainPanelParams.addRule(RelativeLayout.RIGHT_OF, R.id.navlayout);
            relativeLayout_mainPanel.setLayoutParams(relativeLayout_mainPanelParams);
            // Sub-nav bars wrap their width and fill the height beside the vertical nav. In
            // portrait they fill the width at the fixed subnav_bar_height_port height.
            subSubLayout = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT);


        } else {

            scrollView_NavBar.removeView(mChickletNavBar);
            mChickletNavBar.setOrientation(LinearLayout.HORIZONTAL);
            horizontalScrollView_NavBar.removeAllViews();
            horizontalScrollView_NavBar.addView(mChickletNavBar);
            horizontalScrollView_NavBar.setVisibility(View.VISIBLE);
            scrollView_NavBar.setVisibility(View.GONE);
            navlayout.setOrientation(LinearLayout.VERTICAL);
            final RelativeLayout.LayoutParams navlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            navlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            navlayout.setLayoutParams(navlayoutParams);
            final RelativeLayout.LayoutParams relativeLayout_mainPanelParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            relativeLayout_mainPanelParams.addRule(RelativeLayout.ABOVE, R.id.navlayout);
            relativeLayout_mainPanel.setLayoutParams(relativeLayout_mainPanelParams);

            subSubLayout = new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    (int) res.getDimension(R.dimen.subnav_bar_height_port));

        }
        // The handle is placed after navlayout and the main panel have their new rules, because
        // its own rules refer to relativeLayout_mainPanel.
        reOrientDoubleNavHandle(newConfig.orientation);

        reOrientSubNavBar(weatherSubNavBar, newConfig.orientation, subSubLayout, subnavBarBtn, subnav_chicklet_left,
                subnav_chicklet_top, subnav_chicklet_right, subnav_chicklet_bottom, subnav_paddingTopBottom,
                subnav_paddingLeftRight);
        reOrientSubNavBar(iWitnessSubNavBar, newConfig.orientation, subSubLayout, subnavBarBtn, subnav_chicklet_left,
                subnav_chicklet_top, subnav_chicklet_right, subnav_chicklet_bottom, subnav_paddingTopBottom,
                subnav_paddingLeftRight);
        reOrientSubNavBar(mapsSubNavBar, newConfig.orientation, subSubLayout, subnavBarBtn, subnav_chicklet_left,
                subnav_chicklet_top, subnav_chicklet_right, subnav_chicklet_bottom, subnav_paddingTopBottom,
                subnav_paddingLeftRight);
        reOrientSubNavBar(aMapsSubNavBar, newConfig.orientation, subSubLayout, subnavBarBtn, subnav_chicklet_left,
                subnav_chicklet_top, subnav_chicklet_right, subnav_chicklet_bottom, subnav_paddingTopBottom,
                subnav_paddingLeftRight);
        reOrientSubNavBar(socialSubNavBar, newConfig.orientation, subSubLayout, subnavBarBtn, subnav_chicklet_left,
                subnav_chicklet_top, subnav_chicklet_right, subnav_chicklet_bottom, subnav_paddingTopBottom,
                subnav_paddingLeftRight);

        // The rebuild above can show the nav again, so with no current location it is hidden once
        // more, as onCreate does.
        if (mCurrentLocation == null) {
            showAllNav(false);
        }

        mChickletNavBar.reOrientCurrentFlipperView();
    }

    public static void onConfigurationChanged(final Configuration newConfig, final Activity currentActivity) {
        INSTANCE.onConfigurationChanged(newConfig);
    }

    /**
     * Skips the request when a bottom-ad message is already pending, so the first feed name queued
     * within the 500 ms delay wins and repeated makeAdCall calls load the bottom ad once.
     */
    private void postBottomAdCall(final String feedName) {
        if (!mHandler.hasMessages(Constants.MESSAGE_MAKE_BOTTOM_ADCALL)) {
            final Message msg = mHandler.obtainMessage(Constants.MESSAGE_MAKE_BOTTOM_ADCALL, feedName);
            mHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Draws the header only when conditions and at least one sunrise/sunset entry are present.
     * Night is judged from the first entry against the conditions' date. mainActivity is checked
     * because a reply can arrive before onCreate has set it.
     */
    private void processData() {
        if (cc != null && ss != null && ss.size() > 0) {
            SunriseSunsetData sunriseSunsetData = ss.get(0);
            if (sunriseSunsetData != null && mainActivity != null) {
                boolean isNight = DataConverter.IsItNightTime(sunriseSunsetData, cc.getDate());
                setHeaderData(cc, isNight);
            }
        }

    }

    /**
     * A cancelled EULA finishes the activity, and bFinishing keeps onSaveInstanceState from saving
     * a chicklet. An accepted EULA records the agreement and runs the legacy location migration
     * that onCreate held back while the EULA was pending.
     */
    private void processEulaResults(final int resultCode) {
        if (resultCode == Activity.RESULT_CANCELED) {
            bFinishing = true;
            mainActivity.finish();
        } else {
            DynamicConfig.setHasAgreed(mainActivity);
            loadOldDataOnUpgrade();
        }
    }

    /**
     * Stores the given list itself as mLocationList. An empty list clears the current position to
     * -1, hides the nav, clears the search title and refreshes the view. Otherwise it sizes the
     * dots, marks the current position, requests a new header, and either refreshes the summary
     * view in place or hands the location to the nav bar. onCreate and the list-change broadcast
     * both call it.
     */
    private void processLocationList(List<TwcLocations.TwcLocation> newLocList) {
        mLocationList = newLocList;
        if (mLocationList.isEmpty()) {
            mCurrentLocationPosition = -1;
            showAllNav(false);
            mLocationSearchView.clear();
            updateCurrentView();
        } else {
            showAllNav(true);
            mNav.setCount(mLocationList.size(), mainActivity);
            // indexOf returns -1 when mCurrentLocation is null or not in the new list, and that -1
            // goes to the dots as is.
            mCurrentLocationPosition = mLocationList.indexOf(mCurrentLocation);
            mNav.setCurrent(mCurrentLocationPosition);
            mLocationSearchView.goToLoc(mCurrentLocation);
            updateHeader();
            if (mChickletNavBar.getCurrentChickletLayoutId() == R.layout.summary) {
                updateCurrentView();
            } else {
                mChickletNavBar.setLocation(mCurrentLocation);
            }
        }

    }

    /*
     * process results from the settings activity
     */
    private void processSettingsResults() {
        try {
            gotoChicklet(R.id.RightNowChicklet);
            updateCurrentView();
            final ChickletButton cb1 = (ChickletButton) mChickletNavBar.findViewById(R.id.RightNowChicklet);
            mChickletNavBar.triggerChicklet(cb1);
            mChickletNavBar.selectChicklet(cb1);
        } catch (final NullPointerException ble) {
            return;
        }
    }

    /*
     * process normal results from a speech recognition activity
     */
    private void processSpeechResults(final Intent data) {
        if (data != null && data.getExtras() != null) {
            final List<String> results = data.getExtras().getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
            if (results.isEmpty()) {
                Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.speech_no_results) + "...",
                        Toast.LENGTH_SHORT).show();
            } else {
                final String spokenText = results.get(0);
                Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.speech_result) + "..."
                        + spokenText, Toast.LENGTH_SHORT).show();
                mLocationSearchView.searchFor(spokenText);
            }
        }
    }

    /**
     * Releases the orientation lock that launchVideoPlayer set, 5 seconds after the player
     * returns. postAtTime measures against SystemClock.uptimeMillis, so uptime 120000 ms schedules
     * the release at 125000 ms.
     */
    private void processVideoResults() {
        // add 5 secs to the current time
        long time = SystemClock.uptimeMillis() + 5000;
        if (mHandler != null) {
            mHandler.postAtTime(new Runnable() {

                public void run() {
                    // release the orientation lock
                    if (mainActivity != null) {
                        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }, time);
        }
    }

    /**
     * Moves the nav handle to match the orientation. In landscape it sits at the bottom, aligned
     * left with the main panel, with a bottom margin. In portrait it sits at the right edge,
     * aligned with the panel's bottom, with a right margin. The icon shows "close" while the nav
     * is visible and "open" otherwise.
     */
    private void reOrientDoubleNavHandle(final int orientation) {
        final ImageButton doublenav_handle = (ImageButton) mainActivity.findViewById(R.id.imageButton_doublenav_handle);
        final LinearLayout navs = (LinearLayout) mainActivity.findViewById(R.id.navlayout);

        // The previous visibility is saved and set back at the end, so a handle that was GONE or
        // INVISIBLE stays that way after the move.
        int visibilityTmp = doublenav_handle.getVisibility();
        if (visibilityTmp == View.VISIBLE) {
            doublenav_handle.setVisibility(View.INVISIBLE);
        }

        final RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout.bottomMargin = (int) (mainActivity.getResources().getDimension(R.dimen.doublenav_handle_marginValue));
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addRule(RelativeLayout.ALIGN_LEFT, R.id.relativeLayout_mainPanel);
        } else {
            layout.rightMargin = (int) (mainActivity.getResources().getDimension(R.dimen.doublenav_handle_marginValue));
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.relativeLayout_mainPanel);
        }
        doublenav_handle.setLayoutParams(layout);
        if (navs.getVisibility() == View.VISIBLE) {
            doublenav_handle.setImageDrawable(null);
            doublenav_handle.setImageResource(R.drawable.doublenav_handle_close);
        } else {
            doublenav_handle.setImageDrawable(null);
            doublenav_handle.setImageResource(R.drawable.doublenav_handle_open);
        }

        doublenav_handle.setVisibility(visibilityTmp);
    }

    /**
     * Landscape stacks the buttons vertically and leaves the bar's padding as it was. Portrait
     * lays them out horizontally, centred, with padding from the resources. Every child receives
     * the same subnavBarBtn params instance and the same padding.
     */
    private static void reOrientSubNavBar(final ChickletSubNavBar subNavBar, final int orientation,
                                          final android.widget.LinearLayout.LayoutParams subSubLayout, final android.widget.LinearLayout.LayoutParams subnavBarBtn,
                                          final int subnav_chicklet_left, final int subnav_chicklet_top, final int subnav_chicklet_right,
                                          final int subnav_chicklet_bottom, final int subnav_paddingTopBottom, final int subnav_paddingLeftRight) {

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subNavBar.setOrientation(LinearLayout.VERTICAL);
            subNavBar.setGravity(Gravity.NO_GRAVITY);
            subNavBar.setBackgroundResource(R.drawable.subnav_background);
        } else {
            subNavBar.setOrientation(LinearLayout.HORIZONTAL);
            subNavBar.setPadding(subnav_paddingLeftRight, subnav_paddingTopBottom,
                    subnav_paddingLeftRight, subnav_paddingTopBottom);
            subNavBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            subNavBar.setBackgroundResource(R.drawable.subnav_background_dithered);
        }

        subNavBar.setLayoutParams(subSubLayout);
        final int count = subNavBar.getChildCount();
        for (int index = 0; index < count; index++) {
            subNavBar.getChildAt(index).setLayoutParams(subnavBarBtn);
            subNavBar.getChildAt(index).setPadding(subnav_chicklet_left, subnav_chicklet_top,
                    subnav_chicklet_right, subnav_chicklet_bottom);
        }
    }

    private void setCurrentLocation(TwcLocations.TwcLocation location) {
        setCurrentLocationImpl(location);
    }

    /**
     * Brings the local state in line with a location the DAL already holds; it does not call
     * mDAL.setCurrentLocation. The nav bar is told last, after the dots, title, header request and
     * ad refresh. A NullPointerException, for example before the list or the views exist, skips
     * all remaining steps.
     */
    private void setCurrentLocationImpl(TwcLocations.TwcLocation location) {

        try {
            mCurrentLocation = location;
            mCurrentLocationPosition = mLocationList.indexOf(mCurrentLocation);

            mNav.setCurrent(mCurrentLocationPosition);
            mLocationSearchView.goToLoc(mCurrentLocation);

            updateHeader();

            postAdCall();

            // triggers notifies parts of app of current location
            mChickletNavBar.setLocation(mCurrentLocation);

        } catch (NullPointerException npe) {
            return;
        }
    }

    private void setDialogExtra(final int id, final Object extra) {
        mDialogExtra.put(id, extra);
    }

    public static void setDisplayMetrics(final DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    /**
     * The conditions date is in seconds and the formatter takes milliseconds: 1,000,000 s becomes
     * 1,000,000,000 ms. Time is shown in the location's own time zone. Any failure replaces the
     * timestamp with "-". isNight is the night-time flag from processData.
     */
    private void setHeaderData(final CurrentConditionsData data, final boolean isNight) {
        // Without a current location there is no time zone for the timestamp, so nothing is drawn.
        if (mCurrentLocation == null) {
            return;
        }

        try {
            final SimpleDateFormat sdf = new SimpleDateFormat();
            // Produces text such as "Mar 5, 3:07 PM EST" after the "updated" label.
            sdf.applyPattern("MMM d, h:mm a z");
            sdf.setTimeZone(mCurrentLocation.getTimeZone());
            final Resources res = mainActivity.getResources();
            final String updatedLabel = res.getString(R.string.loc_updated);
            mForecastTimeStampView.setText(updatedLabel +
                    " " + sdf.format(data.getDate() * DateUtils.SECOND_IN_MILLIS));

            // The conditions icon code and the night flag choose the header image.
            mWeatherHeaderManager.triggerHeaderImagery(data.getWxIcon(), isNight, mainActivity);

        } catch (final Exception exIcon) {
            mForecastTimeStampView.setText("-");
            Log.e(TAG, exIcon.toString());
        }

    }

    /**
     * Marks whether the pollen setup comes from a reboot
     *
     * @param fromReboot
     */
    public static void setIsPollenFromReboot(final boolean fromReboot) {
        ControllerImpl.isPollenFromReboot = fromReboot;
    }

    /**
     * Shows a toast at most once every 4000ms
     *
     * @param resId
     */
    public static void showToast(final int resId) {
        // The timestamp moves only when a toast is shown, so suppressed calls do not extend the
        // wait. A toast at 10000 ms blocks a call at 13000 ms, and a call at 14001 ms is shown.
        try {
            final long now = System.currentTimeMillis();
            if (now > previousToastMS + 4000) {
                previousToastMS = System.currentTimeMillis();
            } else {
                return;
            }
            final Toast msg = Toast.makeText(INSTANCE.appContext, resId, Toast.LENGTH_SHORT);
            msg.show();
        } catch (final Exception e) {
            return;
        }
    }

    /**
     * Fetches the dynamic config on the shared cached pool, so the fetch overlaps setContentView
     * in onCreate, which then blocks on get(). If the callable throws, get() throws
     * ExecutionException, which lands in onCreate's abort handler.
     */
    private FutureTask<DynamicConfig> startFutureDynamicConfig() {
        final FutureTask<DynamicConfig> tmpFuture = new FutureTask<DynamicConfig>(new Callable<DynamicConfig>() {

            @Override
            public DynamicConfig call() {
                final DynamicConfig result = DynamicConfig.getDynamicConfig(getAppContext());
                Log.i(TAG, "startFutureDynamicConfig actual complete");
                return result;
            }

        });
        executor.execute(tmpFuture);
        return tmpFuture;
    }

    /**
     * Cancels the pollen update alarm
     */
    private void stopPollenAlarm() {
        final Intent intent = new Intent(appContext, PollenService.class);
        intent.setAction("com.weather.POLLEN_UPDATE");

        // cancel finds the alarm only if this PendingIntent matches the scheduled one: same
        // component, same action "com.weather.POLLEN_UPDATE" and request code 0.
        final PendingIntent sender = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Handle intent triggers on activity start
     *
     * @param intent
     * @param savedInstanceState
     */
    private void triggerStartup(final Intent intent, final Bundle savedInstanceState) {
        final String action = intent.getAction();

        if (action != null &&
                (action.equals("com.weather.OPEN_FROM_WIDGET") || action.equals("com.weather.OPEN_FROM_NOTIFICATION"))) {
            WeatherHeaderManager.resetBitmap();
            // -1 as the text colour is opaque white in ARGB, and the null bitmap makes showHeader
            // draw the plain arc background.
            triggerHeaderChange(-1, null);

            if (IWitnessView.getInstance() != null
                    && (IWitnessView.viewMode == Constants.ASSET_VIEW_ZOOM
                    || IWitnessView.viewMode == Constants.ASSET_VIEW_DETAIL)) {
                comingFromWidget = true;
            }

            final String locationId = intent.getStringExtra("loc");
            final LocationType locationType = (LocationType) intent.getSerializableExtra("type");
            final int currentChicklet = intent.getIntExtra("start", R.id.RightNowChicklet);
            if (intent.hasExtra("close_notification")) {
                // The notification id is the hash of the ID and type joined as one string, for
                // example ("abc" + "X").hashCode() when the type prints as "X". A null part is
                // joined as "null".
                final int messageHashCode = (locationId + locationType).hashCode();
                ((NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(messageHashCode);
            }
            // The pollen check uses the controller's current location, not the location named in
            // the notification. When pollen is unavailable, Right Now replaces the requested
            // chicklet.
            if (intent.hasExtra("pollen_notification") && !isPollenAvailable(mCurrentLocation)) {
                int chickletToStartWith = R.id.RightNowChicklet;
                if (locationId != null && locationType != null) {
                    // initialLoad true tells SearchLocationResultsReceiver to set the local
                    // current location and the first chicklet straight away, without waiting for
                    // the DAL broadcast.
                    mDAL.fetchLocationByKeyAndType(locationId, locationType, new ControllerImplLocationReceiverData(true,
                            chickletToStartWith), mLocationReceiver);
                }
            } else {
                if (locationId != null && locationType != null) {
                    mDAL.fetchLocationByKeyAndType(locationId, locationType,
                            new ControllerImplLocationReceiverData(true, currentChicklet), mLocationReceiver);
                }
            }
        } else {
            // need to preload something specific if we are not coming from the
            // widget
            int firstUpView = R.id.RightNowChicklet;

            if (mCurrentLocation == null) {
                firstUpView = R.id.SummaryChickletButton;
            }

            // A chicklet saved by onSaveInstanceState overrides the default, which is Right Now,
            // or Summary when no location is current.
            if (savedInstanceState != null) {
                firstUpView = savedInstanceState.getInt(RESUME_CHICKLET, firstUpView);
            }

            mChickletNavBar.setInitialChickletId(firstUpView);

        }
    }

    /**
     * Sets which chicklets are shown for newLoc, or for mCurrentLocation when newLoc is null, and
     * does nothing when both are null. On TV needs the property and an English language. Social
     * needs a US location and an English, US-country locale. Pollen follows isPollenAvailable.
     * Nearby needs a US location. A US location under fr_CA, for example, hides Social and shows
     * Nearby.
     */
    private void updateChicklets(final TwcLocation previousLoc, final TwcLocation newLoc, boolean allowViewChange) {
        synchronized (this) {
            TwcLocation theLoc = newLoc;
            if (theLoc == null) {
                theLoc = mCurrentLocation;
            }

            // Determine and set visibility of location dependent chicklets
            if (theLoc != null) {
                final String lang = Locale.getDefault().getLanguage().toLowerCase();
                final String country = Locale.getDefault().getCountry().toLowerCase();

                // On TV only for English
                if (!showOntv || !(lang.startsWith("en"))) {
                    mChickletNavBar.showHideChickletButton(R.id.OnTvChickletButton, false, mainActivity);
                } else {
                    mChickletNavBar.showHideChickletButton(R.id.OnTvChickletButton, true, mainActivity);
                }

                // Social only for U.S. locations with an English U.S. locale
                if (!(theLoc.getCountryCode().equals("US")) || !(lang.startsWith("en"))
                        || !(country.startsWith("us"))) {
                    mChickletNavBar.showHideChickletButton(R.id.SocialChickletButton, false, mainActivity);
                } else {
                    mChickletNavBar.showHideChickletButton(R.id.SocialChickletButton, true, mainActivity);
                }

                // date range hide/show
                if (!isPollenAvailable(theLoc)) {
                    mChickletNavBar.showHideChickletButton(R.id.PollenChickletButton, false, mainActivity);
                } else {
                    mChickletNavBar.showHideChickletButton(R.id.PollenChickletButton, true, mainActivity);
                }

                if (!(theLoc.getCountryCode().equals("US"))) {
                    mChickletNavBar.showHideChickletButton(R.id.NearByChicklet, false, mainActivity);
                } else {
                    mChickletNavBar.showHideChickletButton(R.id.NearByChicklet, true, mainActivity);
                }

                // if we are currently at TV, go back to right now
                if (allowViewChange) {
                    // The remote view is the On TV page, which may just have been hidden, so the
                    // user is moved back to Right Now.
                    if (mChickletNavBar.getCurrentChickletLayoutId() == R.layout.remote_view) {
                        mChickletNavBar.setCurrentChickletById(R.id.RightNowChicklet);
                    }

                }
            }
        }
    }

    /**
     * Update header with current location
     */
    private void updateHeader() {
        try {
            if (mCurrentLocation != null) {
                cc = null;
                ss = null;
                CurrentConditionsConnection.request(mCurrentLocation, currentConditionsReceiver, null, false);
                SunriseSunsetConnection.request(mCurrentLocation, sunriseSunsetReceiver, null, false);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Looks the two header text views up again if the fields are still null. A negative int is
     * used as an ARGB colour with a shadow: any colour with alpha 0x80 or more has its top bit
     * set, so -1 (0xFFFFFFFF) is opaque white. Zero and positive values fall back to the default
     * white resource with no new shadow.
     */
    private void updateHeaderFontColor(final int color) {
        if (mForecastTimeStampView == null) {
            mForecastTimeStampView = (TextView) ControllerImpl.getInstance().mainActivity
                    .findViewById(R.id.forecast_timestamp);
        }

        if (mLocationSearchView == null) {
            mLocationSearchView = (LocationSearchView) ControllerImpl.getInstance().mainActivity
                    .findViewById(R.id.forecast_titleframe);
        }

        final TextView v = (TextView) mLocationSearchView.findViewById(R.id.label);
        final Resources res = mainActivity.getResources();

        if (color < 0) {
            // negative values are ARGB colors
            mForecastTimeStampView.setTextColor(color);
            v.setTextColor(color);
            v.setShadowLayer(1.2f, 1.2f, 1.2f, res.getColor(R.color.header_shadow));
        } else {

            mForecastTimeStampView.setTextColor(res.getColor(R.color.tvFriendly_white));
            v.setTextColor(res.getColor(R.color.tvFriendly_white));
        }

    }

    /**
     * Hides the nav bar after a delay
     */
    public void autoHideNavBar() {
        // remove any previous hide messages from the queue
        mHandler.removeMessages(Constants.MESSAGE_HIDE_NAVBAR);

        mHandler.sendEmptyMessageDelayed(Constants.MESSAGE_HIDE_NAVBAR, 10000L);
    }

    public boolean canUseNewFeatures() {
        return bNewFeaturesAvailable;
    }

    /**
     * If HD is possible: HD enabled and on Wi-Fi or LTE.
     *
     * @return True if connection is powerful enough.
     */
    public boolean canViewHDContentNow() {
        if (mainActivity.getResources().getBoolean(R.integer.can_view_hd)) {

            if (this.isOnWifi()) {
                return true;
            } else {
                final TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                    return true;
                }
            }

            return false; // all other cases, just for clarity
        } else {
            return false;
        }
    }

    /**
     * Needs a current location and a list, and position must be a valid index or get throws. The
     * change only goes to the data layer; local state follows when its broadcast arrives.
     */
    public void changeLoc(final int position) {
        if (mCurrentLocation == null || mLocationList == null) {
            return;
        }
        TwcLocation tmpLocation = mLocationList.get(position);

        if (mCurrentLocation == null || !mCurrentLocation.equals(tmpLocation)) {
            mDAL.setCurrentLocation(tmpLocation);
        }

    }

    /**
     * The ad is reloaded for each new page, and the search box keyboard is closed. Any failure is
     * printed and not raised to the caller.
     */
    public void chickletFlipped() {
        try {

            // update the ad per new flipper screen/current location
            postAdCall();

            // reset search box
            mLocationSearchView.dismissKeyboard();

        } catch (final Exception ble) {
            ble.printStackTrace();
        }
    }

    public void clearHomeLocation() {
        mDAL.clearHomeLocation();
    }

    public void closeOrmmaAd() {
        if (mAdView != null && mAdView.isOrmmaAdExpanded()) {
            mAdView.closeOrmmaAd();
        }
    }

    public boolean deleteLocation(final TwcLocation loc) {
        return mDAL.deleteLocation(loc);
    }

    /**
     * Without a nav bar, as for chicklets opened from a widget before the layout exists, every
     * field is the "nl" placeholder except the entry, which is used when set, and no session is
     * logged.
     */
    public AdProperties getAdProperties(final boolean logSession) {
        // for chicklets coming from the widget, we need to construct the
        // adproperties based on any information we have

        if (mChickletNavBar == null) {
            return new AdProperties("nl", "nl", "nl", "nl", "nl", mEntry != null ? mEntry : "nl");
        }

        return mChickletNavBar.getAdProperties(mEntry, logSession);
    }

    public boolean getComingFromWidget() {
        return comingFromWidget;
    }

    public TwcLocations.TwcLocation getCurrentLoc() {
        return mCurrentLocation;
    }

    public int getCurrentLocPosition() {
        return mCurrentLocationPosition;
    }

    public TextView getForecastTimeStampView() {
        return mForecastTimeStampView;
    }

    public TwcLocations.TwcLocation getHomeLocation() {
        return mHomeLocation;
    }

    /**
     * Returns the index of mCurrentLocation in mLocationList, or -1 when either of them is null or
     * the location is not listed.
     */
    public int getLocPosition(final TwcLocations.TwcLocation loc) {
        int currentPos = -1;
        if (mLocationList != null && mCurrentLocation != null) {
            currentPos = mLocationList.indexOf(mCurrentLocation);
        }

        return currentPos;
    }

    public List<TwcLocations.TwcLocation> getLocationList() {
        return mLocationList;
    }

    /**
     * Switch to specific chickelet
     *
     * @param chickletId
     */
    public void gotoChicklet(final int chickletId) {
        try {
            final ChickletButton chicklet = (ChickletButton) mainActivity.findViewById(chickletId);
            mChickletNavBar.triggerChickletAndFlipToView(chicklet);
        } catch (final NullPointerException npe) {
            return;
        }

    }

    /**
     * setLoc only asks the DAL for the change, so the chicklet flips at once and local location
     * state follows when the broadcast arrives.
     */
    public void gotoChicklet(final int chickletId, final int locationPos) {
        try {
            setLoc(locationPos);
            gotoChicklet(chickletId);
        } catch (final NullPointerException npe) {
            return;
        }

    }

    /**
     * Compares by reference and sets mCurrentLocation locally before telling the DAL, then flips
     * to the chicklet.
     */
    public void gotoChicklet(final int chickletId, final TwcLocations.TwcLocation loc) {
        try {
            if (mCurrentLocation != loc) {
                mCurrentLocation = loc;
                mDAL.setCurrentLocation(loc);
            }

            gotoChicklet(chickletId);
        } catch (final NullPointerException npe) {
            return;
        }

    }

    /**
     * True only when the active network is Wi-Fi. No active network returns false.
     */
    public boolean isOnWifi() {
        final ConnectivityManager connManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }

    public void launchHurricaneCentralActivity() {
        final Intent newActivity = new Intent(mainActivity, HurricaneCentralActivity.class);
        mainActivity.startActivity(newActivity);
    }

    /**
     * Locks the current orientation so rotation during playback does not recreate the activity,
     * and processVideoResults releases it after the player returns. The URL is passed as the
     * intent's action string and the current entry goes along as the "entry" extra.
     */
    public void launchVideoPlayer(final String url) {
        // lock the current orientation
        final int activityOrientation = mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        mainActivity.setRequestedOrientation(activityOrientation);
        final Intent launchVideoActivity = new Intent(url, null, mainActivity, twcVideoPlayer.class);
        launchVideoActivity.putExtra("entry", mEntry);
        mainActivity.startActivityForResult(launchVideoActivity, Constants.ACTIVITY_VIDEO);

    }

    public void launchiWitnessHelpActivity() {
        final Intent newActivity = new Intent(mainActivity, iWitnessHelpActivity.class);
        mainActivity.startActivity(newActivity);
    }

    /**
     * Sends each request code to its handler. Codes that match no case are passed to mFacebook's
     * authorizeCallback when that field is set.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        bDontBroadcastListChange = false;

        switch (requestCode) {
            case Constants.ACTIVITY_SPEECH: // speech recognition
                // Set only for speech results, so the onResume that follows does not rebroadcast
                // locations over the search that processSpeechResults has just started.
                bDontBroadcastListChange = true;
                processSpeechResults(data);
                break;
            case Constants.ACTIVITY_VIDEO: // video player
                processVideoResults();
                break;
            case Constants.ACTIVITY_EULA: // EULA
                // onPause cleared mEntry when the EULA opened, and this result is delivered before
                // onResume. Setting it here keeps that resume from counting as a return "From
                // background" and sending a second entry beacon.
                mEntry = ENTRY_ICON;
                processEulaResults(resultCode);
                break;
            case Constants.ACTIVITY_AD:
                break;
            case Constants.ACTIVITY_CHOOSE_PHOTO: // choose photo
                IWitnessUtil.processPhotoChooseResults(resultCode, data, mainActivity);
                break;
            case Constants.ACTIVITY_CHOOSE_VIDEO: // choose video
                IWitnessUtil.processVideoChooseResults(resultCode, data, false, mainActivity);
                break;
            case Constants.ACTIVITY_CAPTURE_PHOTO: // capture photo
                IWitnessUtil.processPhotoCaptureResults(resultCode, data, mainActivity);
                break;
            case Constants.ACTIVITY_CAPTURE_VIDEO: // capture video
                IWitnessUtil.processVideoCaptureResults(resultCode, data, mainActivity);
                break;
            case Constants.CHICKLET_SETTINGS: // settings
                processSettingsResults();
                break;
            default:
                if (IWitnessView.mFacebook != null) {
                    Log.i(TAG, "before authorizeCallback in onActivityResult");
                    IWitnessView.mFacebook.authorizeCallback(requestCode, resultCode, data);
                }
        }
    }

    public void onAttachedToWindow() {
        // Sets a 32-bit RGBA window format for the window's content.
        mainActivity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * The nav handle toggles the nav bar and the location label opens search. Other view ids are
     * ignored.
     */
    public void onClick(final View v) {
        switch (v.getId()) {
            // subnav bar handle
            case R.id.imageButton_doublenav_handle:
                if (mChickletNavBar != null) {
                    mChickletNavBar.toggleNavBarVisiblity(mainActivity);
                }
                break;
            case R.id.label:
                launchSearch();
                break;
        }
    }

    /**
     * Map items go to the maps view when it is present. Any other item id goes to mHandler as a
     * message code, where only the image-menu ids are handled.
     */
    public void onContextItemSelected(final MenuItem item) {
        if (isMapItem(item.getItemId())) {
            final MapsView mapsView = (MapsView) mainActivity.findViewById(R.id.map_container);
            if (mapsView != null) {
                mapsView.onOptionsItemSelected(item);
            }
        } else {
            mHandler.sendEmptyMessage(item.getItemId());
        }
    }

    /**
     * Order matters here. The config fetch starts first, TwcAccessLayer is initialized with the
     * config's key before the channel opens, locations are read from the channel, views are looked
     * up after setContentView, and receivers exist before triggerStartup uses mLocationReceiver.
     * Any exception inside the try sends a crash beacon, finishes the activity and kills the
     * process.
     */
    public void onCreate(final Bundle savedInstanceState, Activity currentActivity) {
        Log.d(TAG, "onCreate()");
        mainActivity = currentActivity;
        appContext = mainActivity.getApplicationContext();
        // The stored debug proxy applies from the start, not only once the debug screen closes.
        ConnectionManager.triggerProxyChange(DebugConfig.getProxy(appContext));

        final FutureTask<DynamicConfig> dynamicConfigOp = startFutureDynamicConfig();
        // Only constructed here. onStart registers it.
        mLocationChangeBroadcastReceiver = new DALBroadcastReceiver(mainActivity);

        // Register for preference changes so unit changes are applied
        TwcPrefs.get().registerOnSharedPreferenceChangeListener(this);

        // Start Comscore session
        Census comCensus = Census.getInstance();
        comCensus.notifyStart(mainActivity.getApplicationContext(), "YOUR_COMSCORE_CLIENT_ID", "YOUR_COMSCORE_PUBLISHER_SECRET");
        TwcConnectivityManager.open(mainActivity);

        bFinishing = false;
        bJustRegistered = true;
        comingFromWidget = false;
        // The header defaults to on when the preference has never been saved.
        WeatherHeaderManager.setTurnedOn(TwcPrefs.get().getBoolean(Keys.HEADER, true));

        try {

            WeatherGadgetService.refresh(mainActivity);

            mainActivity.setContentView(R.layout.weather_controller);

            // Blocks the UI thread until the background config fetch completes.
            final DynamicConfig dc = dynamicConfigOp.get();
            TwcAccessLayer.initialize(mainActivity.getApplicationContext(), dc.getDS2Key());
            mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);

            if (screenSize < 0) {
                // The mask keeps only the size bits of screenLayout, leaving one
                // SCREENLAYOUT_SIZE_* value, which showHeader reads to size the content margin.
                screenSize = mainActivity.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;
            }

            initNewFeaturesAvailable();

            mCurrentLocation = mDAL.getCurrentLocation();
            mHomeLocation = mDAL.getHomeLocation();
            mLocationList = mDAL.getAllLocations();

            CacheUtils.clearCacheOnLocaleChange();

            final Intent startupIntent = mainActivity.getIntent();
            // Launches that carry no "entry" extra are counted as app-icon launches.
            mEntry = startupIntent.getStringExtra("entry");
            if (mEntry == null) {
                mEntry = ENTRY_ICON;
            }
            DynamicConfig.getDynamicConfig(mainActivity).throwEntryBeacon(mainActivity, null, null, null, null, 0);


            // Without an agreed EULA, that activity opens on top and startup continues below it.
            // The location migration then waits for processEulaResults.
            if (!DynamicConfig.hasAgreedToEula(mainActivity)) {
                final Intent intent = new Intent(mainActivity, twcEULAActivity.class);
                mainActivity.startActivityForResult(intent, Constants.ACTIVITY_EULA);
                // intentional fall through option - we want to keep going
            } else {
                // Old places whose migration failed at an earlier start are looked up again.
                loadOldDataOnUpgrade();
            }

            getLocalViews();

            // Exactly one maps chicklet stays: the native one when maps classes are present,
            // otherwise the Ajax one.
            if (!mMapsAvailable) {
                mChickletNavBar.showHideChickletButton(R.id.MapsChickletButton, false, mainActivity);
            }

            if (mMapsAvailable) {
                mChickletNavBar.showHideChickletButton(R.id.AjaxMapsChickletButton, false, mainActivity);
            }

            mLocationSearchView.setDAL(mDAL);

            mNewLocationReceiver = new ImplNewLocationReceiver();
            mLocationSearchView.setNewLocationReceiver(mNewLocationReceiver);

            mLocationReceiver = new SearchLocationResultsReceiver();

            // With no stored current location but a non-empty list, the first entry becomes
            // current both here and in the DAL, and processLocationList is not called on this
            // path.
            if (mCurrentLocation == null && !mLocationList.isEmpty()) {
                // use first location if no current location was set
                mCurrentLocation = mLocationList.get(0);

                mDAL.setCurrentLocation(mCurrentLocation);
            } else {
                processLocationList(mLocationList);
            }

            // Covers an empty list, and a null current location after processLocationList: the nav
            // is hidden and the title cleared.
            if (mCurrentLocation == null) {
                mCurrentLocationPosition = -1;
                showAllNav(false);
                mLocationSearchView.clear();
            }

            // Runs after the receivers and views exist, because widget launches fetch through
            // mLocationReceiver and other launches set the nav bar's first chicklet.
            triggerStartup(startupIntent, savedInstanceState);
            mAdView.restoreState(savedInstanceState, mainActivity);
            // Starts the property fetch, then applies the properties that are available right
            // away.
            TwcPropertiesResource.asyncFetch();
            initializeFromProperties();

            Refresher.start();
        } catch (Exception e) {
            DynamicConfig.getDynamicConfig(mainActivity).throwCrashBeacon(mainActivity, null, null, null, null);
            Log.e(TAG, "COULD NOT START!! HARD ABORT!!");
            e.printStackTrace();
            mainActivity.finish();
            Process.killProcess(Process.myPid());
        }


        final ImageButton tmpDoubleNavHandle = (ImageButton) mainActivity.findViewById(R.id.imageButton_doublenav_handle);
        final ImplClickListener clickListener = new ImplClickListener();
        tmpDoubleNavHandle.setOnClickListener(clickListener);
        ((TextView) mainActivity.findViewById(R.id.label)).setOnClickListener(clickListener);

        // Null arguments make updateChicklets use the current location just loaded. It runs last,
        // once the nav bar is in place.
        updateChicklets(null, null, true);

        Log.d(TAG, "onCreate() done");
    }

    /**
     * Dialog building and filling are delegated to DialogHelper; onPrepareDialog passes the
     * one-shot extra as well.
     */
    public Dialog onCreateDialog(final int id) {
        return DialogHelper.createDialog(id, mainActivity);
    }

    /**
     * Inflates the main menu and stores the best location provider in mStrLocProvider. The My
     * Location item's enabled state is adjusted only when no provider is found.
     */
    public void onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = mainActivity.getMenuInflater();
        menuInflater.inflate(R.menu.weather_menu, menu);
        final LocationManager lm = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

        mStrLocProvider = LocationUtil.getBestProvider(lm);
        if (mStrLocProvider == null) {
            final MenuItem item = menu.findItem(R.id.menu_mylocation);
            if (item != null) {
                item.setEnabled(true);
                final int status = LocationUtil.getProviderStatus(lm);
                if (status != LocationUtil.PROVIDER_STATUS_DISABLED) {
                    // disable the menu item, because signal is not good enough
                    item.setEnabled(false);
                }
                if ("Kindle Fire".equals(Build.MODEL)) {
                    item.setEnabled(false);
                }
            }
        }
    }

    /**
     * Undoes what onCreate set up: the preference listener, the ad and the connectivity manager.
     * The iWitness view is closed for this activity.
     */
    public void onDestroy() {
        mShowDots = false;
        mTwitterBird = null;

        TwcPrefs.get().unregisterOnSharedPreferenceChangeListener(this);

        if (mAdView != null) {
            mAdView.destroyAd();
        }

        IWitnessView.close(mainActivity);

        TwcConnectivityManager.close();
    }

    // Handle the back key
    // Send the back key to the currently up view if it has been defined
    // Otherwise the default back behavior is handled here.
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (IWitnessView.getInstance() != null && ((IWitnessView.mInSignInFrame
                    || (IWitnessView.viewMode == Constants.ASSET_VIEW_ZOOM
                    || IWitnessView.viewMode == Constants.ASSET_VIEW_DETAIL)))) {
                return IWitnessView.getInstance().handleBackKey();
            } else {
                if (mAdView != null && !mAdView.isOrmmaAdExpanded()) {
                    bFinishing = true;
                    mainActivity.finish();
                }
                if (mAdView != null && mAdView.isOrmmaAdExpanded()) {
                    mAdView.closeOrmmaAd();
                }
            }
        }

        return false;
    }

    /**
     * The nav bar gets the first chance at each item. Only the items it does not consume reach the
     * switch below.
     */
    public void onMenuItemSelected(final int featureId, final MenuItem item) {
        if (mChickletNavBar.onOptionsItemSelected(item)) {
            return;
        }

        switch (item.getItemId()) {
            case R.id.menu_search:
                launchSearch();
                break;
            case R.id.menu_mylocation:
                getMyLocation();
                break;
            case R.id.menu_exit:
                bFinishing = true;
                mainActivity.finish();
                break;
        }
    }

    /**
     * Passes null state, so a saved chicklet is never reused for a new intent.
     */
    public void onNewIntent(final Intent intent) {
        triggerStartup(intent, null);
    }

    public void onOptionsMenuClosed(final Menu menu) {
        if (mChickletNavBar != null) {
            mChickletNavBar.onOptionsMenuClosed(menu);
        }
    }

    /**
     * The pollen preference is saved so onResume can tell whether it changed in the meantime, for
     * example on the settings screen. Setting mEntry to null marks the next resume as a return
     * from background unless something sets an entry before then.
     */
    public void onPause() {
        Log.d(TAG, "onPause");

        mOldPollenPref = TwcPrefs.get().getBoolean(Keys.POLLEN_NOTIFICATION, false);

        mEntry = null;

    }

    /**
     * extra is null when none was stored for this id. It is removed after use so a later
     * showDialog without an extra does not get a stale one.
     */
    public Dialog onPrepareDialog(final int id, final Dialog dialog) {

        DialogHelper.prepareDialog(id, dialog, mDialogExtra.get(id));
        mDialogExtra.remove(id);
        return dialog;
    }

    public void onPrepareOptionsMenu(final Menu menu) {
        if (mChickletNavBar != null) {
            mChickletNavBar.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Rebinds the views, drops the nav bar's cached content, and then either sets nav visibility
     * for the iWitness zoom/detail views or asks the DAL to rebroadcast locations so this
     * controller catches up with changes made while paused. It also sends the background entry
     * beacon, redraws the header from the last bitmap, and applies any change to the pollen
     * notification preference.
     */
    public void onResume() {
        getLocalViews();

        if (mChickletNavBar != null) {
            mChickletNavBar.onResume();
        } else {
            mChickletNavBar = (ChickletNavBar) mainActivity.findViewById(R.id.chickletNavBar);
        }

        if (mChickletNavBar.getContentHolder() != null) {
            mChickletNavBar.getContentHolder().resetCache();
        }

        if (IWitnessView.getInstance() != null
                && (IWitnessView.viewMode == Constants.ASSET_VIEW_ZOOM
                || IWitnessView.viewMode == Constants.ASSET_VIEW_DETAIL)) {
            if (!comingFromWidget) {
                showAllNav(false);
            } else {
                showAllNav(true);
            }

        } else if (!bJustRegistered && !bDontBroadcastListChange) {
            mDAL.sendLocationBroadcast();
        }
        bDontBroadcastListChange = false;

        if (mEntry == null) {
            mEntry = "From background";
            DynamicConfig.getDynamicConfig(mainActivity).throwEntryBeacon(mainActivity, null, null, null, null, 0);
        }

        bJustRegistered = false;
        // -1 draws the header text in opaque white over the last header bitmap.
        triggerHeaderChange(-1, WeatherHeaderManager.getLastBitmap());

        boolean newPollenPref = TwcPrefs.get().getBoolean(Keys.POLLEN_NOTIFICATION, false);
        // Acts only when the preference changed while paused. Turning it on restarts the alarm and
        // runs the pollen service when pollen is available and the change did not come from a
        // reboot. Turning it off cancels the alarm.
        if (mOldPollenPref != newPollenPref) {
            if (newPollenPref == true && !isPollenFromReboot && isPollenAvailable(mCurrentLocation)) {
                if (isPollenFromReboot) {
                    setIsPollenFromReboot(false);
                }
                stopPollenAlarm();
                PollenService.doAction(appContext, null);
            } else if (newPollenPref == false) {
                stopPollenAlarm();
                if (isPollenFromReboot) { //If we just rebooted and they're not interested in pollen then ignore
                    setIsPollenFromReboot(false);
                }
            }
        }
    }

    /**
     * Nothing is saved while finishing, and ids of zero or below are not saved. triggerStartup
     * reads RESUME_CHICKLET back when the activity is re-created.
     */
    void onSaveInstanceState(final Bundle outState) {

        if (!bFinishing && mChickletNavBar != null && (mChickletNavBar.getCurrentChickletId() > 0)) {
            outState.putInt(RESUME_CHICKLET, mChickletNavBar.getCurrentChickletId());
        }

        if (mAdView != null) {
            mAdView.saveState(outState);
        }
    }

    /**
     * Shows the app's own search activity; returning false tells the platform not to start its own
     * search.
     */
    public boolean onSearchRequested() {
        launchSearch();
        return false;
    }

    /**
     * Reacts only to the units key. With a home location it binds to the widget service, sends
     * MSG_UPDATE_UNITS with arg1 set to the index of the current units in
     * settings_units_list_values, and unbinds. Then every cached weather view for every location
     * refreshes its units.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.contentEquals(Keys.UNITS.name())) {
            if (mHomeLocation != null) {
                ServiceConnection conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(final ComponentName className, final IBinder service) {
                        final String[] unitsEntries = mainActivity.getResources().getStringArray(
                                R.array.settings_units_list_values);
                        int pos = -1;
                        // If the units value matches no entry, pos stays -1. If several entries
                        // match, the last index wins.
                        String units = DataConverter.getUnits();
                        for (int i = 0; i < unitsEntries.length; i++) {
                            if (unitsEntries[i].equals(units)) {
                                pos = (i);
                            }
                        }

                        final Message m = Message.obtain(null, WeatherGadgetService.MSG_UPDATE_UNITS, pos, 0);
                        try {
                            new Messenger(service).send(m);
                        } catch (final RemoteException e) {
                        }
                        appContext.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(final ComponentName className) {
                    }
                };
                Intent serviceIntent = new Intent(mainActivity, WeatherGadgetService.class);
                // Flags 0 means the bind does not create the service, so onServiceConnected runs
                // only if the widget service is already running.
                appContext.bindService(serviceIntent, conn, 0);
            }
            final ContentHolder holder = (ContentHolder) mainActivity.findViewById(R.id.contentView);

            final ChickletSubNavBar weatherSubNavBar = (ChickletSubNavBar) mainActivity.findViewById(R.id.chickletWeatherSubNav);
            ControllerImpl.getInstance().getChickletNavBar().getCurrentChickletButton().getCurrentId();

            // Checks each location against each weather sub-nav child, for example 3 locations and
            // 4 chicklets give 12 lookups. getCachedView returns null for views never built, and
            // those are skipped.
            for (int whichLocation = 0; whichLocation < mLocationList.size(); whichLocation++) {
                for (int whichView = 0; whichView < weatherSubNavBar.getChildCount(); whichView++) {
                    final ControlledView flipperView = holder.getCachedView(weatherSubNavBar.getChickletAtIndex(whichView), mLocationList.get(whichLocation));

                    if (flipperView != null) {
                        flipperView.refreshUnits();
                    }
                }
            }

        }
    }

    /**
     * A new update receiver is registered on each start. The connectivity broadcast then sets the
     * network alert icon right from the start.
     */
    public void onStart() {
        mLocationChangeBroadcastReceiver.register(mainActivity, new ControllerDalUpdateReceiver());
        TwcConnectivityManager.broadcast(mainActivity);
    }

    /**
     * A pending auto-hide is removed, so it cannot fire toward a stopped activity. An unregister
     * failure is only printed.
     */
    public void onStop() {
        // in case the nav hide message is delayed, but we are shutting down, we get rid of it
        mHandler.removeMessages(Constants.MESSAGE_HIDE_NAVBAR);
        try {
            mLocationChangeBroadcastReceiver.unRegister();
        } catch (final Exception ble) {
            ble.printStackTrace();
        }
    }

    /**
     * Only queues the message, and the load itself runs in mHandler's handleMessage. Unlike the
     * bottom ad, requests are not merged, so each post leads to one load.
     */
    public void postAdCall() {
        synchronized (this) {
            mHandler.sendEmptyMessage(Constants.MESSAGE_MAKEADCALL);
        }
    }

    public void setComingFromWidget(final boolean comingFromWidget) {
        this.comingFromWidget = comingFromWidget;
    }

    public void setDisplayStringForLocation(final TwcLocations.TwcLocation loc, final String locname) {
        mDAL.setDisplayStringForLocation(loc, locname);
    }

    public void setHomeLocation(final TwcLocations.TwcLocation newHome) {
        mDAL.setHomeLocation(newHome);
    }

    /**
     * Positions at or past the end are ignored. A negative position makes get throw
     * IndexOutOfBoundsException.
     */
    public void setLoc(final int position) {
        if (mLocationList != null && position < mLocationList.size()) {
            mDAL.setCurrentLocation(mLocationList.get(position));
        }
    }

    public void setNewFeaturesAvailable(final Context ctx) {
        bNewFeaturesAvailable = true;
    }

    /**
     * Sets the nav bar and the double-nav handle to the same visibility: GONE when hidden, VISIBLE
     * when shown. The handle icon offers "close" when the nav is shown and "open" when it is
     * hidden.
     */
    public void showAllNav(final boolean visible) {
        mChickletNavBar.setNavBarVisibility(mainActivity, visible);
        final int visibility = visible ? View.VISIBLE : View.GONE;

        final ImageButton doublenav_handle = (ImageButton) mainActivity.findViewById(R.id.imageButton_doublenav_handle);
        if (visible) {
            doublenav_handle.setImageResource(R.drawable.doublenav_handle_close);
        } else {
            doublenav_handle.setImageResource(R.drawable.doublenav_handle_open);
        }

        doublenav_handle.setVisibility(visibility);
    }

    /**
     * The extra has to be stored first, because showDialog calls onPrepareDialog, which reads and
     * removes it.
     */
    public void showDialogInCurrentContext(final int dialogId, final Object extra) {
        setDialogExtra(dialogId, extra);
        mainActivity.showDialog(dialogId);
    }

    /**
     * The timestamp's visibility is set on every call. The dots change only when the requested
     * state differs from mShowDots, which is updated only after the change succeeds, so a failed
     * attempt is tried again next time.
     */
    public void showDots(final boolean showDotsPassed) {
        final int visibility = showDotsPassed ? View.VISIBLE : View.GONE;
        try {
            mForecastTimeStampView.setVisibility(visibility);
        } catch (final NullPointerException npe) {
            // do nothing, we get this when coming back from sign in.
        }

        if (mShowDots != showDotsPassed) {
            try {
                mNav.setVisibility(visibility);
                mShowDots = showDotsPassed;
            } catch (final NullPointerException npe) {
                // similar to before, resume catcher as we are in the process
                // of being destroyed as we come back from the sign in page.
                return;
            }
        }
    }

    /**
     * Sets the top frame's background, padding and content margin for the requested header state.
     * It returns early only when all three flags are unchanged, a bitmap is given and no font
     * change is asked for. The state is stored after layout succeeds, so a NullPointerException
     * midway leaves the old state and the next call tries again.
     */
    public void showHeader(final boolean showShowHeader, final boolean showShowArc, final boolean headerTurnedOn,
                           final boolean showHeaderOn, final boolean changeFontColor, final int color, final Bitmap bitmap) {

        if (mShowHeader == showShowHeader && mShowArc == showShowArc && mHeaderOn == showHeaderOn
                && bitmap != null && !changeFontColor) {
            return;
        }

        try {
            final LinearLayout top = (LinearLayout) mainActivity.findViewById(R.id.topframe);
            int paddingBottom = 0;
            if (showShowArc && showShowHeader) {
                paddingBottom = mainActivity.getResources().getDimensionPixelSize(R.dimen.topFrame_paddingBottom);
            }

            int forecast = 0;
            if (showShowArc && showShowHeader) {
                forecast = mainActivity.getResources().getDimensionPixelSize(
                        R.dimen.content_layout_marginTop);
            }

            final int visibility = showShowHeader ? View.VISIBLE : View.GONE;

            // The header image is used only when the header manager is turned on and this header
            // wants it. Otherwise an arc or a flat header colour is drawn with the default padding
            // and margin.
            if (headerTurnedOn && showHeaderOn) {
                if (showHeaderOn && bitmap != null && visibility == View.VISIBLE) {
                    // layout
                    top.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    // Compute the content margin
                    // Note that layout params of m_chickletNavBar holder needs
                    // to be changed
                    final int mScreenSize = getScreenSize();
                    switch (mScreenSize) {
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            forecast = mainActivity.getResources().getDimensionPixelSize(
                                    R.dimen.content_layout_marginTop);
                            break;
                        default:
                            // compensate extra height of the header image
                            forecast = (int) -(bitmap.getHeight() * 0.13);
                            break;
                    }
                    paddingBottom = mainActivity.getResources().getDimensionPixelSize(
                            R.dimen.topFrame_paddingBottomWithBitmap);
                } else {
                    forecast = mainActivity.getResources().getDimensionPixelSize(
                            R.dimen.content_layout_marginTop);
                    top.setBackgroundResource(R.drawable.top_arch);
                }
            } else {
                top.setBackgroundResource((showShowArc && showShowHeader) ? R.drawable.top_arch
                        : R.color.header_background_color);
                paddingBottom = mainActivity.getResources().getDimensionPixelSize(R.dimen.topFrame_paddingBottom);
                forecast = mainActivity.getResources().getDimensionPixelSize(
                        R.dimen.content_layout_marginTop);
            }
            top.setPadding(0, 0, 0, paddingBottom);
            mChickletNavBar.setHolderTopMargin(forecast);
            mLocationSearchView.setVisibility(visibility);
            mShowHeader = showShowHeader;
            mShowArc = showShowArc;
            mHeaderOn = showHeaderOn;
            if (changeFontColor) {
                updateHeaderFontColor(color);
            }
        } catch (final NullPointerException npe) {
            return;
        }
    }

    /**
     * No effect when the search view is not bound yet, since the NullPointerException is
     * swallowed.
     */
    public void showLocationSearchView(final boolean showSearch) {
        try {
            mLocationSearchView.setSearchEnabled(showSearch);
        } catch (final NullPointerException npe) {
            return;
        }
    }

    /**
     * Shown only for a US location under an en_US locale. Otherwise the bird is INVISIBLE, so it
     * keeps its space, and a false argument makes it GONE. With no current location the exception
     * is caught and the bird is left as it was.
     */
    public void showTweetButton(final boolean showTweetButton) {
        try {
            if (mTwitterBird == null) {
                mTwitterBird = (ImageView) mainActivity.findViewById(R.id.twitter_bird);
            }

            if (showTweetButton) {

                // check for English and US
                int showIt = mCurrentLocation.getCountryCode().equals("US") ? 1 : 0;
                if (showIt == 1) {
                    final Locale locale = Locale.getDefault();
                    if (!(locale.getLanguage().equals("en") && locale.getCountry().equals("US"))) {
                        showIt = 0;
                    }

                }
                mTwitterBird.setVisibility((showIt == 0) ? View.INVISIBLE : View.VISIBLE);

            } else {
                mTwitterBird.setVisibility(View.GONE);
            }
        } catch (final Exception ble) {
            return;
        }
    }

    /**
     * The page opens in whichever activity handles ACTION_VIEW for the parsed URI.
     */
    public void showWebPage(final String inURL) {
        final Intent viewBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
        mainActivity.startActivity(viewBrowser);
    }

    /**
     * Keeps the current header flags and always asks for a font change, so the early return in
     * showHeader never applies and the header is redrawn.
     */
    public void triggerHeaderChange(final int textColor, final Bitmap bitmap) {
        showHeader(mShowHeader, mShowArc, WeatherHeaderManager.isTurnedOn(), mHeaderOn, true, textColor, bitmap);
    }

    /**
     * Needs the nav bar to be bound, as it is dereferenced directly.
     */
    public void updateCurrentView() {
        mChickletNavBar.updateCurrentFlipperView();
    }


    /**
     * Pass-through data for location fetches started on startup
     */
    private static class ControllerImplLocationReceiverData {
        /**
         * initialLoad asks the receiver to set local state at once, and chickletId is the page to
         * open first.
         */
        boolean initialLoad;
        int chickletId;

        public ControllerImplLocationReceiverData(final boolean initialLoad, final int chickletId) {
            this.initialLoad = initialLoad;
            this.chickletId = chickletId;
        }
    }


    /**
     * Implementation of listening for location change
     */
    private class ControllerDalUpdateReceiver extends DALBroadcastReceiver.DalUpdateReciever {

        /**
         * A null active network throws inside the try and is reported as not connected, as is any
         * other failure.
         */
        private boolean isReallyConnected(final Context ctx) {
            try {
                final ConnectivityManager cm = (ConnectivityManager) ctx
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni.isConnectedOrConnecting();
            } catch (final Exception e) {
                return false;
            }
        }

        /**
         * A null location clears the position, title, header and nav bar location. A different
         * location first updates chicklet visibility and then local state. An equal location is
         * ignored, so repeated broadcasts cost nothing.
         */
        public void OnCurrentLocationChange(final Context ctx, final TwcLocations.TwcLocation newCurrentLocation) {
            if (newCurrentLocation == null) {
                mCurrentLocation = null;
                mCurrentLocationPosition = -1;
                mNav.setCurrent(mCurrentLocationPosition);
                mLocationSearchView.goToLoc(mCurrentLocation);
                updateHeader();
                mChickletNavBar.setLocation(mCurrentLocation);
            } else if (mCurrentLocation == null || !newCurrentLocation.equals(mCurrentLocation)) {
                updateChicklets(mCurrentLocation, newCurrentLocation, true);
                setCurrentLocationImpl(newCurrentLocation);
            }

        }

        public void OnHomeLocationChange(final Context ctx, final TwcLocation homeLocation) {
            mHomeLocation = homeLocation;
        }

        /**
         * The nav bar reloads data for the changed key and type, and the header is requested again
         * because its data may be out of date.
         */
        public void OnLocationDataChange(final String key, final LocationType type, final Context ctx) {
            Log.i("DAL", "LOCATION DATA CHANGE!");
            mChickletNavBar.locationUpdate(mainActivity, key, type);
            updateHeader();
        }

        public void OnLocationListChange(final int numChanged, final boolean newLocationAdded, final Context ctx,
                                         final List<TwcLocation> newLocList) {

            processLocationList(newLocList);

        }

        /**
         * ctx is cast to Activity, which holds because onStart registers with mainActivity. The
         * alert is shown and then hidden again if the active network is still connected or
         * connecting.
         */
        public void OnNetworkDown(final Context ctx) {
            final LocationSearchView lsv = (LocationSearchView) ((Activity) ctx).findViewById(R.id.forecast_titleframe);
            // defensively, we won't make the assumption the view is present
            if (lsv != null) {
                final View icon = lsv.findViewById(R.id.networkAlert);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);

                    // it might be connected, but just have a bad connection - it would be best to double check!
                    if (isReallyConnected(ctx)) {
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Cached views may hold content that failed to load while offline, so they are dropped to
         * reload, and the network alert is hidden.
         */
        public void OnNetworkUp(final Context ctx) {
            try {
                mChickletNavBar.getContentHolder().resetCache();
            } catch (final Exception bheld) {
                bheld.printStackTrace();
            }

            final LocationSearchView lsv = (LocationSearchView) ((Activity) ctx).findViewById(R.id.forecast_titleframe);
            // defensively, we won't make the assumption the view is present
            if (lsv != null) {
                final View icon = lsv.findViewById(R.id.networkAlert);
                if (icon != null) {
                    icon.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

    /**
     * A location picked in the search view, with its chosen name, goes to the DAL, and local state
     * changes on the broadcast that follows.
     */
    private class ImplNewLocationReceiver implements NewLocationReciever {

        public void OnNewLocation(final TwcLocations.TwcLocation twcStandardLocation, final String locationName) {
            mDAL.setCurrentLocation(twcStandardLocation, locationName);
        }
    }

    private class SearchLocationResultsReceiver implements LocationReceiver {

        /**
         * Acts only on exactly one result. For an initial load it also sets local state at once
         * and sets the first chicklet to the one that triggerStartup passed through.
         */
        public void onCompletion(final TwcLocations results, final Object passThroughData) {
            final ControllerImplLocationReceiverData passedData = (ControllerImplLocationReceiverData) passThroughData;

            // We should always get only 1 result back
            if (results.getResults().length == 1) {
                if (results.getResults()[0] != null) {
                    mDAL.setCurrentLocation(results.getResults()[0]);
                }

                if (passedData.initialLoad) {
                    setCurrentLocation(results.getResults()[0]);
                    if (mChickletNavBar != null) {
                        mChickletNavBar.setInitialChickletId(passedData.chickletId);
                    }
                }
            }
        }

        public void onError(String error, ErrorId errorId, Object passThroughData) {
            Log.w(TAG, String.format("LOCATION error: %s, %s, %s", error, errorId, passThroughData));
        }
    }

    /**
     * Static and stateless. It forwards each click to the singleton's onClick, which decides by
     * view id.
     */
    private static class ImplClickListener implements OnClickListener {
        public void onClick(final View v) {
            if (INSTANCE != null) {
                INSTANCE.onClick(v);
            }
        }
    }

    /**
     * Finishes one legacy location. The first result is saved, given the old display name, made
     * home if the old entry was home, and made current when there is none yet. saveLocation
     * returning null skips all of these.
     */
    private class UpgradeLocationReceiver implements LocationReceiver {

        public void onCompletion(final TwcLocations results, final Object passThroughData) {
            final StringLocation convLoc = (StringLocation) passThroughData;
            final TwcLocation loc = results.getResults()[0];
            final TwcLocation convertedLocation = mDAL.saveLocation(loc);
            if (convertedLocation != null) {
                final TwcLocation newLocation = mDAL.setDisplayStringForLocation(convertedLocation,
                        convLoc.getDisplayName());
                if (convLoc.isHome()) {
                    mDAL.setHomeLocation(newLocation);
                }
                if (mCurrentLocation == null) { // current location needs to be
                    // set
                    mDAL.setCurrentLocation(newLocation);
                }
            }
        }

        public void onError(String error, ErrorId errorId, Object passThroughData) {
            Log.i(TAG, String.format("LOCATION error: %s, %s, %s", error, errorId, passThroughData));
            // The failed entry is handed back to the legacy preference through StringPlaces.keep.
            StringPlaces.keep(mainActivity.getSharedPreferences("twcprefs", Context.MODE_PRIVATE),
                    (StringLocation) passThroughData);
        }
    }

}
