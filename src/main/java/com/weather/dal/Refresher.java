/*
 * Runs one background refresh loop that requests current conditions for saved locations one at a
 * time and broadcasts an update as each request completes. start creates the single instance. Its
 * constructor registers a screen on/off receiver and launches a handler thread, and that thread
 * builds the handler and schedules the first pass one period later. RefreshTask then reposts
 * itself on that handler indefinitely, while the screen receiver flips the shared paused flag that
 * each pass checks before requesting.
 */
package com.weather.dal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.net.Receiver;
import com.weather.dal.util.Global;

import java.util.List;
import java.util.TimerTask;

public class Refresher
{
	/**
	 * Created only by start and null until then, which isPaused reports as paused.
	 */
	private static Refresher INSTANCE = null;
	/**
	 * Milliseconds between cycles: 330000 ms, five and a half minutes. It is also the delay before
	 * the very first pass.
	 */
	private static final long REFRESH_PERIOD = 330000L;
	/**
	 * Assigned on the refresh thread inside RefresherThread.run, so it stays null until that
	 * thread has started.
	 */
	private Handler handler;
	private boolean paused;
	private final RefreshTask refreshTask;
	private final ScreenStateReceiver screenState = new ScreenStateReceiver();

	private Refresher()
	{
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		Global.getContext().registerReceiver(screenState, screenFilter);

		paused = false;
		HandlerThread thread = new RefresherThread("Refresh Thread");
		// The task must exist before thread.start, because the thread's run posts refreshTask as
		// soon as it begins.
		refreshTask             = new RefreshTask();
		thread.start();
	}

	public static boolean isPaused()
	{
		return (INSTANCE != null) ? INSTANCE.paused : true;
	}

	/**
	 * Called from the conditions receiver's completion. The key and numeric type let listeners
	 * tell which location's data changed.
	 */
	public static void sendNotification(TwcLocations.TwcLocation currentLocation)
	{
		Context context = Global.getContext();
		Intent  intent  = new Intent();
		intent.setAction("com.weather.Weather.LOCATION_DATA_UPDATE_ACTION");
		String key  = currentLocation.getKey();
		int    type = currentLocation.getType().getValue();
		intent.putExtra("com.weather.Weather.LOCATION_KEY", key);
		intent.putExtra("com.weather.Weather.LOCATION_TYPE", type);
		context.sendBroadcast(intent);
	}

	public static void start()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new Refresher();
		}
	}

	/**
	 * Posted to the handler as a Runnable rather than scheduled on a Timer, and each run reposts
	 * itself.
	 */
	private class RefreshTask extends TimerTask
	{
		private static final long STAGGER = 2000;
		private final Receiver<CurrentConditionsData> currentConditionsReceiver;
		/**
		 * Slot index from 0 to 9 into the location list. Slots past the list's size request
		 * nothing but still take their 2000 ms stagger.
		 */
		private int                                   locNum;

		private RefreshTask()
		{
			locNum = 0;
			currentConditionsReceiver =
				new Receiver<CurrentConditionsData>()
				{
					public void onCompletion(CurrentConditionsData currentConditionsData,
											 Object                userData)
					{
						// The request passes the location itself as userData, so this cast
						// recovers it.
						sendNotification((TwcLocations.TwcLocation)userData);
					}

					public void onError(String error, Object userData)
					{
						Log.e("DAL", "Refresh Failure:" + error);
					}
				};
		}

		/**
		 * The action to be performed by this timer task.
		 */
		@Override public void run()
		{
			if (!paused)
			{
				List<TwcLocations.TwcLocation> locations = LocationList.INSTANCE.getAllLocations();
				// Because locNum wraps at 10, only list indices 0 to 9 are ever refreshed.
				if (locNum < locations.size())
				{
					TwcLocations.TwcLocation location = locations.get(locNum);
					Log.i("DAL", "*Starting a refresh for:" + location);
					Log.i("ControllerImpl", "*Starting a refresh for:" + location);
					CurrentConditionsConnection.request(location, currentConditionsReceiver, location,
														false);
				}
			}
			// Ten slots spaced by STAGGER; after the last one wait a full refresh period
			long delay = ((locNum == 9) ? REFRESH_PERIOD : STAGGER);

			handler.postAtTime(this, SystemClock.uptimeMillis() + delay);
			// For example, slot 9 schedules the next run 330000 ms later and wraps locNum to 0, so
			// one cycle is nine 2000 ms gaps plus one full period.
			locNum = (locNum + 1) % 10;
		}
	}

	private class RefresherThread extends HandlerThread
	{
		RefresherThread(String name)
		{
			super(name);
		}

		@Override public void run()
		{
			// prepare must come before the no-argument Handler is built, because that handler
			// binds to the current thread's looper.
			Looper.prepare();
			handler = new Handler()
			{
				@Override public void handleMessage(Message msg)
				{
				}
			};

			long refreshTime = SystemClock.uptimeMillis() + REFRESH_PERIOD;
			handler.postAtTime(refreshTask, refreshTime);

			// Blocks for the life of the thread, running each posted refresh task.
			Looper.loop();
		}
	}

	private class ScreenStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				// Read by RefreshTask.run on the refresh thread. While it is set, passes skip the
				// request but still reschedule and advance locNum.
				paused = true;
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				paused = false;
			}
		}
	}
}
