package com.weather.dal.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A cache whose loader also gets the caller's source object for the value being built, and the
 * cacheVersion given to the constructor. Loading runs on the calling thread.
 */
public class SimpleCache<K, V> {

    public interface SimpleLoader<K, V> {
        public V load(K key, Object cacheVersion, Object source);
    }

    private final Cache<K, V> cache;
    private final SimpleLoader<K, V> loader;
    private final Object cacheVersion;

    public SimpleCache(int expireMinutes, int maxSize, SimpleLoader<K, V> loader, Object cacheVersion) {
        this.cache = CacheBuilder.newBuilder().ticker(MemCacheWrapper.ELAPSED_REALTIME).maximumSize(maxSize).expireAfterWrite(expireMinutes, TimeUnit.MINUTES).build();
        this.loader = loader;
        this.cacheVersion = cacheVersion;
    }

    public V retrieve(final K key, final Object source) {
        try {
            return cache.get(key, new Callable<V>() {
                @Override
                public V call() {
                    return loader.load(key, cacheVersion, source);
                }
            });
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }
}
