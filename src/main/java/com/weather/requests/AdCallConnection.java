/*
 * Downloads ad creatives by URL into a disk cache in the cache directory that keeps one file for
 * five minutes. It loads through GET request parameters with a retry count of three and passes the
 * downloaded file's path to the caller's receiver.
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

public class AdCallConnection {
	private static final String CACHE_ID = "ADCALL";
	/**
	 * Ad creatives: only the newest one is kept on disk, for 5 minutes.
	 */
	private static final int EXPIRATION_IN_MINUTES = 5;
	private static final int MAXIMUM_SIZE = 1;
	private static final int RETRIES = 3;
	private static final CacheWrapper<String, String> cache;

	private static final WrapperAwareLoader<String, String> fetch;
	static {
		// The loader must exist before the cache, which wraps it.
		fetch = new FileConnectionLoader(new RequestParams(RequestMethod.GET, RETRIES));
		cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
				CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR, null);
	}

	/**
	 * The receiver gets the path of the downloaded file.
	 */
	public static void request(String url, Receiver<String> receiver, Object userData) {

		// validate paramters
		boolean validParams = (url != null && receiver != null);
		// Throws AssertionFailedError when url or receiver is null, so no request is made without
		// both.
		Assert.assertTrue("AdCall request:", validParams);

		// request the products
		FileConnection.request(url, cache, receiver, userData);
	}
}
