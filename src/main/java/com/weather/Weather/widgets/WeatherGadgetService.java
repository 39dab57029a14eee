/*
 * A background service that keeps home-screen weather widgets and an ongoing home-location
 * status-bar notification current. Almost every intent reaching onStartCommand ends in
 * startWeatherUpdates, which rebuilds the map from location strings to widget ids using the widget
 * manager and per-widget preferences, then requests current conditions, alerts and, where needed,
 * daily forecasts for each location. Results come back through three receivers that use the
 * location string as their token; they fill per-widget data holders, redraw views and raise alert
 * notifications. Widgets that follow the device are grouped under "**FOLLOW_ME**", and a location
 * fix reaches them through mLocationReceiver, which saves the follow-me location and then requests
 * its weather. Most state is static, guarded by locks on mWidgetsForLocs, mSerializer,
 * mHomLocSerializer and the service itself.
 */
package com.weather.Weather.widgets;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.weather.Weather.R;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.util.CacheUtils;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.LocationUtil;
import com.weather.Weather.util.TwcPrefs;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.DailyForecastConnection;
import com.weather.dal.data.WeatherAlertsConnection;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.net.Receiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Returns START_STICKY from every start command and also accepts bound clients through a
 * Messenger, so units can be changed without restarting it.
 */
public class WeatherGadgetService extends Service {

	private Vibrator vibrator;
	/**
	 * Set from the screen off/on actions; while false, getWeatherData returns at once and location
	 * updates are dropped, so no weather requests go out with the screen dark.
	 */
	private boolean isScreenOn = true;
	/**
	 * Fetched lazily in stopAlarm; startAlarm always calls stopAlarm first, so it is non-null by
	 * the time setRepeating runs.
	 */
	private AlarmManager _AlarmManager;
	/**
	 * The same id goes to notify and cancel, so each rebuilt home notification replaces the
	 * previous one.
	 */
	private static final int HOME_NOTIFICATION_ID = 1234;
	private WeatherServiceScreenActionReceiver _ServiceScreenActionReceiver;
	/**
	 * 1000 * 60 * 5 = 300,000 ms; used as both the first delay and the repeat interval of the
	 * refresh alarm.
	 */
	private static final long UPDATE_FREQUENCY = 1000 * 60 * 5;
	/**
	 * When this delay passes, the timer task in trackProvider calls stopCurrentLocationFix, so the
	 * location listener never runs longer than this per attempt.
	 */
	private static final long GPS_TIMEOUT_INTERVAL = 1000 * 60 * 2; // wait 2
																		// minutes
																		// for
																		// location
																		// fix
	private static AlertsLinkedHashSet _alertsShown = new AlertsLinkedHashSet();

	/**
	 * Built once in stopAlarm with action WEATHER_SERVICE_UPDATE_ALARM; onStartCommand has no
	 * branch for that action, so it falls to the final else and triggers startWeatherUpdates.
	 */
	private PendingIntent _activeFetchIntent;
	/**
	 * Static broadcast intent (request code -3) used to register location updates; keeping the
	 * same object lets stopCurrentLocationFix pass it to removeUpdates.
	 */
	private static PendingIntent _contentIntent;
	/**
	 * Broadcast intent (request code -9) registered on both providers when no provider is usable;
	 * the STATUS action handled in onStartCommand removes it again.
	 */
	private PendingIntent _lbsStatusIntent;
	/**
	 * A cancelled Timer cannot be scheduled again, which is why trackProvider replaces it with a
	 * new Timer after each cancel.
	 */
	private static Timer _gpsTimer = new Timer();
	/**
	 * True from the moment trackProvider requests updates until stopCurrentLocationFix runs;
	 * startTrackingMyLocation reads it so that the refresh alarm is not restarted while tracking.
	 */
	private static boolean _trackingMyLocation = false;

	/**
	 * Serializes whole runs of startWeatherUpdates; mHomLocSerializer below guards the home
	 * notification holder and the building of alert notifications.
	 */
	private Object mSerializer = new Object();
	private Object mHomLocSerializer = new Object();

	private static final String TAG = "WeatherGadgetService";

	/**
	 * Created lazily by startWeatherUpdates; until then, location updates and widget deletions in
	 * onStartCommand are ignored.
	 */
	private static TwcAccessLayer mDAL;
	/**
	 * Re-read from the access layer on every startWeatherUpdates; when null, the home notification
	 * is cancelled.
	 */
	private static TwcLocation mHomeLocation = null;
	/**
	 * Set by mLocationReceiver; passed to every widget view and used to fill the key of follow-me
	 * widgets when choosing alert settings.
	 */
	private static TwcLocation mFollowMeLocation = null;

	/**
	 * Widget id to cached render state. Entries are created by setInitialGadgetData, removed on
	 * WIDGET_DELETE, and survive startWeatherUpdates, so the old data stays on screen while fresh
	 * data loads.
	 */
	private static HashMap<Integer, WidgetDataHolder> mWidgetViews = new HashMap<Integer, WidgetDataHolder>();
	/**
	 * Location string ("key:typeValue") to widget list, with follow-me widgets under
	 * "**FOLLOW_ME**"; it is cleared and rebuilt by startWeatherUpdates and is also the lock for
	 * every lookup in the receivers.
	 */
	private static LocationsForWidgets mWidgetsForLocs = new LocationsForWidgets();

	/**
	 * Reassigned on each call to getHomeLocationFilter.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * Set in onCreate; the static getAppContext returns null until then.
	 */
	private static Context mApplicationContext;

	/**
	 * startWeatherUpdates loops over exactly three indexes, so adding a provider here also means
	 * raising that loop bound.
	 */
	private final String[] widgetClasses = { "com.weather.Weather.widgets.WeatherGadgetProvider2x2",
			"com.weather.Weather.widgets.WeatherGadgetProvider1x1", "com.weather.Weather.widgets.WeatherGadgetProvider4x1" };

	private Ringtone ringtone;

