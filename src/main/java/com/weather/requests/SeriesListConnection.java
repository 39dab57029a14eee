/*
 * Fetches series lists by URL through a file-backed cache shared by every caller. The static
 * initializer wires a loader using GET with RETRIES of 3 into a FileCacheWrapper with a size limit
 * of 30 and an expiration of 15 minutes in the cache directory. request asserts a non-null url and
 * receiver, then delegates to FileConnection with that cache.
 */
package com.weather.requests;

import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.fileconnections.FileConnection;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestMethod;
import com.weather.dal.net.RequestParams;

import junit.framework.Assert;

public class SeriesListConnection {
	private static final String CACHE_ID = "SERIES_LIST";
	private static final int EXPIRATION_IN_MINUTES = 15;
	private static final int MAXIMUM_SIZE = 30;
	private static final int RETRIES = 3;
	private static final CacheWrapper<String, String> cache;

	/**
	 * Protected, unlike the cache, so code in this package or in subclasses can reach the loader
	 * directly.
	 */
	protected static final WrapperAwareLoader<String, String> fetch;
	static {
		fetch = new FileConnectionLoader(new RequestParams(RequestMethod.GET, RETRIES));
		cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
				CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR, null);
	}

	public static void request(String url, Receiver<String> receiver, Object userData) {

		// validate paramters
		boolean validParams = (url != null && receiver != null);
		Assert.assertTrue("SeriesList request:", validParams);

		// request the products
		FileConnection.request(url, cache, receiver, userData);
	}
}
