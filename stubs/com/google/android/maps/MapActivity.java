// Stand-in for the device maps library's MapActivity: the Activity a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** Subclasses tell whether they display route information. */
	protected abstract boolean isRouteDisplayed();
}
