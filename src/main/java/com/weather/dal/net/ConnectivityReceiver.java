package com.weather.dal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weather.dal.util.Global;

/**
 * Listen for broadcast changes in connectivity.
 */
public final class ConnectivityReceiver extends BroadcastReceiver
{
	/**
	 * Broadcasts that arrive before the global context is set are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Global.getContext() == null)
		{
			// Because broadcast receivers can arrive at weird times.
			return;
		}
	}
}
