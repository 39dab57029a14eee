/*
 * Serves string and boolean settings from properties text: a bundled raw resource first, then a
 * remote copy that asyncFetch requests through a disk cache. When the remote file arrives, the
 * receiver builds a new Properties whose defaults are the bundled set and loads the file into it.
 * It then publishes that set with one write to the volatile field. Readers therefore see either
 * the bundled set or a complete fetched one, and keys missing from the fetched file still answer
 * with their bundled values.
 */
package com.weather.properties;

import android.util.Log;

import com.weather.Weather.R;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.fileconnections.FileConnection;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;
import com.weather.dal.util.Global;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Remotely configurable properties (java.util.Properties text). Answers from the bundled
 * R.raw.properties_map_001 until asyncFetch has fetched the remote file; its values then override
 * the bundled ones.
 */
public final class TwcPropertiesResource {
    private static final String URL = "http://adconfig.example/mobile/adconfig/android/properties_map_001";
    private static final String CACHE_ID = "PROPERTIES";
    private static final int EXPIRATION_IN_MINUTES = 60;
    private static final int MAXIMUM_SIZE = 1;

    private static final WrapperAwareLoader<String, String> fetch = new FileConnectionLoader(new RequestParams());
    /**
     * Only the single URL is ever requested, so one entry kept for 60 minutes in the app directory
     * is enough.
     */
    private static final CacheWrapper<String, String> cache = new FileCacheWrapper<String, String>(fetch, MAXIMUM_SIZE,
            EXPIRATION_IN_MINUTES, CACHE_ID, FileCacheWrapper.FileCacheDirectory.APP_DIR, null);

    /**
     * Written only inside the synchronized bundled(); null until the first lookup that needs it.
     */
    private static Properties bundled;
    /**
     * Volatile so a set published on the receiver's thread is seen by getString on any thread;
     * stays null until a fetch loads without error.
     */
    private static volatile Properties properties;

    private static final Receiver<String> receiver = new Receiver<String>() {
        public void onCompletion(String path, Object userData) {
            // Chaining to the bundled set makes getProperty fall back to bundled values for keys
            // the remote file lacks.
            Properties fetched = new Properties(bundled());
            try {
                load(fetched, new FileInputStream(path));
                // Assigned only after load returns, so a read that throws never replaces the set
                // readers are using.
                properties = fetched;
            } catch (IOException e) {
                Log.e("DAL", "properties: " + e.toString());
            }
        }

        public void onError(String message, Object userData) {
            Log.e("DAL", "properties: " + message);
        }
    };

    private TwcPropertiesResource() {
    }

    /**
     * The stream is closed even when Properties.load throws, and the exception still reaches the
     * caller.
     */
    private static void load(Properties target, InputStream in) throws IOException {
        try {
            target.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Synchronized so concurrent first callers load the resource once. If loading throws, the
     * field is already non-null, so the empty or partly filled set stays and is never reloaded.
     */
    private static synchronized Properties bundled() {
        if (bundled == null) {
            bundled = new Properties();
            try {
                load(bundled, Global.getContext().getResources().openRawResource(R.raw.properties_map_001));
            } catch (IOException e) {
                Log.e("DAL", "properties: " + e.toString());
            }
        }
        return bundled;
    }

    /**
     * Fetches the remote properties in the background.
     */
    public static void asyncFetch() {
        FileConnection.request(URL, cache, receiver, null);
    }

    /**
     * Null when the property is not set.
     */
    public static String getString(String key) {
        // Example: before a fetch, key "a" comes from the bundled set; after one, "a" comes from
        // the remote file, or from the bundled set if the file lacks it, or is null if neither has
        // it.
        return (properties != null) ? properties.getProperty(key) : bundled().getProperty(key);
    }

    public static boolean getBoolean(String key) {
        // parseBoolean is true only for "true" in any case, so an unset key gives false.
        return Boolean.parseBoolean(getString(key));
    }
}
