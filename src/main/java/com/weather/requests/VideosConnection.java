/*
 * Requests video JSON as a string through FileConnection, backed by a file cache. A loader with
 * three GET retries fills it on a miss. Up to 120 entries, each kept ten minutes, live in the app
 * cache directory under the VIDEO id.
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

public final class VideosConnection {

    private static final int MAXIMUM_SIZE = 120;
    private static final int EXPIRATION_IN_MINUTES = 10;
    private static final int RETRIES = 3;
    private static final String CACHE_ID = "VIDEO";
    private static final CacheWrapper<String,String> cache;
    private static final  WrapperAwareLoader<String, String> fetch;

    static{
        fetch = new FileConnectionLoader(new RequestParams(RequestMethod.GET,RETRIES));

        // cache responses on disk in the app's cache directory
        cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
                CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR,null);
    }

    /**
     * Private so that this static-only class is never instantiated.
     */
    private VideosConnection() {
    }

    public static void request(String jsonUrl, Receiver<String> rec,Object userData){
        // A null URL or receiver makes the assertion throw before FileConnection is called.
        boolean valid = (jsonUrl != null && rec != null);
        Assert.assertTrue("Videos request:", valid);
        FileConnection.request(jsonUrl,cache,rec,userData);
    }
}
