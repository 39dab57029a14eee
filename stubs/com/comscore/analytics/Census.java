// Stand-in for the analytics SDK's Census: starts the session measurement. It sets the SDK up and queues a
// start measurement, which the SDK's own Queue and Request send as a GET to the census pixel URL.
package com.comscore.analytics;

import android.content.Context;

import com.comscore.measurement.Measurement;
import com.comscore.utils.Queue;

public class Census {
	private static final String PIXEL_URL = "http://census.example/pixel?";
	private static Census instance = null;

	private Census() {
	}

	public static Census getInstance() {
		if (Census.instance == null) {
			Census.instance = new Census();
		}

		return Census.instance;
	}

	/** The publisher secret is never sent. */
	public void notifyStart(Context context, String clientId, String publisherSecret) {
		DAx.getInstance().setAppContext(context.getApplicationContext());
		DAx.getInstance().setPixelURL(PIXEL_URL);

		Measurement start = new Measurement();
		start.setLabel("client", clientId);
		start.setLabel("event", "start");
		Queue.getInstance().enqueue(start);
	}
}
