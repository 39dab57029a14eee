/*
 * Obtains one location fix and hands it to a LocationHandler. calculate picks a provider through
 * LocationUtil, shows a toast, schedules a timeout message and registers this object for updates.
 * The first onLocationChanged while a request is running removes the updates, cancels the timeout
 * and forwards the location. If the timeout message arrives first, it removes the updates and
 * shows a timeout toast instead. lock guards isExecuting and locationManager between these
 * callbacks.
 */
package com.weather.Weather.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.weather.Weather.R;

public class MyLocation implements LocationListener {

	public static interface LocationHandler {
		public void onLocationChanged(Location loc);
	}

	private final LocationHandler handler;
	private final Context context;
	private final LocationListener listener;
	private LocationManager locationManager;
	protected static final int TIMEOUT = 5000;
	protected static final int GPS_TIMEOUT = 30000;
	protected static final int GPS_TIMEOUT_MESSAGE = 1;
	/**
	 * Set to true by calculate. Cleared on a fix, on the timeout or on a provider being disabled,
	 * so a late fix or timeout finds it false and is ignored.
	 */
	private Boolean isExecuting;
	private final Object lock = new Object();

	public MyLocation(final LocationHandler handler, final Context context) {
		this.handler = handler;
		this.context = context;
		listener = this;

		isExecuting = false;
	}

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds this object. It acts only while a request is still running.
     */
    private final Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        	if (msg.what == GPS_TIMEOUT_MESSAGE) {
        		synchronized (lock) {
        			if (null != locationManager && isExecuting) {
        				locationManager.removeUpdates(listener);
        				isExecuting = false;
        				locationManager = null;
            			Toast.makeText(context, R.string.lbs_timeout, Toast.LENGTH_SHORT).show();        				
        			}
				}
        		
        	}
        }
    };

	public void calculate() {

		synchronized (lock) {
			isExecuting = true;
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

            final String provider = LocationUtil.getBestProvider(locationManager);
            // Returns without scheduling a timeout or requesting updates.
            if (provider == null) {
                Toast.makeText(context, R.string.no_provider_available, Toast.LENGTH_LONG).show();
                return;
            } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            	// we have to get some fixes to give an accurate fix
    			Toast.makeText(context, R.string.location_gps_fix, Toast.LENGTH_LONG).show();
    			
    			// to keep things from being stuck, we fail after 30 seconds if we don't get a location.
    			mHandler.sendEmptyMessageDelayed(GPS_TIMEOUT_MESSAGE, GPS_TIMEOUT);
            } else {
            	// to keep things from being stuck, we fail after 30 seconds if we don't get a location.
    			Toast.makeText(context, R.string.location_other_fix, Toast.LENGTH_LONG).show();
    			// Both branches wait GPS_TIMEOUT, 30000 ms, before the timeout message fires.
    			mHandler.sendEmptyMessageDelayed(GPS_TIMEOUT_MESSAGE, GPS_TIMEOUT);
            }

            // A minimum time and distance of 0 accept every update the provider sends. Only the
            // first one is acted on, because onLocationChanged removes the updates.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
	}

	@Override
	public void onLocationChanged(Location loc) {
		synchronized (lock) {
			// Example: a fix at 10 s forwards the location and cancels the 30 s timeout. A second
			// fix delivered before removal finds isExecuting false and is dropped.
			if (null != locationManager && isExecuting) {
				locationManager.removeUpdates(this);
				// cancel any messages waiting for timeouts if we found a good location
				mHandler.removeMessages(GPS_TIMEOUT_MESSAGE);

				handler.onLocationChanged(loc);
			}
			
			// Cleared even when the check fails, so any stray update leaves no request marked as
			// running.
			locationManager = null;
			isExecuting = false;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The pending timeout message is not removed here. When it fires, handleMessage finds
		// locationManager null and does nothing.
		if (null != locationManager) {
			locationManager.removeUpdates(this);
		}
		isExecuting = false;
		locationManager = null;

		Toast.makeText(context, R.string.unable_to_determine_location,
				Toast.LENGTH_LONG).show();
		return;
	}

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
