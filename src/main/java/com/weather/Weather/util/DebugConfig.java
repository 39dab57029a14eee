/*
 * Keeps debug settings in a private preferences file, copies them to and from a settings screen,
 * and answers lookups for the weather host, a forced ad value and a proxy. Each lookup first
 * checks the general test mode flag; while it is off, the lookup returns the production host or
 * null and ignores every other setting. Looked-up values are cached in static fields, and every
 * write path clears those caches so the next lookup re-reads the file. The ad server choice is
 * also synced both ways with the separate twcAdPrefs file and DynamicConfig.
 */
package com.weather.Weather.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.EditText;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.dal.net.ConnectionManager;

/**
 * Wrapper for All Debug config options
 */
public final class DebugConfig {
	
	// Ad Server Key to store in SharedPreferences
	public static final String PREF_KEY_AD_SERVER = "adServer"; //$NON-NLS-1$
	/**
	 * Stored ad and weather server flags use true for production, which is also the default when
	 * the key is absent.
	 */
	public static final boolean PREF_VALUE_PRODUCTION = true;
	
	// Weather Server Key to store in SharedPreferences
	public static final String PREF_KEY_WEATHER_SERVER = "weatherServer"; //$NON-NLS-1$
	public static final String WEATHER_SERVER_TEST = "qcds0b01.dev.weather.com";
	public static final String WEATHER_SERVER_PRODUCTION = "wxdata.weather.com";
	
	// Force specific ad in ad request Key to store in SharedPreferences
	public static final String PREF_KEY_APPEND_AD = "isSpecificAd"; //$NON-NLS-1$
	/**
	 * True means no forced ad (the No button) and is the default, so nothing has to be saved for
	 * no specific ad value to be sent.
	 */
	public static final boolean PREF_VALUE_APPEND_AD_NONE = true;
	
	// Value for PREF_KEY_APPEND_AD
	public static final String PREF_KEY_APPEND_AD_VALUE = "adValue"; //$NON-NLS-1$
	
	// Force proxy for all network communications
	public static final String PREF_KEY_PROXY = "isProxy"; //$NON-NLS-1$
	/**
	 * True means no proxy (the No button) and is the default when nothing has been saved.
	 */
	public static final boolean PREF_VALUE_PROXY_NONE = true;
	
	// Value for PREF_KEY_PROXY
	public static final String PREF_KEY_PROXY_VALUE = "proxyValue"; //$NON-NLS-1$
	
	/**
	 * Master switch: while false or unset, every getter below ignores the other debug settings.
	 */
	public static final String PREF_KEY_GENERAL_TEST_MODE = "generalTestMode"; //$NON-NLS-1$
	
	public static final String PREFS_FILE_DEBUG  = "twc.debug"; //$NON-NLS-1$
	
	
	/**
	 * Lazily filled caches where null means not read yet; each write path calls resetCaches so the
	 * next getter re-reads the preferences.
	 */
	private static String sWeatherServer = null;
	private static String sAppendSpecificAdValue = null;
	private static String sProxy = null;
	private static Boolean sTestMode = null;
	
	private static final String DYNAMIC_CONFIG_PREF_NAME = "twcAdPrefs"; //$NON-NLS-1$
	private static final String DYNAMIC_CONFIG_PREF_AD_TEST_MODE = "adTest"; //$NON-NLS-1$
	
	/**
	 * Removes every saved debug key with a synchronous commit and drops the caches, so later
	 * lookups see the defaults: test mode off, production host, no ad value and no proxy.
	 */
	public static void clearPersistence(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_DEBUG, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();			
		resetCaches();
	}

	/**
	 * Pushes the ad server choice into DynamicConfig: outside test mode it always selects PROD,
	 * whatever is saved, and inside test mode the saved flag decides, e.g. adServer=false gives
	 * TEST. Test mode is read through the cache, so a caller that changes the mode must update
	 * sTestMode first.
	 */
	private static void copyDynamicConfigAdModeFromDebugPrefs(Context context, SharedPreferences debugPrefs) {
		boolean prodAdServer = true;
		Boolean enableTestMode = getGeneralTestMode(context);
		if (enableTestMode != null && enableTestMode) {
			prodAdServer = debugPrefs.getBoolean(PREF_KEY_AD_SERVER, PREF_VALUE_PRODUCTION);	
		}
		DynamicConfig.setTestMode(context, prodAdServer ? DynamicConfig.PROD : DynamicConfig.TEST);
		
	}
	/**
	 * Reverse sync: reads adTest from the twcAdPrefs file and saves its negation as the ad server
	 * flag, so adTest=true saves false (test) and a missing key saves true (production),
	 * overwriting any ad choice already in the debug file.
	 */
	private static void copyDynamicConfigAdModeToDebugPrefs(Context context, SharedPreferences debugPrefs) {
		SharedPreferences prefs = context.getSharedPreferences(DYNAMIC_CONFIG_PREF_NAME, Context.MODE_PRIVATE);
		boolean adTest = prefs.getBoolean(DYNAMIC_CONFIG_PREF_AD_TEST_MODE, false);		
		Editor editor = debugPrefs.edit();
		editor.putBoolean(PREF_KEY_AD_SERVER, !adTest);
		editor.commit();				
		resetCaches();
	}

