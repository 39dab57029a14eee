/*
 * Geocodes a free-text query. fetch formats the request URL, and an AsynchronousExecutor resolves
 * it through an in-memory cache keyed by that URL, holding up to ten replies for five minutes. On
 * a miss the cache's loader sends a GET with a retry count of three and parses the JSON body into
 * a GoogleGeocodeResponse, which goes to the caller's receiver.
 */
package com.weather.requests;

import com.weather.dal.GoogleGeocodeResponse;
import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.MemCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestMethod;
import com.weather.dal.net.RequestParams;

import org.apache.http.HttpResponse;

/**
 * Free-text geocoding, the fallback of the location search. Replies are cached per query.
 */
public final class GoogleGeoCodeConnection {
    /**
     * The query goes in as given: callers pass it already URL-encoded.
     */
    private static final String URL = "http://geocode.example/maps/geo?q=%s&output=json&sensor=false";
    private static final int MAXIMUM_SIZE = 10;
    private static final int EXPIRATION_IN_MINUTES = 5;
    private static final int RETRIES = 3;

    private static final WrapperAwareLoader<String, GoogleGeocodeResponse> fetch = new WrapperAwareLoader<String, GoogleGeocodeResponse>() {
        private final RequestParams requestParams = new RequestParams(RequestMethod.GET, RETRIES);

        @Override
        public GoogleGeocodeResponse load(String url) {
            HttpResponse httpResponse = new NetRequest(url, requestParams).run();
            // The finally block makes consumeContent run whether parsing returns or throws.
            try {
                return NetRequest.fromJson(httpResponse, GoogleGeocodeResponse.class);
            } finally {
                NetRequest.consumeContent(httpResponse);
            }
        }
    };

    private static final CacheWrapper<String, GoogleGeocodeResponse> cache = MemCacheWrapper.newCache(fetch,
            MAXIMUM_SIZE, EXPIRATION_IN_MINUTES);

    private GoogleGeoCodeConnection() {
    }

    public static void fetch(String encodedQuery, Receiver<GoogleGeocodeResponse> receiver, Object userData) {
        // The query is a format argument, not part of the format string, so its percent escapes
        // pass through as given: "Atlanta%2C+GA" yields q=Atlanta%2C+GA. Identical queries form
        // the same URL and so share one cache entry.
        new AsynchronousExecutor<String, GoogleGeocodeResponse>(String.format(URL, encodedQuery), cache, receiver,
                userData).execute(false);
    }
}
