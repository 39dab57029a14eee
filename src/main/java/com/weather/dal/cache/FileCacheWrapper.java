package com.weather.dal.cache;

import android.content.Context;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.weather.dal.util.Global;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

/**
 * Cache of downloaded files: the values are the paths of files the loader wrote into
 * getDirectory() (cache or files dir of the app, sub-directory cacheId). A file is deleted when
 * its entry expires, is evicted or invalidated; files left by an earlier process are deleted on
 * first use.
 */
public class FileCacheWrapper<K, V> implements CacheWrapper<K, V> {

    public enum FileCacheDirectory {
        CACHE_DIR, APP_DIR
    }

    private final MemCacheWrapper<K, V> cache;
    private final String cacheId;
    private final FileCacheDirectory where;
    private File directory;

    public FileCacheWrapper(WrapperAwareLoader<K, V> loader, int maxEntries, int expireMinutes, String cacheId,
            FileCacheDirectory where, final RemovalListener<K, V> listener) {
        this.cacheId = cacheId;
        this.where = where;
        this.cache = new MemCacheWrapper<K, V>(loader, maxEntries, expireMinutes,
                EnumSet.noneOf(MemCacheWrapper.Policy.class), new RemovalListener<K, V>() {
                    @Override
                    public void onRemoval(RemovalNotification<K, V> notification) {
                        if (notification.getValue() != null) {
                            new File(notification.getValue().toString()).delete();
                        }
                        if (listener != null) {
                            listener.onRemoval(notification);
                        }
                    }
                });
        loader.setWrapper(this);
    }

    /**
     * The directory the loader writes into, created (and emptied) on first use.
     */
    public synchronized File getDirectory() {
        if (directory == null) {
            Context context = Global.getContext();
            File base = (where == FileCacheDirectory.APP_DIR) ? context.getFilesDir() : context.getCacheDir();
            File dir = new File(base, cacheId);
            dir.mkdirs();
            File[] stale = dir.listFiles();
            if (stale != null) {
                for (File file : stale) {
                    file.delete();
                }
            }
            directory = dir;
        }
        return directory;
    }

    @Override
    public V execute(K key, boolean forceRefresh) throws ExecutionException {
        return cache.execute(key, forceRefresh);
    }

    @Override
    public void invalidateCache() {
        cache.invalidateCache();
    }

    @Override
    public void invalidateKey(K key) {
        cache.invalidateKey(key);
    }

    @Override
    public void refreshItem(K key) {
        cache.refreshItem(key);
    }
}