	public static void copyFromPersistenceToUi(Activity activity) {

		SharedPreferences debugPrefs = activity.getSharedPreferences(PREFS_FILE_DEBUG, Context.MODE_PRIVATE);
		// Synced first so the ad radio group below shows the mode currently in effect rather than
		// an older saved choice.
		copyDynamicConfigAdModeToDebugPrefs(activity, debugPrefs);
		
		UiUtil.populateRadioGroup(activity, R.id.radioGroupAd, debugPrefs, PREF_KEY_AD_SERVER, PREF_VALUE_PRODUCTION, R.id.buttonAdProd, R.id.buttonAdTest);
		UiUtil.populateRadioGroup(activity, R.id.radioGroupWeather, debugPrefs, PREF_KEY_WEATHER_SERVER, PREF_VALUE_PRODUCTION, R.id.buttonWeatherProd, R.id.buttonWeatherTest);
		
		// The checked id returned here is passed on with the Yes button id, so each text field is
		// linked to the state of its own group.
		int checkId = UiUtil.populateRadioGroup(activity, R.id.radioGroupAppendAd, debugPrefs, PREF_KEY_APPEND_AD, PREF_VALUE_APPEND_AD_NONE, R.id.buttonAppendAdNo, R.id.buttonAppendAdYes);
		UiUtil.linkRadioGroupToEditText(activity, checkId, R.id.etAppendAdRequestValue, R.id.buttonAppendAdYes);
		
		UiUtil.populateEditField(activity, R.id.etAppendAdRequestValue, debugPrefs, PREF_KEY_APPEND_AD_VALUE);
		
		checkId = UiUtil.populateRadioGroup(activity, R.id.radioGroupProxy, debugPrefs, PREF_KEY_PROXY, PREF_VALUE_PROXY_NONE, R.id.buttonProxyNo, R.id.buttonProxyYes);
		UiUtil.linkRadioGroupToEditText(activity, checkId, R.id.etProxyValue, R.id.buttonProxyYes);
		
		UiUtil.populateEditField(activity, R.id.etProxyValue, debugPrefs, PREF_KEY_PROXY_VALUE);
		

	}

	/**
	 * When save is false nothing is written, shown or reset.
	 */
	public static void copyFromUiToPersistence(boolean save, Activity activity ) {
		if(!save){
			return;
		}
		Toast.makeText( activity, R.string.save, Toast.LENGTH_SHORT ).show();
		
		SharedPreferences debugPrefs = activity.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);
		Editor editor = debugPrefs.edit();

		// Each flag is true when the production or No button is selected, matching the
		// PREF_VALUE_* conventions above.
		editor.putBoolean(DebugConfig.PREF_KEY_AD_SERVER,UiUtil.isRadioButtonSelected(activity, R.id.radioGroupAd, R.id.buttonAdProd) );
		editor.putBoolean(DebugConfig.PREF_KEY_WEATHER_SERVER, UiUtil.isRadioButtonSelected(activity, R.id.radioGroupWeather, R.id.buttonWeatherProd));
		editor.putBoolean(DebugConfig.PREF_KEY_APPEND_AD, UiUtil.isRadioButtonSelected(activity, R.id.radioGroupAppendAd, R.id.buttonAppendAdNo));
		editor.putBoolean(DebugConfig.PREF_KEY_PROXY, UiUtil.isRadioButtonSelected(activity, R.id.radioGroupProxy, R.id.buttonProxyNo));
		

