package com.comscore.metrics;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.comscore.analytics.DAx;
import com.comscore.measurement.Measurement;
import com.comscore.utils.Permissions;
import com.comscore.utils.Queue;
import com.comscore.utils.Storage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Request extends AsyncTask<URL, Integer, Integer> implements RequestInterface {
	private HttpURLConnection conn;
	private Measurement measurement;

	public Request(Measurement measurement) {
		this.measurement = measurement;
	}

	/**
	 * A connected Wi-Fi network is enough; otherwise the mobile network's state decides. A null
	 * context or service ends up as false.
	 */
	public Boolean availableConnection() {
		try {
		    ConnectivityManager connMgr = 
		            (ConnectivityManager) DAx.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		        if (wifi != null && wifi.isConnected()) {
		            return true;
		        }
		        else if (mobile != null) return mobile.isConnected();
			
			return false;		
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	protected Integer doInBackground(URL... url) {
		try {
			conn = (HttpURLConnection) url[0].openConnection();
			return conn.getResponseCode();
		} catch (IOException e) {
			// Pixel request not successful - terminate the request.
			return 400;
		}
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		// Runs after the background call. Dequeuing drops this request and sends the next one in
		// the queue.
		conn.disconnect();
		Queue.getInstance().dequeue();

		// If successful, save timeout.
		if (responseCode.equals(HttpURLConnection.HTTP_OK)) {
			// The packed measurement is stored only for an HTTP 200 response.
			Storage.getInstance().set("lastTimeout", measurement.pack());
		} 
	}

	public URL process() {
		return process(DAx.getInstance().getPixelURL());
	}

	public URL process(String pixelURL) {
		// Anything past 2048 characters is cut, so a 2100-character string keeps its first 2048.
		String data = pixelURL.concat(measurement.pack());
		
		// Trim data to at most 2048 characters
		if (data.length() > 2048) {
			data = data.substring(0, 2048);
		}
		
		// Convert the string to a URL type
		URL request = null;
		
		try {
			request = new URL(data);
		} catch (MalformedURLException e) {
			return null;
		}
		
		return request;
	}

	@SuppressWarnings("unchecked")
	public void send() {
        // Check if the running device is the emulator, and disable network stack test.
        if ("sdk".equals(Build.PRODUCT)) {
            // On the emulator the connectivity check is skipped and the request is always sent.
            execute(process());
        } else {
        	// Device must be a physical device; perform network stack test.
        	if (Permissions.check(Manifest.permission.ACCESS_NETWORK_STATE)) {
        		if (availableConnection()) {
        			execute(process());
        		} else {
        			// Connection is not available; dequeue this entry.
        			Queue.getInstance().dequeue();
        		}
        	} else {
        		// Permission not granted; cannot test connection.
        		execute(process());
        	}
        }
	}
}
