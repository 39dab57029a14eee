/*
 * Runs one cache lookup off the calling thread and reports the result back on a Looper. The
 * constructor captures the receiver, the user data and a Handler for the current thread's Looper.
 * Each execute call queues a task on a pool of four daemon threads shared by every instance; the
 * task calls cache.execute and posts either onCompletion or onError to that Handler.
 */
package com.weather.dal.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.weather.dal.net.Receiver;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Gets one key from a cache on a worker thread and hands the value, or the failure's message, to
 * the receiver on the Looper of the thread that created the executor (the main Looper if that
 * thread has none). A null receiver is allowed: the result is dropped.
 */
public class AsynchronousExecutor<K, V> {
    /**
     * Static, so all executors together run at most four lookups at once, and further tasks wait
     * in the pool's queue. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DAL worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final K key;
    private final CacheWrapper<K, V> cache;
    private final Receiver<V> receiver;
    private final Object userData;
    private final Handler handler;

    public AsynchronousExecutor(K key, CacheWrapper<K, V> cache, Receiver<V> receiver, Object userData) {
        this.key = key;
        this.cache = cache;
        this.receiver = receiver;
        this.userData = userData;
        Looper looper = Looper.myLooper();
        // Bound at construction, so the executor must be created on the thread that should get the
        // callbacks.
        this.handler = new Handler((looper != null) ? looper : Looper.getMainLooper());
    }

    /**
     * Each call queues a new lookup, and forceRefresh is passed on to CacheWrapper.execute.
     */
    public void execute(final boolean forceRefresh) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final V value = cache.execute(key, forceRefresh);
                    if (receiver != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onCompletion(value, userData);
                            }
                        });
                    }
                } catch (Exception e) {
                    Throwable cause = e;
                    // Unwraps the cache's wrapper exceptions so the receiver sees the loader's own
                    // message: an ExecutionException around IOException("timeout") yields
                    // "timeout".
                    if ((e instanceof ExecutionException || e instanceof UncheckedExecutionException) && e.getCause() != null) {
                        cause = e.getCause();
                    }
                    // Falls back to toString when the cause has no message, e.g.
                    // "java.lang.NullPointerException".
                    final String message = (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
                    Log.w("DAL", "request failed: " + key + ": " + message);
                    if (receiver != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                receiver.onError(message, userData);
                            }
                        });
                    }
                }
            }
        });
    }
}
