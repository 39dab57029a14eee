package com.weather.dal.net;

import android.util.Log;

import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;

import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;

/**
 * Runs a network request asynchronously without caching.
 */
public class UnCachedConnection implements CacheWrapper<String, HttpResponse>{
    private final NetRequest request;
    private final AsynchronousExecutor<String, HttpResponse> executor;

    /**
     * @param url      url to request
     * @param receiver receiver of the response
     * @param userData user data passed to the receiver
     */
    public UnCachedConnection(final String url, final Receiver<HttpResponse> receiver, final Object userData) {
        // Default parameters: GET and 3 retries.
        this.request = new NetRequest(url, new RequestParams());
        this.executor = new AsynchronousExecutor<String, HttpResponse>(url, this, receiver, userData);
    }

    /**
     * Runs the request and consumes the response content.
     *
     * @param input
     * @param useCache
     * @return the response
     * @throws ExecutionException
     */
    @Override
    public HttpResponse execute(final String input, final boolean useCache) throws ExecutionException {
        // input and useCache are ignored; this always runs the request built for the constructor's
        // url.
        final HttpResponse response = this.request.run();
        NetRequest.consumeContent(response);
        return response;
    }

    @Override
    public void invalidateCache() {
        // There is no cache behind this wrapper, so every cache operation throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void invalidateKey(final String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void refreshItem(final String key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Submit the asynchronous request for execution.
     * Does not use the cache.
     */
    public void submit() {
        Log.d("DAL", "UnCachedConnection" + this.request.getUrl());
        this.executor.execute(true);
    }
}