	/**
	 * The extra is read back under "location" by onStartCommand, which turns it into a follow-me
	 * location through fetchLocationByLatLong.
	 */
	public static void sendLocationUpdate(Context context, Location l) {
		Intent intent = new Intent();
		intent.setAction("com.weather.WEATHER_SERVICE_LOCATION_UPDATE");
		intent.putExtra("location", l);
		context.startService(intent);
	}

	/**
	 * Any action the service does not recognise lands in the final else of onStartCommand and
	 * causes a full refresh.
	 */
	public static void doAction(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		context.startService(intent);
	}

	public static void refresh(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.weather.WIDGET_REFRESH");
		context.startService(intent);
	}

	/**
	 * Needs mHomeLocation to be non-null and the holder to be filled. The status icon id is the
	 * red or green base id plus tempIconOffset, so a clamped temperature of 72 gives base + 72.
	 */
	private void CreateHomeNotification() {
		long when = System.currentTimeMillis();

		int baseLogoImage = 0;

		if (mHomeNotificationDataHolder.isRed)
			baseLogoImage = R.drawable.status_logo_red;
		else
			baseLogoImage = R.drawable.status_logo_green;
		baseLogoImage += mHomeNotificationDataHolder.tempIconOffset;

		// The ticker text is null, so no scrolling text appears when the notification is posted or
		// replaced.
		Notification notification = new Notification(baseLogoImage, null, when);
		notification.contentView = getHomeNotificationRemoteView();

		// With ongoing and no-clear set, the user cannot dismiss it; only
		// removeHomeLocationNotification takes it down.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Set the pending intent for this notification
		Intent notificationIntent = new Intent();
		notificationIntent.setComponent(WeatherController.getControllerComponentName());
		notificationIntent.setAction("com.weather.OPEN_FROM_NOTIFICATION");
		notificationIntent.putExtra("loc", mHomeLocation.getKey());
		notificationIntent.putExtra("type", mHomeLocation.getType());
		notificationIntent.putExtra("entry", "notif");

		// The "start" extra picks the screen that opens: the severe alerts view when the logo is
		// red, the current conditions view otherwise.
		if (mHomeNotificationDataHolder.isRed)
			notificationIntent.putExtra("start", R.id.SevereChickletButton);
		else
			notificationIntent.putExtra("start", R.id.RightNowChicklet);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// A fixed request code with FLAG_UPDATE_CURRENT means each rebuild overwrites the extras
		// of the same pending intent, not a new one.
		notification.contentIntent = PendingIntent.getActivity(mApplicationContext, 1234, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNM = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.notify(HOME_NOTIFICATION_ID, notification);
	}

	/**
	 * Measures the text in the bold default typeface at pixelFont and returns it unchanged if it
	 * fits. Otherwise breakText keeps as many leading characters as fit into the width minus the
	 * width of "...", trims them and appends the ellipsis; for example, a 100 px width with a 12
	 * px ellipsis keeps what fits in 88 px.
	 */
	private static String ellispize(String Text, float pixelWidth, float pixelFont) {
		Paint p = new Paint();
		p.setTextSize(pixelFont);
		p.setTypeface(Typeface.DEFAULT_BOLD);

		float wordPix = p.measureText(Text);
		if (wordPix <= pixelWidth) {
			return Text;
		}

		String ellip = "...";

		float ellipWidth = p.measureText(ellip);

		int indexEnd = p.breakText(Text, true, pixelWidth - ellipWidth, null);

		// If the whole text fits the reduced width, no ellipsis is added.
		if (indexEnd == Text.length())
			ellip = "";

		return Text.substring(0, indexEnd).trim() + ellip;
	}

	public static Context getAppContext() {
		return mApplicationContext;
	}

	/**
	 * The threshold is stored as a string under "twcSevereFilter" and defaults to "99";
	 * updateNotifications lets an alert through when this value is greater than its severity.
	 * Non-numeric text would throw from parseInt.
	 */
	private int getHomeLocationFilter() {
		mPrefs = getSharedPreferences("twcprefs", Context.MODE_PRIVATE);

		String thresh = mPrefs.getString("twcSevereFilter", "99");
		return Integer.parseInt(thresh);
	}

	/**
	 * Severe lines are shown only when the headline array has at least three entries;
	 * updateHomeLocationNotificationWithSevere always makes three, so the lines stay blank only
	 * until the first alerts response arrives.
	 */
	private RemoteViews getHomeNotificationRemoteView() {
		RemoteViews views = new RemoteViews(mApplicationContext.getPackageName(), R.layout.notification);

		int code = mHomeNotificationDataHolder.icon;

		if (mHomeNotificationDataHolder.severeHeadline != null && mHomeNotificationDataHolder.severeHeadline.length > 2) {
			views.setTextViewText(R.id.alert_severe01, mHomeNotificationDataHolder.severeHeadline[0]);
			views.setTextViewText(R.id.alert_severe02, mHomeNotificationDataHolder.severeHeadline[1]);
			views.setTextViewText(R.id.alert_severe03, mHomeNotificationDataHolder.severeHeadline[2]);
		} else {
			views.setTextViewText(R.id.alert_severe01, "");
			views.setTextViewText(R.id.alert_severe02, "");
			views.setTextViewText(R.id.alert_severe03, "");
		}
		// Already clamped to -50..129 by updateHomeLocationNotificationWithCC.
		String temp = Integer.toString(mHomeNotificationDataHolder.temp);

		views.setImageViewResource(R.id.alert_icon, DataConverter.getWeatherIcon(code));
		views.setTextViewText(R.id.alert_title, getResources().getString(R.string.now) + " " + mHomeLocation.getName());
		views.setTextViewText(R.id.alert_temp, temp);
		views.setTextViewText(R.id.alert_conditions, mHomeNotificationDataHolder.text);
		return views;
	}

	/**
	 * The inverse of getLocString: splits at the first ':' and parses the rest as the type value,
	 * so "abc:1" gives key "abc" and the type for 1. A string without ':' makes substring(0, -1)
	 * throw, which is why the follow-me key is kept out of this path.
	 */
	private TwcLocation getLocFromString(String myLoc) {
		int ind = myLoc.indexOf(":");
		String key = myLoc.substring(0, ind);
		int val = Integer.parseInt(myLoc.substring(ind + 1));

		LocationType type = LocationType.getMember(val);

		return mDAL.getLocationFromList(key, type);
	}

	private String getLocString(TwcLocation loc) {
		return loc.getKey() + ":" + loc.getType().getValue();
	}

	/**
	 * Picks the widget with the highest notification filter at this location and copies its
	 * ringtone, vibration, display name and location; on a tie the earlier widget wins. Starting
	 * at -1 means any threshold of 0 or more wins. With no winner, the defaults stay (empty key
	 * and name, thresh -1). A widget without a key takes the follow-me location.
	 */
	private WidgetNotificationDataHolder getNotificationDataForHighestThresholdOfWidgetsAtLoc(WidgetList widgetList) {
		WidgetNotificationDataHolder dh = new WidgetNotificationDataHolder();

		for (Integer widgetId : widgetList) {
			int thresh = WeatherGadgetConfigurePreferences.getGadgetNotificationFilter(mApplicationContext, widgetId);

			if (thresh > dh.thresh) {
				dh.thresh = thresh;
				dh.alertUri = WeatherGadgetConfigurePreferences.getGadgetRingtone(mApplicationContext, widgetId);
				dh.vibrate = WeatherGadgetConfigurePreferences.getGadgetVibrate(mApplicationContext, widgetId);
				dh.name = WeatherGadgetConfigurePreferences.getGadgetDisp(mApplicationContext, widgetId);
				dh.key = WeatherGadgetConfigurePreferences.getGadgetLocKey(mApplicationContext, widgetId);
				dh.type = WeatherGadgetConfigurePreferences.getGadgetLocType(mApplicationContext, widgetId);

				if (dh.key == null && mFollowMeLocation != null) {
					dh.key = mFollowMeLocation.getKey();
					dh.type = mFollowMeLocation.getType();
				}
			}
		}

		return dh;
	}

	/**
	 * Returns null when the widget manager no longer knows the id, for example after the widget is
	 * removed.
	 */
	private String getProviderName(AppWidgetManager awm, int widgetId) {
		AppWidgetProviderInfo ww = awm.getAppWidgetInfo(widgetId);

		if (ww == null)
			return null;

		return ww.provider.getClassName();
	}

	/**
	 * Follow-me widgets are skipped here; their weather is requested from mLocationReceiver once a
	 * fix has been resolved to a location.
	 */
	private void getWeatherData() {

		synchronized (mWidgetsForLocs) {
			for (String loc : mWidgetsForLocs.getLocs()) {
				if (!loc.equals("**FOLLOW_ME**")) {
					getWeatherData(mDAL, getLocFromString(loc), loc);
				}
			}
		}
	}

	/**
	 * Each request carries locString as its token so that the receivers can find the widget list
	 * again; the calls are asynchronous and results arrive through the three receiver fields.
	 * Daily forecasts are fetched only when some widget at this location needs them.
	 */
	private void getWeatherData(TwcAccessLayer twcC, TwcLocation loc, String locString) {
		Log.d("ControllerImpl", "WeatherGadetService.getWeatherData:" + loc + ", " + locString);

		if (loc == null || !isScreenOn) {
			return;
		}

		boolean bDaily = false;
		synchronized (mWidgetsForLocs) {
			bDaily = mWidgetsForLocs.needsDaily(locString);
		}

		CurrentConditionsConnection.request(loc, currentConditionsReceiver, locString, false);
		WeatherAlertsConnection.request(loc, weatherAlertsReceiver, locString, false);
		if (bDaily) {
			DailyForecastConnection.request(loc, dailyForecastReceiver, locString, false);
		}
	}

	/**
	 * Returns -1 for an unknown or missing provider, in which case updateWidget draws nothing.
	 */
	private int getWidgetLayoutId(AppWidgetManager awm, int widgetId) {
		String className = getProviderName(awm, widgetId);

		if (className != null) {
			if (className.equals(WeatherGadgetProvider1x1.class.getName())) {
				return R.layout.gadget_provider1x1;
			} else if (className.equals(WeatherGadgetProvider2x2.class.getName())) {
				return R.layout.gadget_provider2x2;
			} else if (className.equals(WeatherGadgetProvider4x1.class.getName())) {
				return R.layout.gadget_provider4x1;
			}
		}

		return -1;
	}

	/**
	 * 1x1 widgets show no location name; a null class name is treated the same way.
	 */
	private boolean hasloc(String className) {
		if (className != null) {
			if (className.equals(WeatherGadgetProvider1x1.class.getName())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Listens on both GPS and network with zero time and distance limits, so the first fix from
	 * either one sends the STATUS action. onStartCommand then removes these updates and runs a
	 * full refresh.
	 */
	private void registerForLBSBackOn(LocationManager lm) {
		if (_lbsStatusIntent == null) {
			Intent intent = new Intent();
			intent.setAction("com.weather.WEATHER_SERVICE_LOCATION_STATUS");
			_lbsStatusIntent = PendingIntent.getBroadcast(mApplicationContext, -9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _lbsStatusIntent);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _lbsStatusIntent);
	}

	/**
	 * A missing or empty preference gives null, and updateNotifications then plays no sound.
	 */
	private Uri getNotificationRingTonePreferences() {
		String s = TwcPrefs.get().getString(TwcPrefs.Keys.SEVERE_TONE, null);

		if (s == null || s.length() == 0) {
			return null;
		} else {
			return Uri.parse(s);
		}
	}

	private void removeHomeLocationNotification() {
		NotificationManager nm = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(HOME_NOTIFICATION_ID);
	}

	/**
	 * Message code for bound clients; arg1 carries the index into settings_units_list_values.
	 */
	final static public int MSG_UPDATE_UNITS = 1;

	/**
	 * Created with the default Handler constructor during construction, so messages are handled on
	 * the thread that built the service.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}

	/**
	 * Cached render state for one widget, handed to the provider's getView. Fields are filled
	 * piecemeal by updateWithCC, updateWithSevere, updateWithDaily and setGadgetLocData, so a view
	 * may be drawn while some of them are still null. showMessage marks that a status message such
	 * as "loading" or "no GPS" is current.
	 */
	public static class WidgetDataHolder {

		String message = null;
		boolean hasAlert = false;
		boolean isDayTime = false;

		WeatherAlertsData[] alerts;

		DailyForecast dailyF;
		CurrentConditionsData cc;
		int icon;
		String units;
		String text = null;

		boolean showMessage = false;
		String Location = null;
	}

	/**
	 * Latest content of the home notification; cc is kept so updateUnits can rebuild it in new
	 * units without a new fetch.
	 */
	private static class HomeNotificationDataHolder {
		CurrentConditionsData cc;
		public int temp;
		public String text;
		public String[] severeHeadline;
		public boolean isRed;
		public int icon;
		public int tempIconOffset;
	}

	/**
	 * Alert settings of the widget chosen by getNotificationDataForHighestThresholdOfWidgetsAtLoc;
	 * thresh starts at -1 so any real filter value replaces it.
	 */
	private class WidgetNotificationDataHolder {
		public Uri alertUri = null;
		public String key = "";
		public String name = "";
		public int thresh = -1;
		public LocationType type;
		public boolean vibrate = false;
	}

	private static HomeNotificationDataHolder mHomeNotificationDataHolder;

	/**
	 * Clears the cache on a locale change, then does a full reload so that text is fetched again.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		CacheUtils.clearCacheOnLocaleChange();
		// reset the preferences and get the latest and greatest from the dal
		startWeatherUpdates();
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else, since every other method reads the static context.
		mApplicationContext = this.getApplicationContext();
		DynamicConfig config = DynamicConfig.getDynamicConfig(mApplicationContext);
		// The access layer is initialized here and again at the start of each startWeatherUpdates.
		TwcAccessLayer.initialize(mApplicationContext, config.getDS2Key());

		_ServiceScreenActionReceiver = new WeatherServiceScreenActionReceiver();
		IntentFilter ss = new IntentFilter();
		ss.addAction(Intent.ACTION_SCREEN_OFF);
		ss.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on/off broadcasts are delivered only to receivers registered at runtime, hence
		// registration here rather than in the manifest.
		this.registerReceiver(_ServiceScreenActionReceiver, ss);

		if (mHomeNotificationDataHolder == null)
			mHomeNotificationDataHolder = new HomeNotificationDataHolder();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		this.unregisterReceiver(_ServiceScreenActionReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		// The system restarts a sticky service with a null intent; that case is treated like no
		// action and runs a full update.
		if (null != intent) {
			action = intent.getAction();
		}

		if (action == null) {
			this.startWeatherUpdates();
		} else if (action.equals("com.weather.WEATHER_SERVICE_LOCATION_UPDATE")) {
			if (mDAL == null) {
				// the dal isn't up yet ... we can't really do anything with a
				// location update yet
			} else if (!isScreenOn) {
			} else {
				// One fix is enough: tracking stops and the timeout timer is cancelled before the
				// coordinates are resolved to a follow-me location.
				stopCurrentLocationFix();
				Bundle b = intent.getExtras();
				Location l = (Location) b.get("location");

				_gpsTimer.cancel();
				mDAL.fetchLocationByLatLong(l.getLatitude(), l.getLongitude(), "FOLLOWME", mLocationReceiver);
			}
		} else if (action.equals("com.weather.WEATHER_SERVICE_LOCATION_STATUS")) {
			// Only the first status broadcast matters; removing the listener stops further
			// broadcasts before the refresh.
			if (_lbsStatusIntent != null) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_lbsStatusIntent);
			}
			this.startWeatherUpdates();
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			isScreenOn = false;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			isScreenOn = true;
			this.startWeatherUpdates();
		} else if (action.equals("com.weather.WIDGET_DELETE")) {
			if (mDAL != null) {
				Bundle b = intent.getExtras();
				int widgetId = b.getInt("widget_id");

				// delete the widget from our maps
				synchronized (mWidgetsForLocs) {
					// When removeWidgetId returns true, the repeating refresh alarm is also
					// cancelled.
					if (mWidgetsForLocs.removeWidgetId(new Integer(widgetId), mDAL)) {
						this.stopAlarm();
					}
				}
				mWidgetViews.remove(new Integer(widgetId));
			}
		} else if (action.equals("com.weather.WIDGET_REFRESH")) {
			this.startWeatherUpdates();
		} else if (action.equals("com.weather.Weather.LOCATION_CHANGE_EVENT_ACTION")) {
			this.startWeatherUpdates();
		} else if (action.equals("com.weather.Weather.LOCATION_DATA_UPDATE_ACTION")) {
			String key = intent.getStringExtra("com.weather.Weather.LOCATION_KEY");
			// A missing type extra defaults to 0.
			int intT = intent.getIntExtra("com.weather.Weather.LOCATION_TYPE", 0);

			LocationType type = LocationType.getMember(intT);

			// Without the access layer no location can be looked up, so a full update runs
			// instead.
			if (mDAL == null) {
				this.startWeatherUpdates();
				return START_STICKY;
			}

			TwcLocation loc = mDAL.getLocationFromList(key, type);

			if (loc != null) {
				// Refetches only this one location, using the same "key:typeValue" token the
				// receivers expect.
				getWeatherData(mDAL, loc, getLocString(loc));
			}
		} else {
			this.startWeatherUpdates();
		}

		return START_STICKY;
	}

	/**
	 * stopAlarm first makes sure the alarm manager and intent exist and clears any earlier alarm.
	 * RTC alarms do not wake the device; the first one fires five minutes from now.
	 */
	private void startAlarm() {
		stopAlarm();

		_AlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_FREQUENCY, UPDATE_FREQUENCY,
				_activeFetchIntent);
	}

	private void stopAlarm() {
		if (_AlarmManager == null) {
			_AlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}

		if (_activeFetchIntent == null) {
			Intent intent = new Intent(mApplicationContext, WeatherGadgetService.class);
			intent.setAction("com.weather.WEATHER_SERVICE_UPDATE_ALARM");
			_activeFetchIntent = PendingIntent.getService(mApplicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		_AlarmManager.cancel(_activeFetchIntent);
	}

	/**
	 * Rebuilds all widget bookkeeping from scratch: it makes sure the access layer and channel
	 * exist, re-reads the home location, registers each configured widget under its location
	 * string, starts location tracking if any widget follows the device, and then requests weather
	 * for every fixed location.
	 */
	private void startWeatherUpdates() {
		synchronized (mSerializer) {
			DynamicConfig config = DynamicConfig.getDynamicConfig(mApplicationContext);
			TwcAccessLayer.initialize(mApplicationContext, config.getDS2Key());

			if (mDAL == null)
				mDAL = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.FixedLocationWidget);

			mHomeLocation = mDAL.getHomeLocation();

			AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);

			synchronized (mWidgetsForLocs) {
				// Cleared inside the same lock the receivers take, so a late response finds either
				// the old map or the fully rebuilt one.
				mWidgetsForLocs.clear();

				if (mHomeLocation != null)
					mWidgetsForLocs.addHomeLoc(this.getLocString(mHomeLocation));
				else {
					removeHomeLocationNotification();
				}

				for (int i = 0; i < 3; i++) {
					int ids[] = awm.getAppWidgetIds(new ComponentName("com.weather.Weather", widgetClasses[i]));
					for (int k = 0; k < ids.length; k++) {

						int widgetId = ids[k];

						String providerName = getProviderName(awm, widgetId);

						// Widgets with no saved preferences, or whose setup is not finished, are
						// skipped and get neither data nor a location entry.
						if (!WeatherGadgetConfigurePreferences.doesGadgetHaveConfig(mApplicationContext, widgetId)) {
							Log.d(TAG, "No config preferences for gadget: " + widgetId);
							continue;
						}

						if (!WeatherGadgetConfigurePreferences.isGadgetConfigDone(mApplicationContext, widgetId)) {
							Log.d(TAG, "Gadget is being ignored :" + widgetId);
							continue;
						}

						// Makes sure a holder exists; a new one starts with the loading message.
						setInitialGadgetData(awm, widgetId);

						String key = WeatherGadgetConfigurePreferences.getGadgetLocKey(mApplicationContext, widgetId);
						LocationType type = WeatherGadgetConfigurePreferences.getGadgetLocType(mApplicationContext, widgetId);

						// A widget with no saved key follows the device; it is grouped under the
						// follow-me entry and gets its location later.
						if (key == null) {
							mWidgetsForLocs.addFollowMe(widgetId, providerName);
							continue;
						}

						TwcLocation loc = mDAL.getLocationFromList(key, type);

						// The saved location is missing from the access layer's list, so the
						// widget is left out.
						if (loc == null) {
							Log.d(TAG, "WidgetLocation for gadget came back as null: " + widgetId);
							continue;
						}

						// Clears the loading message, sets the display name and redraws before any
						// weather data arrives.
						this.setGadgetLocData(awm, widgetId, loc, hasloc(providerName));

						mWidgetsForLocs.addWidget(getLocString(loc), providerName, widgetId);
					}
				}
				if (mWidgetsForLocs.hasFindMe()) {
					this.startTrackingMyLocation(mApplicationContext);
				}
				// Requests go out while mWidgetsForLocs is held; the receivers take the same lock
				// when results come back.
				getWeatherData();
			}
		}
	}

	/**
	 * An existing holder is returned untouched, so cached weather survives repeated refreshes.
	 */
	private WidgetDataHolder setInitialGadgetData(AppWidgetManager awm, int widgetId) {
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = new WidgetDataHolder();
			dh.showMessage = true;
			dh.message = mApplicationContext.getString(R.string.gadget_loading);

			Integer i = new Integer(widgetId);
			mWidgetViews.put(i, dh);
		}

		return dh;
	}

	/**
	 * Clears any status message, sets isDayTime from the location's time zone and redraws. The
	 * display name prefers the widget's custom name and falls back to the location name; it is set
	 * only for providers that show a location.
	 */
	private void setGadgetLocData(AppWidgetManager awm, int widgetId, TwcLocation loc, boolean bShowLoc) {
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = setInitialGadgetData(awm, widgetId);
		}

		dh.showMessage = false;

		if (loc == null)
			return;

		dh.isDayTime = DataConverter.isDayHighValid(loc.getTimeZone());

		if (bShowLoc) {
			String disp = WeatherGadgetConfigurePreferences.getGadgetDisp(mApplicationContext, widgetId);

			if (disp == null || disp.length() == 0)
				disp = loc.getName();

			if (disp != null)
				dh.Location = disp;
			else
				dh.Location = null;
		}

		updateWidget(awm, dh, widgetId);
	}

	/**
	 * Switches the widget to the "no GPS" message while keeping whatever weather it already holds.
	 */
	private void setGadgetNoGPSData(AppWidgetManager awm, int widgetId) {
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = setInitialGadgetData(awm, widgetId);
		}

		dh.message = mApplicationContext.getString(R.string.gadget_no_gps);
		dh.showMessage = true;

		updateWidget(awm, dh, widgetId);
	}

