package com.weather.dal.fileconnections;

import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.net.Receiver;

/**
 * Asynchronous file download through a file cache: the receiver gets the local file's path.
 */
public final class FileConnection {

    private FileConnection() {
    }

    public static void request(String url, CacheWrapper<String, String> cache, Receiver<String> receiver,
            Object userData) {
        request(url, cache, receiver, userData, false);
    }

    /**
     * @param forceRefresh true to download again even when a cached file exists
     */
    public static void request(String url, CacheWrapper<String, String> cache, Receiver<String> receiver,
            Object userData, boolean forceRefresh) {
        new AsynchronousExecutor<String, String>(url, cache, receiver, userData).execute(forceRefresh);
    }
}
