/*
 * Fetches a ping file by URL through a one-entry FileCacheWrapper kept in the app directory rather
 * than the cache directory, expiring after 10 minutes. The loader uses RequestParams with no
 * arguments. request sends the URL through FileConnection with an extra true flag. isHtml and
 * isValidPing inspect a file that has already been downloaded.
 */
package com.weather.requests;

import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.fileconnections.FileConnection;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.Assert;

public class PingConnection {
	private static final String CACHE_ID = "PING";
	private static final int EXPIRATION_IN_MINUTES = 10;
	private static final int MAXIMUM_SIZE = 1;
	private static final CacheWrapper<String, String> cache;

	private static final WrapperAwareLoader<String, String> fetch;
	static {
		fetch = new FileConnectionLoader(new RequestParams());
		cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
				CACHE_ID, FileCacheWrapper.FileCacheDirectory.APP_DIR, null);
	}

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private PingConnection() {
	}

	/**
	 * Returns true if any line contains "<html" in any letter case. A missing file yields false,
	 * and a read error yields whatever was found before it.
	 */
	public static boolean isHtml(File file) {
	 	boolean isHtml = false;
	  //See if we got an HTML page
	  //Get a BufferedReader on the file
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(file));
			String str;
			try {
				// readLine runs before the isHtml test, so one more line is read after a match
				// before the loop stops.
				while ((str = in.readLine()) != null && !isHtml) {
					isHtml = str.toLowerCase().contains("<html");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		return isHtml;
	}

	/**
	 * Valid only when the first line is exactly "ping", with no trim and case-sensitive. An empty
	 * file gives a null line, and a missing file leaves str null, so both return false.
	 */
	public static boolean isValidPing(File pingFile) {
		BufferedReader in;
		String str = null;
		try {
			in = new BufferedReader(new FileReader(pingFile));

			try {
				str = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		boolean isValid = false;
		if (str != null && str.equals("ping")) {
			isValid = true;
		}
		
		return isValid;
	}

	public static void request(String url, Receiver<String> receiver, Object userData) {

		// validate paramters
		boolean validParams = (url != null && receiver != null);
		Assert.assertTrue("PingConnection request:", validParams);

		// request the products
		FileConnection.request(url, cache, receiver, userData,
				true);
	}
}