	/**
	 * Picks the provider's getView by layout id; an unknown layout gives no view, and the widget
	 * is left as it was.
	 */
	private void updateWidget(AppWidgetManager awm, WidgetDataHolder dh, int widgetId) {
		int layoutId = getWidgetLayoutId(awm, widgetId);

		RemoteViews v = null;
		switch (layoutId) {
		case R.layout.gadget_provider1x1:
			v = WeatherGadgetProvider1x1.getView(dh, layoutId, mApplicationContext, widgetId, mFollowMeLocation);
			break;
		case R.layout.gadget_provider2x2:
			v = WeatherGadgetProvider2x2.getView(dh, layoutId, mApplicationContext, widgetId, mFollowMeLocation);
			break;
		case R.layout.gadget_provider4x1:
			v = WeatherGadgetProvider4x1.getView(dh, layoutId, mApplicationContext, widgetId, mFollowMeLocation);
			break;
		}

		if (v != null)
			awm.updateAppWidget(widgetId, v);
	}

	/**
	 * Sets the global units from the array entry at unitIndex (an index out of range throws), then
	 * rebuilds the home notification only if current conditions were already received.
	 */
	public void updateUnits(int unitIndex) {
		String[] unitVals = getApplicationContext().getResources().getStringArray(R.array.settings_units_list_values);

		DataConverter.setUnits(unitVals[unitIndex]);

		synchronized (mHomLocSerializer) {
			if (mHomeNotificationDataHolder != null && mHomeNotificationDataHolder.cc != null && mHomeLocation != null) {
				this.updateHomeLocationNotificationWithCC(mHomeNotificationDataHolder.cc);
			}
		}
	}

