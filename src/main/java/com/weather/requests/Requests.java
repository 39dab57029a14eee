/*
 * Static entry points that check arguments and forward to the request classes. The two Twitter
 * methods differ only in the isNearby flag they pass to TwitterFeedConnection.fetchTwitterFeed.
 * The tropical weather method builds a new TropicalWeatherConnection and submits it, so the result
 * later arrives on the given receiver.
 */
package com.weather.requests;

import android.util.Log;

import com.weather.dal.TwcLocations;
import com.weather.dal.net.Receiver;

public class Requests {

	/**
	 * Throws IllegalArgumentException for a null receiver or location. count and latestTweetId are
	 * passed on unchecked.
	 */
	public static void fetchLocalTwitterFeed(int count, String latestTweetId,
			TwcLocations.TwcLocation location, Object userdata, Receiver<Tweet[]> receiver) {
		if (receiver == null || location == null) {
			Log.e("DAL", "fetchLocalTwitterFeed - bad parameter");
			throw new IllegalArgumentException("fetchLocalTwitterFeed - bad parameter");
		}
		boolean isNearby = false; // local search
		TwitterFeedConnection.fetchTwitterFeed(count, latestTweetId, isNearby, location, receiver,
				userdata);
	}

	/**
	 * Same checks as fetchLocalTwitterFeed, but it asks for the nearby search: a null receiver or
	 * location is logged and throws IllegalArgumentException.
	 */
	public static void fetchNearbyTwitterFeed(int count, String latestTweetId,
			TwcLocations.TwcLocation location, Object userdata, Receiver<Tweet[]> receiver) {
		if (receiver == null || location == null) {
			Log.e("DAL", "fetchNearbyTwitterFeed - bad parameter");
			throw new IllegalArgumentException("fetchNearbyTwitterFeed - bad parameter");
		}
		boolean isNearby = true; // nearby search
		TwitterFeedConnection.fetchTwitterFeed(count, latestTweetId, isNearby, location, receiver,
				userdata);
	}

	/**
	 * Each call creates and submits a fresh connection; userdata may be null and is returned in
	 * the receiver callbacks.
	 */
	public static void fetchTropicalWeather(Object userdata,
                                            TropicalWeatherReceiver receiver) {
		if (receiver == null) {
			Log.e("DAL", "fetchTropicalWeather - bad parameter");
			throw new IllegalArgumentException("fetchTropicalWeather - bad parameter");
		}
		TropicalWeatherConnection.newConnection(receiver, userdata).submit();
	}


}
