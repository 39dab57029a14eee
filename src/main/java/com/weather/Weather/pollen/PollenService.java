/*
 * Schedules a daily pollen check for the home location and posts a notification when a forecast
 * pollen value is above a fixed threshold. doAction sets a repeating alarm that starts this
 * service with the POLLEN_UPDATE action. onCreate initializes the access layer and loads the home
 * location, and onStartCommand then requests pollen data. The data comes back through
 * pollenAlertsReceiver into updatePollenNotifications, which decides whether to call
 * CreatePollenNotification. The static set of shown alerts, the static settings holder and the
 * static application context are shared across instances and with other classes through
 * getAppContext.
 */
package com.weather.Weather.pollen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.WeatherController;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.Weather.util.TwcPrefs;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.PollenConnection;
import com.weather.dal.data.PollenData;
import com.weather.dal.net.Receiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class PollenService extends Service {
	private static final String POLLEN_UPDATE = "com.weather.POLLEN_UPDATE";
	/**
	 * Holds hash codes of locations already alerted for; getPollenData skips any location in it,
	 * and onStartCommand empties it before each request.
	 */
	private static Set<Integer> _pollenAlertsShown = new HashSet<Integer>();

	/**
	 * Set in onCreate and returned by getAppContext, so it is null until the service has been
	 * created once.
	 */
	private static Context mApplicationContext = null;
	private TwcLocations.TwcLocation mHomeLocation = null;
	/**
	 * Created lazily in updatePollenNotifications, which must run before CreatePollenNotification
	 * reads it.
	 */
	private static PollenNotificationDataHolder mPollenNotificationDataHolder;

	/**
	 * Pollen request results are delivered here and passed straight to updatePollenNotifications;
	 * an error produces no notification.
	 */
	private final Receiver<List<PollenData>> pollenAlertsReceiver = new Receiver<List<PollenData>>() {
		@Override
		public void onCompletion(List<PollenData> data, Object requestId) {
			updatePollenNotifications(data);
		}

		// ignore errors, just don't show notification
		public void onError(String errorMessage, Object requestId) {
		}		
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplicationContext = this.getApplicationContext();
		TwcAccessLayer.initialize(this.getApplicationContext(), DynamicConfig.getDynamicConfig(this).getDS2Key());
		
		mHomeLocation = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.FixedLocationWidget).getHomeLocation();	
		
		stopSelf();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null if the system restarts the service, so it is checked before
		// reading the action.
		if (intent != null) {
			String action = intent.getAction();
			if (mHomeLocation != null && action.equals(POLLEN_UPDATE)) {
				// Cleared before the request so the shown-alerts check in getPollenData passes for
				// this alarm run.
				_pollenAlertsShown.clear();
				getPollenData(mHomeLocation);
			}
		}

		// The service is not recreated after being killed; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	public static void doAction(Context context, String action) {
		if (action != null) {
			// A non-null action marks the controller as having scheduled pollen checks from a
			// reboot.
			ControllerImpl.setIsPollenFromReboot(true);
		}
		
		Calendar calendar = Calendar.getInstance();
		Random rgen = new Random();
		AlarmManager am = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);

		// Fire the alarm daily at a random time between 9:01 and 9:30 AM
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		// nextInt(30) gives 0 to 29, so the minute is 1 to 30 and the second 1 to 30; for example
		// 14 and 5 give 9:15:06 today.
		calendar.set(Calendar.MINUTE, 1 + rgen.nextInt(30));
		calendar.set(Calendar.SECOND, 1 + rgen.nextInt(30));
		Intent intentToFire = new Intent(context, PollenService.class);
		intentToFire.setAction(POLLEN_UPDATE);

		// Request code 0 and FLAG_UPDATE_CURRENT mean each call matches the same PendingIntent, so
		// a new call replaces the earlier alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set it up
		am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pendingIntent);

	}

	private void CreatePollenNotification() {
		Notification notification = new Notification(
				R.drawable.icon_pollen_alert, null, System.currentTimeMillis());
		int notificationId = 0;
		try {
			// The id is the hash of the location key joined with its type, so later alerts for the
			// same location replace the earlier notification. If reading the location fails,
			// nothing is posted.
			notificationId = (mHomeLocation.getKey() + 
					mHomeLocation.getType()).hashCode();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (mPollenNotificationDataHolder.alertUri != null)
			notification.sound = mPollenNotificationDataHolder.alertUri;

		if (mPollenNotificationDataHolder.vibrate == true)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.contentView = getPollenNotificationRemoteView();
		Intent myIntent = new Intent();
		myIntent.setComponent(WeatherController
				.getControllerComponentName());
		myIntent.setAction("com.weather.OPEN_FROM_NOTIFICATION");
		myIntent.putExtra("loc", mHomeLocation.getKey());
		myIntent.putExtra("type", mHomeLocation.getType());
		myIntent.putExtra("entry", "notif");

		myIntent.putExtra("pollen_notification", "yes");
		// Both extras carry the pollen button id, which the controller reads to pick its starting
		// view and to close the notification.
		myIntent.putExtra("start",
				R.id.PollenChickletButton);
		myIntent.putExtra("close_notification",
				R.id.PollenChickletButton);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The notification id doubles as the request code, so each location gets its own
		// PendingIntent.
		PendingIntent pendingItent = PendingIntent.getActivity(
				mApplicationContext, notificationId, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingItent == null) {
			return;
		}

		notification.contentIntent = pendingItent;
		((NotificationManager) mApplicationContext
				.getSystemService(NOTIFICATION_SERVICE)).notify(
				notificationId, notification);
	}

	private String getLocString(TwcLocations.TwcLocation location) {
		// Builds "key:typeValue", which is passed as the request id for the pollen request.
		return location.getKey() + ":" + location.getType().getValue();
	}

	private Uri getNotificationRingTonePreferences() {
		Uri rv = null;
		String path = TwcPrefs.get().getString(TwcPrefs.Keys.POLLEN_TONE, null);
		// A missing or empty preference returns null, which leaves the notification sound unset.
		if (path == null || path.length() == 0) {
			return null;
		}
		rv = Uri.parse(path);
		return rv;
	}

	private void getPollenData(TwcLocations.TwcLocation location) {
		// A request is made only when pollen notifications are enabled, this location has not been
		// alerted since the last reset, and the controller reports pollen for it.
		if (TwcPrefs.get().getBoolean(
				TwcPrefs.Keys.POLLEN_NOTIFICATION, false) == true
				&& !(_pollenAlertsShown.contains(location.hashCode()))) {
			if (ControllerImpl.isPollenAvailable(location)) {
				PollenConnection.request(location, pollenAlertsReceiver,
					getLocString(location), false);
			}
		}
	}

	private RemoteViews getPollenNotificationRemoteView() {
		RemoteViews remoteViews = new RemoteViews(mApplicationContext
				.getPackageName(), R.layout.pollen_notification);
		TimeZone timeZone = mHomeLocation.getTimeZone();
		// The time is formatted in the home location's zone, for example "9:15 AM".
		SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
		formatter.setTimeZone(timeZone);
		String timeString = formatter.format(new Date(System
				.currentTimeMillis()));
		remoteViews.setTextViewText(R.id.city, mHomeLocation.getCity() + ",");
		remoteViews.setTextViewText(R.id.state, mHomeLocation.getState());
		remoteViews.setTextViewText(R.id.time, timeString);
		return remoteViews;
	}

	private void updatePollenNotifications(List<PollenData> data) {
		// Locks on this instance so concurrent result callbacks do not interleave holder updates.
		synchronized (this) {
			boolean showAlert = false;
			if (mPollenNotificationDataHolder == null) {
				mPollenNotificationDataHolder = new PollenNotificationDataHolder();
			}

			// Only every fourth entry is checked: with ten entries, indices 0, 4 and 8. The first
			// day value above thresh sets the alert and records the location, and an empty list
			// gives no alert.
			for (int i = 0; i < data.size(); i += 4) {
				PollenData pd = data.get(i);
				if (pd.getDay().getValue().intValue() > mPollenNotificationDataHolder.thresh) {
					showAlert = true;
					_pollenAlertsShown.add(new Integer(mHomeLocation.hashCode()));
					break;
				}
			}

			// Tone and vibrate preferences are read again on every result, so changes take effect
			// without restarting the service.
			mPollenNotificationDataHolder.alertUri = getNotificationRingTonePreferences();
			mPollenNotificationDataHolder.vibrate = TwcPrefs.get().getBoolean(
					TwcPrefs.Keys.POLLEN_VIBRATE, false);
			if (showAlert)
				CreatePollenNotification();
		}
	}

	public static Context getAppContext() {
		return mApplicationContext;
	}

	private static class PollenNotificationDataHolder {
		public Uri alertUri = null;
		/**
		 * Values are compared with a strict greater-than, so 3 or more triggers an alert and 2
		 * does not.
		 */
		public int thresh = 2;
		public boolean vibrate = false;
	}
}
