/*
 * Fetches the series list XML from one fixed URL through an in-memory cache, parses it with
 * SeriesListContentHandler, and passes the cache and receiver to the AsynchronousExecutor base.
 * request stores its receiver in a shared static field. When a cached entry expires, the removal
 * listener starts a refresh with that stored receiver. So request must have run before any expiry,
 * or the assertion in refreshRequest fails.
 */
package com.weather.Weather.map;

import android.util.Log;
import android.util.Xml;

import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.MemCacheWrapper;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.net.NetRequest;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;

import java.io.IOException;
import java.util.EnumSet;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class NewSeriesListConnection extends AsynchronousExecutor<String, SeriesList> {
	private static final String URL = "http://tileserver.example/TileServer/serieslist.do";
	/**
	 * At most two entries (1 * 2); passed to the cache as its size limit.
	 */
	private static final int MAXIMUM_SIZE = 1 * 2;
	/**
	 * Passed with MAXIMUM_SIZE as the cache's expiration setting.
	 */
	private static final int EXPIRATION_IN_MINUTES = 2;
    /**
     * Only an EXPIRED removal triggers a refresh; size evictions and other causes do nothing.
     */
    private static RemovalListener<String, SeriesList> refresh = new RemovalListener<String, SeriesList>() {

        public void onRemoval(RemovalNotification<String, SeriesList> notification) {
            Log.d("DAL", "NewSeriesListConnection.refresh:");
            if (notification.getCause() == RemovalCause.EXPIRED) refreshRequest(refreshReceiver);
        }
    };
	
	/**
	 * Last receiver given to request; each call overwrites it, and it is null before the first
	 * call. Refreshes reuse it.
	 */
	private static Receiver<SeriesList> refreshReceiver = null;
	
	private static final WrapperAwareLoader<String, SeriesList> fetch = new WrapperAwareLoader<String, SeriesList>() {
		
		// The key is the URL. The whole response is read into a string before parsing. SAX, I/O
		// and runtime errors are each wrapped in a new RuntimeException.
		public SeriesList load(String key) {
			RuntimeException failure = null;
			HttpResponse response = null;
			SeriesList seriesTiles = null;
			try {
				NetRequest request = new NetRequest(key, new RequestParams());
				response = request.run();
				SeriesListContentHandler handler = new SeriesListContentHandler();
				Xml.parse(NetRequest.toString(response), handler);
				seriesTiles = handler.getSeriesTiles();
				response.getEntity().consumeContent();
			} catch (SAXException e) {
				failure = new RuntimeException(e);
			} catch (IOException e) {
				failure = new RuntimeException(e);
			} catch (RuntimeException e) {
				failure = new RuntimeException(e);
			} finally {
				NetRequest.consumeContent(response);
			}
			// Thrown only after the finally block has released the response.
			if (failure != null)
				throw failure;
			return seriesTiles;
		}
	};

	/**
	 * Built in the static initializer, before any request, with no MemCacheWrapper policies
	 * enabled and the refresh listener attached.
	 */
	private static CacheWrapper<String, SeriesList> cache = MemCacheWrapper.newCache(fetch, MAXIMUM_SIZE, EXPIRATION_IN_MINUTES,
			EnumSet.noneOf(MemCacheWrapper.Policy.class), refresh);

	public static void request(Receiver<SeriesList> receiver) {
		Assert.assertNotNull("fetchSeriesList:", receiver);
		refreshReceiver = receiver;
		// The options value is FALSE here and TRUE in refreshRequest; both paths run
		// execute(false).
		final NewSeriesListConnection newSeriesListConnection = new NewSeriesListConnection(URL, receiver, Boolean.FALSE);
		newSeriesListConnection.execute(false);
	}

	private static void refreshRequest(Receiver<SeriesList> receiver) {
		Log.d("DAL", "refreshRequest:" + receiver);
		Assert.assertNotNull("fetchSeriesList:", receiver);
		final NewSeriesListConnection newSeriesListConnection = new NewSeriesListConnection(URL, receiver, Boolean.TRUE);
		newSeriesListConnection.execute(false);
	}

	/**
	 * Private: instances come only from request and refreshRequest, always with the fixed URL as
	 * key.
	 */
	private NewSeriesListConnection(String key, Receiver<SeriesList> receiver, Object optionsHash) {
		super(key, cache, receiver, optionsHash);
	}
}
