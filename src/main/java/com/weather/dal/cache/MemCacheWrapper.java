/*
 * Puts a Guava LoadingCache behind CacheWrapper. The constructor sets the maximum size, the expiry
 * after write, the elapsed-realtime ticker, optional soft values and an optional removal listener,
 * then passes itself to the loader so the loader can reach its wrapper. Lookups go through
 * execute. When forceRefresh is set, execute drops the entry first so that cache.get calls the
 * loader again. The other methods map directly onto Guava's invalidate, invalidateAll and refresh.
 */
package com.weather.dal.cache;

import android.os.SystemClock;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.base.Ticker;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * In-memory cache of at most maxSize entries, each kept expireMinutes after it was loaded. Time is
 * the device's elapsed-realtime clock.
 */
public final class MemCacheWrapper<K, V> implements CacheWrapper<K, V> {

    public enum Policy {
        SOFT_REFERENCES
    }

    /**
     * Elapsed realtime keeps counting during deep sleep and ignores wall-clock changes, so an
     * entry loaded before the device slept still expires on schedule; SimpleCache shares this
     * ticker.
     */
    static final Ticker ELAPSED_REALTIME = new Ticker() {
        @Override
        public long read() {
            return SystemClock.elapsedRealtimeNanos();
        }
    };

    private final LoadingCache<K, V> cache;

    MemCacheWrapper(WrapperAwareLoader<K, V> loader, int maxSize, int expireMinutes, EnumSet<Policy> policies,
            RemovalListener<K, V> listener) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().ticker(ELAPSED_REALTIME)
                .maximumSize(maxSize).expireAfterWrite(expireMinutes, TimeUnit.MINUTES);
        if (policies.contains(Policy.SOFT_REFERENCES)) {
            builder.softValues();
        }
        if (listener != null) {
            cache = builder.removalListener(listener).build(loader);
        } else {
            cache = builder.build(loader);
        }
        // Set only after the cache is built; until this line the loader's getWrapper returns null.
        loader.setWrapper(this);
    }

    public static <K, V> CacheWrapper<K, V> newCache(WrapperAwareLoader<K, V> loader, int maxSize, int expireMinutes) {
        return new MemCacheWrapper<K, V>(loader, maxSize, expireMinutes, EnumSet.noneOf(Policy.class), null);
    }

    public static <K, V> CacheWrapper<K, V> newCache(WrapperAwareLoader<K, V> loader, int maxSize, int expireMinutes,
            EnumSet<Policy> policies, RemovalListener<K, V> listener) {
        return new MemCacheWrapper<K, V>(loader, maxSize, expireMinutes, policies, listener);
    }

    @Override
    public V execute(K key, boolean forceRefresh) throws ExecutionException {
        if (forceRefresh) {
            // Invalidating instead of refreshing makes the following get block on a fresh load, so
            // a checked load failure reaches the caller as ExecutionException instead of the old
            // value being served.
            cache.invalidate(key);
        }
        return cache.get(key);
    }

    @Override
    public void invalidateCache() {
        cache.invalidateAll();
    }

    @Override
    public void invalidateKey(K key) {
        cache.invalidate(key);
    }

    @Override
    public void refreshItem(K key) {
        // Guava keeps the old value readable during the reload and logs and swallows a failed
        // reload, leaving the old value in place.
        cache.refresh(key);
    }
}
