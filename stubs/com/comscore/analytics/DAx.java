// Stand-in for the analytics SDK's DAx: the process-wide settings its requests, storage and permission checks read.
package com.comscore.analytics;

import android.content.Context;

public class DAx {
	private static DAx instance = null;

	private Context appContext;
	private String pixelURL;

	private DAx() {
	}

	public static DAx getInstance() {
		if (DAx.instance == null) {
			DAx.instance = new DAx();
		}

		return DAx.instance;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	/** The base URL the packed measurements are appended to. */
	public String getPixelURL() {
		return pixelURL;
	}

	public void setPixelURL(String pixelURL) {
		this.pixelURL = pixelURL;
	}
}
