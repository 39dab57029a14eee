package com.weather.dal.data;

import com.weather.dal.TwcDataServer;
import com.weather.dal.TwcLocations;
import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.MemCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the weather product connections. Each product is the value of its MARKER key in the
 * aggregate document of a location (TwcDataServer.buildAggregationUrl: a JSON array holding one
 * object per location, or that object alone). Parsed products are cached per location for the
 * subclass's expiration time and delivered on the requesting thread's Looper. A DS2 error reply
 * is delivered to onError with TwcDataServer.serverError's text.
 */
public abstract class WeatherDataConnection<T> {
    private static final int MAXIMUM_SIZE = 20;
    private static final List<WeatherDataConnection<?>> connections = new CopyOnWriteArrayList<WeatherDataConnection<?>>();

    private final String marker;
    private final CacheWrapper<Key, T> cache;

    /**
     * Cache key: the aggregate URL (location key and type, locale, API key), with the location to
     * parse for.
     */
    private static final class Key {
        final String url;
        final TwcLocations.TwcLocation location;

        Key(TwcLocations.TwcLocation location) {
            this.url = TwcDataServer.buildAggregationUrl(new TwcLocations.TwcLocation[] { location });
            this.location = location;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof Key) && url.equals(((Key) other).url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return url;
        }
    }

    protected WeatherDataConnection(int expirationMinutes, String cacheId, String marker) {
        this.marker = marker;
        this.cache = MemCacheWrapper.newCache(new WrapperAwareLoader<Key, T>() {
            @Override
            public T load(Key key) throws IOException, JSONException {
                return fetch(key);
            }
        }, MAXIMUM_SIZE, expirationMinutes);
        connections.add(this);
    }

    /**
     * Drops the cached products of every weather connection.
     */
    public static void breakAllWeatherCaches() {
        for (WeatherDataConnection<?> connection : connections) {
            connection.cache.invalidateCache();
        }
    }

    private T fetch(Key key) throws IOException, JSONException {
        HttpResponse response = new NetRequest(key.url, new RequestParams()).run();
        String body;
        try {
            body = NetRequest.toString(response);
        } finally {
            NetRequest.consumeContent(response);
        }
        String error = TwcDataServer.serverError(body);
        if (error != null) {
            throw new IOException(error);
        }
        Object document = new JSONTokener(body).nextValue();
        JSONObject products = (document instanceof JSONArray) ? ((JSONArray) document).getJSONObject(0)
                : (JSONObject) document;
        return parse(products.get(marker).toString(), key.location);
    }

    void requestData(TwcLocations.TwcLocation location, Receiver<T> receiver, Object tag, boolean forceRefresh) {
        new AsynchronousExecutor<Key, T>(new Key(location), cache, receiver, tag).execute(forceRefresh);
    }

    abstract T parse(String string, TwcLocations.TwcLocation location) throws IOException, JSONException;
}