	/**
	 * Handles only MSG_UPDATE_UNITS; other message codes are ignored.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UNITS:
				WeatherGadgetService.this.updateUnits(msg.arg1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Always makes three headline slots, blanks them, then fills them from up to the first three
	 * alerts; with five alerts only the first three show. The red or green logo follows bAlert,
	 * and the notification is rebuilt at once.
	 */
	private void updateHomeLocationNotificationWithSevere(List<WeatherAlertsData> arAD, boolean bAlert) {
		synchronized (mHomLocSerializer) {
			if (mHomeNotificationDataHolder == null) {
				mHomeNotificationDataHolder = new HomeNotificationDataHolder();
			}

			mHomeNotificationDataHolder.severeHeadline = new String[3];

			String headline = "";
			for (int i = 0; i < 3; i++) {
				mHomeNotificationDataHolder.severeHeadline[i] = "";
			}

			for (int i = 0; i < arAD.size() && i < 3; i++) {
				headline += arAD.get(i).getHeadline();
				mHomeNotificationDataHolder.severeHeadline[i] = arAD.get(i).getHeadline();
			}

			mHomeNotificationDataHolder.isRed = bAlert; // red logo

			CreateHomeNotification();
		}
	}

	/**
	 * Stores the new forecast in the widget's holder and redraws; a missing holder is created
	 * first.
	 */
	private void updateWithDaily(DailyForecast dailyF, int widgetId) {
		AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = setInitialGadgetData(awm, widgetId);
		}
		String providerName = getProviderName(awm, widgetId);

