package com.weather.Weather.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weather.Weather.util.TWCUncaughtExceptionHandler;

/**
 * Class WeatherController; used by the initial screen
 * to dispatch the flow either weather or weather and maps.
 */
public class WeatherController extends Activity {

	private static final String TAG = "WeatherController";

	/**
	 * Set once in the static initializer, before any instance exists; only areMapsAvailable reads
	 * it.
	 */
	private static boolean mMapsAvailable = false;

	protected static Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = null;

	/*
	 * Make an attempt to generically check if google maps are available on the platform.
	 */
	static {
	  // Catching Throwable covers errors, such as a class that fails to link, as well as
	  // exceptions; either means no maps.
	  try {
		MapControllerWrapper.checkAvailable();
	    mMapsAvailable = true;
	  } catch (Throwable t) {
		  Log.i(TAG, "No Maps!!");
		  mMapsAvailable = false;
	  }
	  // Registered at class load; onCreate repeats the null check, so this field registers the
	  // handler at most once.
	  if (sUncaughtExceptionHandler == null) {
		  sUncaughtExceptionHandler = TWCUncaughtExceptionHandler.getInstanceAndRegister();
  	  }
	}

	
	/**
	 * To check if the current flavor and platform can display map.
	 * @return true if current can display map.
	 */
	public static boolean areMapsAvailable() {
		return mMapsAvailable;
	}	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // register uncaught exception handler
		if (sUncaughtExceptionHandler == null) {
    	   sUncaughtExceptionHandler = TWCUncaughtExceptionHandler.getInstanceAndRegister();
    	}
		
		// Trampoline activity: it starts the controller for this flavor and finishes at once, so
		// it stays off the back stack.
		Intent intent = new Intent();
		Log.d(TAG, getComponentName().flattenToString());
		intent.setComponent(getControllerComponentName());
		startActivity(intent);
		finish();
	}
  

	/**
	 * to get controller-component name that can handle current flavor/platform
	 * @return ComponentName
	 */
	public static ComponentName getControllerComponentName() {
		// Both names are fixed strings; renaming either controller class or the package breaks
		// this dispatch.
		if (areMapsAvailable()) {
			return new ComponentName("com.weather.Weather", "com.weather.Weather.activity.WeatherAndMapsController");  // with map
		} else {
			return new ComponentName("com.weather.Weather", "com.weather.Weather.activity.WeatherOnlyController");  // without map
		}
	}  

	
}
