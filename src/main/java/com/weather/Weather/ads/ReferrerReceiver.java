package com.weather.Weather.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer that the market sends with com.android.vending.INSTALL_REFERRER.
 * DynamicConfig reports it as the distribution source.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	private static final String PREF_NAME = "twcprefs";
	private static final String PREF_REFERRER = "referrer";

	/**
	 * @return the stored referrer, or null when none was received
	 */
	public static String retrieveReferralParams(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_REFERRER, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_REFERRER, referrer)
					.commit();
		}
	}
}
