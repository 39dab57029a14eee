// Stand-in for the sign-in SDK's AsyncFacebookRunner: service requests made off the UI thread. No sign-in
// service is had, so each request reports, on a background thread, that the service cannot be reached.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onIOException(new IOException("No sign-in service is available for " + graphPath), null);
			}
		}.start();
	}
}