		// 4x1 widget forecast data
		if (WeatherGadgetProvider4x1.class.getName().equals(providerName)) {
			if (dailyF.size() >= 2) {
				this.updateWidget(awm, dh, widgetId);
			}
		}

		dh.dailyF = dailyF;

		this.updateWidget(awm, dh, widgetId);
	}

	/**
	 * Copies the alerts into an array for the view; an empty list gives a zero-length array with
	 * hasAlert false.
	 */
	private void updateWithSevere(List<WeatherAlertsData> arAD, int widgetId) {
		AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = setInitialGadgetData(awm, widgetId);
		}

		if (arAD.size() > 0) {
			dh.hasAlert = true;
		} else {
			dh.hasAlert = false;
		}

		dh.alerts = new WeatherAlertsData[arAD.size()];

		for (int i = 0; i < arAD.size(); i++) {
			dh.alerts[i] = arAD.get(i);
		}

		this.updateWidget(awm, dh, widgetId);
	}

	/**
	 * The icon code falls back to 25 when the value does not parse. Only 2x2 widgets get the
	 * condition text, shortened to fit gadget_title_width at gadget_cond_font.
	 */
	private void updateWithCC(CurrentConditionsData cc, int widgetId) {
		AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);
		WidgetDataHolder dh = mWidgetViews.get(widgetId);

		if (dh == null) {
			dh = setInitialGadgetData(awm, widgetId);
		}

		String providerName = getProviderName(awm, widgetId);

		dh.icon = 25;
		try {
			dh.icon = Integer.parseInt(cc.getWxIcon());
		} catch (java.lang.NumberFormatException e) {
		}

		dh.showMessage = false;

		// for 2x2 widget text data
		if (WeatherGadgetProvider2x2.class.getName().equals(providerName)) {
			dh.text = ellispize(cc.getText(), mApplicationContext.getResources().getDimension(R.dimen.gadget_title_width),
					mApplicationContext.getResources().getDimension(R.dimen.gadget_cond_font));
		}

		dh.cc = cc;

		this.updateWidget(awm, dh, widgetId);
	}

	/**
	 * Locked on the service. For each alert: if the list includes home and the home filter exceeds
	 * the severity, the home path applies, with sound and vibration the first time a text id is
	 * seen. Otherwise, if the text id is new, the widget with the highest filter decides, and the
	 * id is recorded only when that filter exceeds the severity. With a filter of 3, severity 2
	 * passes and 5 does not.
	 */
	private void updateNotifications(List<WeatherAlertsData> arAD, WidgetList widgetList) {
		synchronized (this) {
			boolean bShowHome = false;
			int thresh = getHomeLocationFilter();
			boolean bShowGadget = false;
			WidgetNotificationDataHolder matched = null;

			boolean containsHome = widgetList.containsHome();

			for (int i = 0; i < arAD.size(); i++) {
				// first branch is for showing home location notification,
				// the second for the gadgets at this location

				if (containsHome && thresh > arAD.get(i).getSeverity().intValue()) {
					bShowHome = true;

					if (!_alertsShown.contains(arAD.get(i).getTextId())) {
						_alertsShown.add(arAD.get(i).getTextId());
						Uri ringtoneUri = getNotificationRingTonePreferences();
						if (ringtoneUri != null) {
							ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
							if (ringtone != null)
								ringtone.play();
						}
						if (TwcPrefs.get().getBoolean(TwcPrefs.Keys.SEVERE_VIBRATE, false)) {
							if (vibrator != null) {
								// 500 milliseconds vibration
								vibrator.vibrate(500);
							}
						}

					}

				} else if (!_alertsShown.contains(arAD.get(i).getTextId())) {
					// matched ends up holding the settings from the last new alert that reached
					// this branch; those settings are used for the widget notification.
					WidgetNotificationDataHolder wdh = getNotificationDataForHighestThresholdOfWidgetsAtLoc(widgetList);
					matched = wdh;

					if (wdh.thresh > arAD.get(i).getSeverity().intValue()) {
						bShowGadget = true;
						_alertsShown.add(arAD.get(i).getTextId());
					}
				}
			}

			// The home notification is rebuilt for every alerts response at a home location, so it
			// turns green again once no alert passes.
			if (containsHome) {
				this.updateHomeLocationNotificationWithSevere(arAD, bShowHome);
			}

			// A widget alert notification is posted only when no alert went to the home
			// notification in this pass.
			if (bShowGadget == true && bShowHome == false) {
				this.updateWidgetNotificationWithSevere(arAD, matched);
			}
		}
	}

	/**
	 * The notification id is the hash of key plus type, so each location gets its own notification
	 * and pending intent, and a new alert for the same location replaces the old one.
	 */
	private void updateWidgetNotificationWithSevere(List<WeatherAlertsData> arAD, WidgetNotificationDataHolder wDH) {
		int id = 0;

		try {
			String r = wDH.key + wDH.type;
			id = r.hashCode();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		synchronized (mHomLocSerializer) {

			RemoteViews views = new RemoteViews(mApplicationContext.getPackageName(), R.layout.notification);

			String loc = wDH.name;
			// Without a display name, the name comes from the access layer's stored location.
			if (loc == null) {
				TwcLocation tLoc = mDAL.getLocationFromList(wDH.key, wDH.type);
				loc = tLoc.getName();
			}

			views.setTextViewText(R.id.alert_title, "Alerts for " + loc);
			views.setTextViewText(R.id.alert_severe01, "");
			views.setTextViewText(R.id.alert_severe02, "");
			views.setTextViewText(R.id.alert_severe03, "");

			views.setImageViewResource(R.id.alert_icon, R.drawable.icon);

			String alertTickerString = "";

			for (int i = 0; i < arAD.size() && i < 3; i++) {
				alertTickerString += arAD.get(i).getHeadline();

				// The second and third lines are reached by adding i to the id of alert_severe01.
				views.setTextViewText(R.id.alert_severe01 + i, arAD.get(i).getHeadline());
			}

			// The ticker shows all listed headlines joined with no separator.
			Notification notification = new Notification(R.drawable.severe_alert_17x17, alertTickerString, System.currentTimeMillis());

			// The sound and vibration come from the chosen widget's settings, not from the home
			// settings.
			if (wDH.vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (wDH.alertUri != null) {
				notification.sound = wDH.alertUri;
			}

			notification.contentView = views;

			// use open from notification intent
			Intent notificationIntent = new Intent();
			notificationIntent.setComponent(WeatherController.getControllerComponentName());
			notificationIntent.setAction("com.weather.OPEN_FROM_NOTIFICATION");
			notificationIntent.putExtra("loc", wDH.key);
			notificationIntent.putExtra("type", wDH.type);
			notificationIntent.putExtra("entry", "notif");
			notificationIntent.putExtra("start", R.id.SevereChickletButton);
			notificationIntent.putExtra("close_notification", R.id.SevereChickletButton);

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notification.contentIntent = PendingIntent.getActivity(mApplicationContext, id, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager mNM = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.notify(id, notification);
		}
	}

	/**
	 * The converted temperature is clamped to -50..129, so 140 becomes 129 and -60 becomes -50;
	 * the same value is the offset added to the status icon id. The icon code falls back to 25
	 * when it does not parse.
	 */
	private void updateHomeLocationNotificationWithCC(CurrentConditionsData cc) {
		synchronized (mHomLocSerializer) {
			if (mHomeNotificationDataHolder == null) {
				mHomeNotificationDataHolder = new HomeNotificationDataHolder();
			}

			mHomeNotificationDataHolder.cc = cc;

			try {
				mHomeNotificationDataHolder.icon = Integer.parseInt(cc.getWxIcon());
			} catch (NumberFormatException e) {
				mHomeNotificationDataHolder.icon = 25;
			}

			mHomeNotificationDataHolder.temp = Math.max(Math.min(DataConverter.convertTemp(cc.getTemp().intValue()), 129), -50);
			mHomeNotificationDataHolder.text = cc.getText();
			mHomeNotificationDataHolder.tempIconOffset = Math.max(Math.min(DataConverter.convertTemp(cc.getTemp().intValue()),
					129), -50);

			CreateHomeNotification();
		}
	}

	/**
	 * Called from the timeout timer's thread as well as from onStartCommand, hence the lock on the
	 * service. The flag is cleared even when no listener was registered.
	 */
	private void stopCurrentLocationFix() {
		synchronized (this) {
			if (_contentIntent != null && _trackingMyLocation) {
				final LocationManager l = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
				l.removeUpdates(_contentIntent);
			}
			_trackingMyLocation = false;
		}
	}

	/**
	 * A null provider is ignored. Each call restarts the two-minute timeout and asks for updates
	 * with zero time and distance limits, so the first fix is delivered as soon as it exists.
	 */
	private void trackProvider(LocationManager l, final String str) {
		if (str != null) {
			if (_contentIntent == null) {
				Intent intent = new Intent();
				intent.setAction("com.weather.WEATHER_SERVICE_LOCATION_UPDATE");
				_contentIntent = PendingIntent.getBroadcast(mApplicationContext, -3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			_gpsTimer.cancel();
			_gpsTimer = new Timer();
			_gpsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					stopCurrentLocationFix();
				}
			}, GPS_TIMEOUT_INTERVAL);

			l.requestLocationUpdates(str, 0, 0, _contentIntent);
			_trackingMyLocation = true;
		}
	}

	/**
	 * Uses the best provider's last known fix, falling back to GPS and then network, and resolves
	 * it at once if the screen is on. It then starts the alarm unless tracking is already on, and
	 * asks for live fixes. With no provider, follow-me widgets show the no-GPS message and the
	 * service waits for a provider to come back. mDAL must already exist.
	 */
	public void startTrackingMyLocation(Context mC) {
		synchronized (this) {
			LocationManager locm = (LocationManager) mC.getSystemService(Context.LOCATION_SERVICE);
			if (locm != null) {

				String locProvider = LocationUtil.getBestProvider(locm);
				if (locProvider != null) {

					Location lastLoc = locm.getLastKnownLocation(locProvider);
					if (lastLoc == null) {
						lastLoc = locm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
					if (lastLoc == null) {
						lastLoc = locm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
					if (lastLoc != null && isScreenOn) {
						mDAL.fetchLocationByLatLong(lastLoc.getLatitude(), lastLoc.getLongitude(), "FOLLOWME", mLocationReceiver);
					}
					// if we are already tracking location the alarm is
					// already running; don't start it more than once
					if (!_trackingMyLocation) {
						startAlarm();
					}
					trackProvider(locm, locProvider);
				} else {
					synchronized (mWidgetsForLocs) {
						WidgetList wl = mWidgetsForLocs.get("**FOLLOW_ME**");

						if (wl != null) {
							AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);
							for (Integer widgetId : wl) {
								setGadgetNoGPSData(awm, widgetId.intValue());
							}
							registerForLBSBackOn(locm);
						}
					}
				}
			}
		}
	}

	/**
	 * Results for a location update the home notification when the list includes home, then each
	 * widget. Errors are ignored, so widgets keep their last data.
	 */
	private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {

		public void onCompletion(CurrentConditionsData data, Object token) {
			synchronized (mWidgetsForLocs) {
				WidgetList wl = mWidgetsForLocs.get((String) token);

				if (wl != null) {
					if (wl.containsHome()) {
						WeatherGadgetService.this.updateHomeLocationNotificationWithCC(data);
					}

					for (Integer widgetId : wl) {
						// The home place's marker (-1) is no widget: skip it.
						if (widgetId.intValue() >= 0)
							WeatherGadgetService.this.updateWithCC(data, widgetId.intValue());
						else
							continue;
					}
				}
			}
		}

		public void onError(String msg, Object token) {

		}
	};

	private final Receiver<List<WeatherAlertsData>> weatherAlertsReceiver = new Receiver<List<WeatherAlertsData>>() {
		public void onCompletion(List<WeatherAlertsData> data, Object token) {
			synchronized (mWidgetsForLocs) {
				WidgetList wl = mWidgetsForLocs.get((String) token);
				if (wl != null) {
					// Notifications are handled before the widgets redraw, once per response for
					// the whole location.
					WeatherGadgetService.this.updateNotifications(data, wl);
					for (Integer widgetId : wl) {
						// The home place's marker (-1) is no widget: skip it.
						if (widgetId.intValue() >= 0)
							WeatherGadgetService.this.updateWithSevere(data, widgetId.intValue());
						else
							continue;
					}
				}
			}
		}

		@Override
		public void onError(String msg, Object token) {

		}
	};

	/**
	 * Forecast responses go only to the widgets at that location; errors are ignored.
	 */
	private final Receiver<DailyForecast> dailyForecastReceiver = new Receiver<DailyForecast>() {
		@Override
		public void onCompletion(DailyForecast dailyForecast, Object token) {
			synchronized (mWidgetsForLocs) {
				WidgetList wl = mWidgetsForLocs.get((String) token);

				if (wl != null) {

					for (Integer widgetId : wl) {
						// The home place's marker (-1) is no widget: skip it.
						if (widgetId.intValue() >= 0)
							WeatherGadgetService.this.updateWithDaily(dailyForecast, widgetId.intValue());
						else
							continue;
					}
				}
			}
		}

		@Override
		public void onError(String msg, Object token) {
		}
	};

	/**
	 * Turns a resolved device fix into the stored follow-me location and refreshes every follow-me
	 * widget. Responses with anything other than exactly one result are ignored.
	 */
	private LocationReceiver mLocationReceiver = new LocationReceiver() {

		public void onCompletion(TwcLocations result, Object token) {
			TwcLocation[] arL = result.getResults();
			if (arL.length == 1) {

				TwcLocation loc = arL[0];

				if (loc == null)
					return;

				AppWidgetManager awm = AppWidgetManager.getInstance(mApplicationContext);

				synchronized (mWidgetsForLocs) {

					WidgetList wl = mWidgetsForLocs.get("**FOLLOW_ME**");

					if (wl != null) {
						Iterator<Integer> it = wl.iterator();

						// Reset so the stored follow-me location is read from the access layer
						// afresh for each response.
						mFollowMeLocation = null;

						while (it.hasNext()) {
							int widgetId = it.next().intValue();

							if (mFollowMeLocation == null)
								mFollowMeLocation = mDAL.getFollowMeLocation();

							if (mFollowMeLocation == null) { // we don't have
																// a follow me
																// location yet,
																// so save it
								mFollowMeLocation = mDAL.saveFollowMeLocation(loc);
								mDAL.setFollowMeLocation(mFollowMeLocation);
							} else if (!mFollowMeLocation.equals(loc)) { // if
																			// it
																			// changed
																			// ..
																			// replace
																			// it
								if (mFollowMeLocation.getFromFollowMe()) {
									mDAL.deleteLocation(mFollowMeLocation);
								}
								mFollowMeLocation = mDAL.saveFollowMeLocation(loc);
								mDAL.setFollowMeLocation(mFollowMeLocation);
							}

							// Shows the new location name, then requests weather under the
							// follow-me token so the receivers find these widgets.
							WeatherGadgetService.this.setGadgetLocData(awm, widgetId, mFollowMeLocation,
									WeatherGadgetService.this.hasloc(WeatherGadgetService.this.getProviderName(awm, widgetId)));

							WeatherGadgetService.this.getWeatherData(mDAL, mFollowMeLocation, "**FOLLOW_ME**");

						}
					}
				}
			}
		}

		// Errors leave the current follow-me location and widgets as they were.
		public void onError(String msg, ErrorId errorId, Object token) {

		}
	};
}
