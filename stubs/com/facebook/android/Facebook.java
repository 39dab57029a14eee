// Stand-in for the sign-in SDK's Facebook session. No sign-in service is had, so no user is ever
// signed in: authorize reports to the listener that the sign-in dialog cannot be shown.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("No sign-in service is available for app " + mAppId));
	}

	/** No sign-in activity is ever started, so no result belongs to this session. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Ends the session; no user is signed in, so there is nothing to end. */
	public String logout(Context context) throws MalformedURLException, IOException {
		return "true";
	}
}
