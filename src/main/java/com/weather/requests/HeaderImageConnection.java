/*
 * Downloads header images by URL into a disk cache in the cache directory holding up to thirty
 * files for a day, and passes each file's path to the receiver. checkVersion compares a remote
 * version property with the version last stored in private shared preferences. When they differ,
 * it invalidates the cache and then stores the new version, so the cache is dropped once per
 * change of that property.
 */
package com.weather.requests;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.weather.Weather.data.Constants;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.fileconnections.FileConnection;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestMethod;
import com.weather.dal.net.RequestParams;
import com.weather.properties.TwcPropertiesResource;

import junit.framework.Assert;

/**
 * Header images, kept on disk for a day. The image set has a version (remote property
 * "header_image_version"): when it differs from the one stored with the app, the cached images
 * are dropped.
 */
public class HeaderImageConnection {
	private static final String CACHE_ID = "HEADER_IMAGE";
	private static final String VERSION_PROPERTY = "header_image_version";
	private static final int EXPIRATION_IN_MINUTES = 24 * 60;
	private static final int MAXIMUM_SIZE = 30;
	private static final int RETRIES = 3;
	private static final CacheWrapper<String, String> cache;

	private static final WrapperAwareLoader<String, String> fetch;
	static {
		fetch = new FileConnectionLoader(new RequestParams(RequestMethod.GET, RETRIES));
		cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
				CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR, null);
	}

	public static void checkVersion(Activity activity) {
		String version = TwcPropertiesResource.getString(VERSION_PROPERTY);
		SharedPreferences prefs = activity.getSharedPreferences(Constants.VERSIONS_PREF_NAME, Context.MODE_PRIVATE);
		// Example: property "3" with stored "2", or with nothing stored, clears the cache and
		// stores "3"; stored "3" does nothing. If the property is unset in both bundled and
		// fetched properties, the cache is left alone.
		if (version != null && !version.equals(prefs.getString(Constants.PREF_HEADER_IMAGE_VERSION, null))) {
			cache.invalidateCache();
			// The version is stored only after invalidation, so the next call with the same value
			// leaves the cache untouched.
			prefs.edit().putString(Constants.PREF_HEADER_IMAGE_VERSION, version).commit();
		}
	}

	/**
	 * The receiver gets the path of the downloaded image.
	 */
	public static void request(String url, Receiver<String> receiver, Object userData) {
		boolean validParams = (url != null && receiver != null);
		// Fails with AssertionFailedError when url or receiver is null, before anything is
		// requested.
		Assert.assertTrue("HeaderImage request:", validParams);
		FileConnection.request(url, cache, receiver, userData);
	}
}
