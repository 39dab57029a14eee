package com.weather.dal.cache;

import java.util.concurrent.ExecutionException;

/**
 * Gets one key from a cache on the calling thread.
 */
public class SynchronousExecutor<K, V> {
    private final K key;
    private final CacheWrapper<K, V> cache;

    public SynchronousExecutor(K key, CacheWrapper<K, V> cache) {
        this.key = key;
        this.cache = cache;
    }

    public V execute(boolean forceRefresh) throws ExecutionException {
        return cache.execute(key, forceRefresh);
    }
}