		editor.putString(DebugConfig.PREF_KEY_APPEND_AD_VALUE, ((EditText) activity.findViewById(R.id.etAppendAdRequestValue)).getText().toString().trim());
		editor.putString(DebugConfig.PREF_KEY_PROXY_VALUE, ((EditText) activity.findViewById(R.id.etProxyValue)).getText().toString().trim());
		editor.commit();
		// Order matters: the commit lands before the ad mode is pushed and the caches are cleared,
		// so getProxy re-reads the new values and the connection manager gets the proxy host, or
		// null when the proxy or test mode is off.
		copyDynamicConfigAdModeFromDebugPrefs(activity, debugPrefs);
		resetCaches();
		ConnectionManager.triggerProxyChange(getProxy(activity));
	}
	
	public static Boolean getGeneralTestMode(Context context){
		if(sTestMode == null){
			SharedPreferences debugPrefs = context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);				
			// A missing key reads as false; once filled, the cache stays non-null until
			// resetCaches.
			sTestMode =new Boolean(debugPrefs.getBoolean(PREF_KEY_GENERAL_TEST_MODE, false));
		}
		
		return sTestMode;
	}
	
	public static void setGeneralTestMode(Context context,boolean testMode){
		SharedPreferences debugPrefs = context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);	
		Editor editor = debugPrefs.edit();		
		editor.putBoolean(PREF_KEY_GENERAL_TEST_MODE, testMode);
		editor.commit();
		// Set before syncing so copyDynamicConfigAdModeFromDebugPrefs sees the new mode instead of
		// the cached one; resetCaches then clears it, and the next read comes from the committed
		// preference.
		sTestMode = testMode;
		copyDynamicConfigAdModeFromDebugPrefs(context, debugPrefs);
		resetCaches();
	}


	public static String getWeatherServer(Context context) {
		Boolean enableTestMode = getGeneralTestMode(context);
		// With test mode off this returns the production host without reading or filling the
		// cache.
		if (enableTestMode == null || !enableTestMode) {
			return WEATHER_SERVER_PRODUCTION;
		}
		if(sWeatherServer == null){
			SharedPreferences debugPrefs = context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);

			final boolean useProdServer = debugPrefs.getBoolean(DebugConfig.PREF_KEY_WEATHER_SERVER, DebugConfig.PREF_VALUE_PRODUCTION);

			// Example: test mode on and weatherServer saved as false gives the test host, which
			// stays cached until the next reset.
			sWeatherServer = useProdServer ? WEATHER_SERVER_PRODUCTION : WEATHER_SERVER_TEST;
		}
		
		return sWeatherServer;
	}
	
	public static String getSpecificAdValue(Context context) {		
		Boolean enableTestMode = getGeneralTestMode(context);
		if (enableTestMode == null || !enableTestMode) {
			return null;
		}
		if(sAppendSpecificAdValue == null){
			SharedPreferences debugPrefs = context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);			

			final boolean isSpecificAd = debugPrefs.getBoolean(DebugConfig.PREF_KEY_APPEND_AD, DebugConfig.PREF_VALUE_APPEND_AD_NONE);

			// A true flag (No, or unset) caches the empty string, which stands for no ad value and
			// still counts as filled, so the preferences are not read again.
			sAppendSpecificAdValue = isSpecificAd ? "" : debugPrefs.getString(DebugConfig.PREF_KEY_APPEND_AD_VALUE, "").trim();
		}
		// Empty maps to null, so choosing Yes with a blank or whitespace-only field also yields
		// null.
		if(!"".equals(sAppendSpecificAdValue)){
			return sAppendSpecificAdValue;
		}
		return null;
	}
	
	public static String getProxy(Context context) {
		
		Boolean enableTestMode = getGeneralTestMode(context);
		if (enableTestMode == null || !enableTestMode) {
			return null;
		}
		
		if(sProxy == null){		
			SharedPreferences debugPrefs = context.getSharedPreferences(DebugConfig.PREFS_FILE_DEBUG, Context.MODE_PRIVATE);			
			final boolean noProxy = debugPrefs.getBoolean(DebugConfig.PREF_KEY_PROXY, DebugConfig.PREF_VALUE_PROXY_NONE);
			// Same scheme as the ad value: a true noProxy flag caches an empty string, a saved
			// value of only spaces trims to empty too, and both are returned as null below.
			sProxy = noProxy ? "" : debugPrefs.getString(DebugConfig.PREF_KEY_PROXY_VALUE, "").trim();			
		}
		
		
		if(!"".equals(sProxy)){
			return sProxy;
		}
		
		return null;
	}
	
	/**
	 * Clears the test mode cache as well, so every getter re-reads the preferences on its next
	 * call.
	 */
	private static void resetCaches() {
		sWeatherServer = null;
		sAppendSpecificAdValue = null;
		sProxy = null;
		sTestMode = null;
	}
}
