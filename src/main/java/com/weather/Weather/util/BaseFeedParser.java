/*
 * Base for feed parsers: it holds one fixed feed URL and opens an uncached input stream to it.
 * Subclasses parse the returned XML using the tag-name constants.
 */
package com.weather.Weather.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.net.URLConnection;

public abstract class BaseFeedParser implements FeedParser {
	// names of the XML tags
	static final String TITLE = "title";
    static final String DESCRIPTION = "description";
    static final String LINK = "link";
    static final String THUMBNAIL = "thumbnail";
	static final String FEED = "channel";
	static final String ITEM = "item";

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			// A malformed URL is rethrown unchecked, so a bad address fails when the parser is
			// constructed.
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() {
		try {
            //disable the cache
		    ResponseCache.setDefault(null);
		    URLConnection con = feedUrl.openConnection();
		    con.setUseCaches(false);
			// The caller owns the returned stream and must close it; an IOException is rethrown
			// unchecked.
			return con.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
