/*
 * Reads the NetworkInfo extra from a connectivity broadcast and, when its subtype is LTE, passes
 * the receiving context to ControllerImpl.setNewFeaturesAvailable; any other subtype is ignored.
 */
package com.weather.Weather.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class VerizonLTEBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (ni.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
             ControllerImpl.getInstance().setNewFeaturesAvailable(context);
        }
    }
}
