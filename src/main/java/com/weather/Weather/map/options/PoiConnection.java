/*
 * Fetches points of interest for one map tile and data point type through two cache layers. A
 * soft-reference memory cache holds parsed results keyed by quadkey and type; on a miss its loader
 * pulls the raw response through a file cache keyed by request URL, reads the file and parses it.
 * request runs the memory lookup asynchronously and hands the result, along with the caller's tag,
 * to the receiver.
 */
package com.weather.Weather.map.options;

import com.google.common.io.Files;
import com.weather.Weather.R;
import com.weather.dal.cache.AsynchronousExecutor;
import com.weather.dal.cache.CacheWrapper;
import com.weather.dal.cache.FileCacheWrapper;
import com.weather.dal.cache.MemCacheWrapper;
import com.weather.dal.cache.SynchronousExecutor;
import com.weather.dal.cache.WrapperAwareLoader;
import com.weather.dal.fileconnections.FileConnectionLoader;
import com.weather.dal.net.Receiver;
import com.weather.dal.net.RequestParams;

import java.io.File;
import java.nio.charset.Charset;
import java.util.EnumSet;

public final class PoiConnection {
	private static final String    CACHE_ID           = "POI";
	/**
	 * Passed to both caches as their expiry.
	 */
	private static final int       EXPIRATION_IN_MINUTES = 20;
	private static final int       INNER_MAXIMUM_SIZE    = 150;
	private static final int       MEM_CACHE_SIZE        = 40;

	private static final WrapperAwareLoader<Key, PointsOfInterest> parseJsonFromFile;
	private static final CacheWrapper<Key, PointsOfInterest> memCache;

	private static final WrapperAwareLoader<String, String> fetch;
	private static final CacheWrapper<String, String>   fileCache;

	static  {
		parseJsonFromFile = new MemCacheLoader();
		memCache = MemCacheWrapper
				.newCache(parseJsonFromFile, MEM_CACHE_SIZE, EXPIRATION_IN_MINUTES, EnumSet.of(MemCacheWrapper.Policy.SOFT_REFERENCES), null);
		fetch = new FileConnectionLoader(new RequestParams());
		fileCache = new FileCacheWrapper<>(fetch, INNER_MAXIMUM_SIZE, EXPIRATION_IN_MINUTES, CACHE_ID, FileCacheWrapper.FileCacheDirectory.CACHE_DIR, null);
	}

	public static void breakCache() {
		fileCache.invalidateCache();
		memCache.invalidateCache();
	}

	/**
	 * Fills the query's what parameter with dpType's toString and its where parameter with the
	 * quadkey text.
	 */
	private static String buildUrl(final String qkStr, final DataPointType dpType)	{
		final String urlTemplate = "https://data.forecast-service.example/search/googletile?what=%s&where=%s&unit=s&callback=d&wx_icon&tmp";
		return String.format(urlTemplate, dpType.toString(), qkStr);
	}

	public static void request(final String qkStr, final DataPointType dpType, final Receiver<PointsOfInterest> receiver, final Object tag, final boolean breakFileCache)	{
		final String url = buildUrl(qkStr, dpType);
		final Key key = new Key(qkStr, dpType);
		// The memory entry must go too, or the parsed copy would still be served without reaching
		// the file cache.
		if (breakFileCache) {
			memCache.invalidateKey(key);
			fileCache.invalidateKey(url);
		}
		new AsynchronousExecutor<>(key, memCache, receiver, tag).execute(false);
	}

	/*
	 * Cache key for PointsOfInterest, made of the quadkey and the datapoint type.
	 */
	private static final class Key {
		private final DataPointType dpType;
		/**
		 * Computed once in the constructor since both fields are final; equals compares it first
		 * as a cheap rejection.
		 */
		private final int hash;
		private final String quadKey;

		Key(final String qk, final DataPointType dpt) {
			quadKey = qk;
			dpType = dpt;
			hash = buildHashCode();
		}

		private int buildHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (dpType == null ? 0 : dpType.hashCode());
			result = prime * result + (quadKey == null ? 0 : quadKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object other) {
			// keys of the same class are equal when their quadkeys and types are equal
			if (this == other)	{
				return true;
			}

			if ((other == null) || (getClass() != other.getClass())) {
				return false;
			}

			if (other.hashCode() != this.hashCode()) {
				return false;
			}

			final Key that = (Key) other;
			return (quadKey == null ? that.quadKey == null : quadKey.equals(that.quadKey))
					&& (dpType == null ? that.dpType == null : dpType.equals(that.dpType));
		}

		@Override
		public int hashCode() {
			return hash;
		}

	}

	private static class MemCacheLoader extends WrapperAwareLoader<Key, PointsOfInterest> {

		@Override
		public PointsOfInterest load(final Key key) {
			try {
				final String url = buildUrl(key.quadKey, key.dpType);
				// Runs the file cache on the loader's own thread; a null path means no file was
				// obtained and is treated as failure.
				final String filepath = new SynchronousExecutor<>(url, fileCache).execute(false);
				if (filepath == null)    {
					throw new RuntimeException();
				}
				// Read with the platform default charset.
				final String jsonString = Files.toString(new File(filepath), Charset.defaultCharset());
				return new PointsOfInterest(jsonString, key.dpType);
			}
			catch (final Exception e) {
				// Every failure becomes a RuntimeException whose message is the numeric resource
				// id followed by the cause's text.
				throw new RuntimeException(R.string.poi_error + e.toString());
			}
		}
	}

	/**
	 * No instances; all state is static.
	 */
	private PoiConnection() {}
}
