/*
 * Hosts the map-capable screen by extending MapActivity and forwarding lifecycle, menu, dialog,
 * key, search, configuration and ad callbacks to the object returned by
 * ControllerImpl.getInstance(). isRouteDisplayed is the only callback answered locally. The base
 * class runs first for create, window attachment, configuration change and pause. The delegate
 * acts first for start, resume, stop, destroy, state saving, new intents and activity results. Key
 * and search events never reach the base class, so the delegate's answer is final.
 */
package com.weather.Weather.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.weather.Weather.ads.AdMethods;

/**
 * Controller activity for the 'Weather & Maps' flavor; delegates to ControllerImpl.
 */
public class WeatherAndMapsController extends MapActivity implements AdMethods {
	
	/**
	 * Satisfies AdMethods by passing the logSession flag unchanged to the delegate and returning
	 * its properties as-is.
	 */
	@Override
	public AdProperties getAdProperties(boolean logSession){
		return ControllerImpl.getInstance().getAdProperties(logSession);
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// Fixed answer for MapActivity that no route is drawn; it does not consult the delegate.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		ControllerImpl.getInstance().onActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ControllerImpl.getInstance().onAttachedToWindow();

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Unlike the other callbacks, this calls a static ControllerImpl method and hands over
		// this activity, after the base class has applied the new configuration.
		ControllerImpl.onConfigurationChanged(newConfig, this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The delegate's outcome is discarded and false is returned, letting the platform continue
		// normal context-menu processing; WeatherOnlyController returns the base result instead.
		ControllerImpl.getInstance().onContextItemSelected(item);
		
		return false;
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The delegate receives the saved state (null on a fresh start) together with this
		// activity, only after the required super.onCreate.
		ControllerImpl.getInstance().onCreate(savedInstanceState, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {

		// Dialog creation for every id is left wholly to the delegate, whose result goes straight
		// to the platform.
		return ControllerImpl.getInstance().onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ControllerImpl.getInstance().onCreateOptionsMenu(menu);
		
	return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		ControllerImpl.getInstance().onDestroy();

		super.onDestroy();

		
	}

	/*
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// super.onKeyDown is never called, so default key handling is skipped and the delegate's
		// boolean alone tells the platform whether the key was consumed.
		return ControllerImpl.getInstance().onKeyDown(keyCode, event);
		
	
	}
	

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int,
	 * android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
				
		// Only the base class's return value reaches the platform; the delegate's is dropped.
		ControllerImpl.getInstance().onMenuItemSelected(featureId, item);
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {

		ControllerImpl.getInstance().onNewIntent(intent);

		super.onNewIntent(intent);

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsMenuClosed(android.view.Menu)
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {

		ControllerImpl.getInstance().onOptionsMenuClosed(menu);

		super.onOptionsMenuClosed(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ControllerImpl.getInstance().onPause();

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// The base onPrepareDialog is not invoked, so per-showing preparation rests entirely with
		// the delegate.
		ControllerImpl.getInstance().onPrepareDialog(id, dialog);
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		ControllerImpl.getInstance().onPrepareOptionsMenu(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		ControllerImpl.getInstance().onResume();

		super.onResume();

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// The delegate gets outState before the base class adds the view hierarchy state to the
		// same bundle.
		ControllerImpl.getInstance().onSaveInstanceState(outState);
		
		super.onSaveInstanceState(outState);

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		// The platform search UI is not started here; the delegate's boolean is reported as
		// whether search was launched.
		return ControllerImpl.getInstance().onSearchRequested();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
				
		ControllerImpl.getInstance().onStart();
				
		super.onStart();

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		ControllerImpl.getInstance().onStop();

		super.onStop();
	}

}
