package com.weather.Weather.util;

import java.util.List;

/**
 * Base parser class for Video Feed parsers.
 */
public interface FeedParser
{
	/**
	 * Executes a parse request
	 */
	public void parse(final List<VideoMessage> list);
}
