package com.weather.dal.cache;

import java.util.concurrent.ExecutionException;

/**
 * A cache that loads what it lacks.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface CacheWrapper<K, V> {
    /**
     * Returns the value for the key, loading it when absent, or always when forceRefresh is set.
     */
    public V execute(K key, boolean forceRefresh) throws ExecutionException;

    public void invalidateCache();

    public void invalidateKey(K key);

    public void refreshItem(K key);
}
