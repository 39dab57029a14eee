/*
 * Fetches overlay tiles by URL through a file-backed cache shared by all callers. The static
 * initializer builds the loader and a FileCacheWrapper with a size limit of 500 and an expiration
 * of 60 minutes. request validates its arguments and passes them, with the cache, to
 * FileConnection. breakCache lets callers invalidate that shared cache.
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

public class OverlayTileConnection {
	private static final String CACHE_ID = "TILESERVER";
	private static final int EXPIRATION_IN_MINUTES = 60;
	private static final int MAXIMUM_SIZE = 500;
    private static final int RETRIES = 5;
	private static final CacheWrapper<String, String> cache;

	private static final WrapperAwareLoader<String, String> fetch;
    /**
     * Static initializers run in textual order, so params is set before the static block below
     * reads it; declaring it after that block would pass null to the loader.
     */
    private static RequestParams params = new RequestParams(RequestMethod.GET, RETRIES);
	static {
		fetch = new FileConnectionLoader(params);
		cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
				CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR, null);
	}


    public static void breakCache(){
         // The cache is static, so this drops cached tiles for every caller at once, not just one
         // request.
         cache.invalidateCache();
    }

	public static void request(String url, Receiver<String> receiver, Object userData) {

		// validate paramters
		boolean validParams = (url != null && receiver != null);
		Assert.assertTrue("OverlayTile request:", validParams);

		// request the products
		FileConnection.request(url, cache, receiver, userData);
	}
}
