package com.weather.dal.cache;

import com.google.common.cache.CacheLoader;

/**
 * Loads cache misses; knows the wrapper it loads for (a file loader writes into its directory).
 */
public abstract class WrapperAwareLoader<K, V> extends CacheLoader<K, V> {
    private CacheWrapper<K, V> wrapper;

    void setWrapper(CacheWrapper<K, V> wrapper) {
        this.wrapper = wrapper;
    }

    protected CacheWrapper<K, V> getWrapper() {
        return wrapper;
    }
}
