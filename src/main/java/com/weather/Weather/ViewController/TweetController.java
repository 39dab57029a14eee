/*
 * Loads a Twitter feed for the current location into a TweetView, along with the current
 * conditions and sunrise/sunset data for its header. onUpdate sends all the requests, and the
 * controller itself receives the tweet array. The indicator field chooses between a fresh load and
 * appending: 0 replaces the list and any other value appends. With 1, the request asks only for
 * tweets after mTweetId, which callers set through setmTweetId.
 */
package com.weather.Weather.ViewController;

import com.weather.Weather.R;
import com.weather.Weather.View.TweetView;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsConnection;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.SunriseSunsetConnection;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.net.Receiver;
import com.weather.requests.Requests;
import com.weather.requests.Tweet;

import java.util.List;

public class TweetController extends ViewController implements Receiver<Tweet[]> {
	String id;
	String screenName;
	private String mTweetId = "";
	/**
	 * 0 means a fresh load and 1 means loading the tweets after mTweetId.
	 */
	private int indicator = 0;

	private final Receiver<CurrentConditionsData> currentConditionsReceiver = new Receiver<CurrentConditionsData>() {
		public void onCompletion(final CurrentConditionsData data, final Object extra) {
			((TweetView) mView).setCurrentConditionsData(data);
		}

		public void onError(final String message, final Object extra) {
			errorToast(message);
		}
	};

	private final Receiver<List<SunriseSunsetData>> sunriseSunsetReceiver = new Receiver<List<SunriseSunsetData>>() {

		public void onCompletion(final List<SunriseSunsetData> list, final Object extra) {
			((TweetView) mView).setSunriseSunsetData(mLocation, list);

		}

		public void onError(final String message, final Object extra) {
			errorToast(message);
		}
	};

	public TweetController() {
		super();
		mTweetId = "";
		indicator = 0;
	}

	public int getIndicator() {
		return indicator;
	}

	public String getmTweetId() {
		return mTweetId;
	}

	public void onCompletion(final Tweet[] data, final Object userObj) {
		// Any exception here, including one from a null array, is only printed.
		try {
			// An empty array marks the end of the feed but does not return early. Labels are still
			// cleared and the empty batch still goes to setData or setMoreData.
			if (data.length <= 0) {
				((TweetView) mView).setNoMoreTweets();
			}

			((TweetView) mView).clearLabels();
			if (indicator == 0) {
				((TweetView) mView).setData(data);
			} else {
				((TweetView) mView).setMoreData(data);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onError(final String message, final Object userObj) {
		errorToast(message);
	}

	@Override
	public void onUpdate() {
		((TweetView) mView).showLoadingLabel();
		// When the view rejects the location, no request is sent and the view shows its toast and
		// switches instead.
		if (((TweetView) mView).validLocation(mLocation) == true) {
			CurrentConditionsConnection.request(mLocation, currentConditionsReceiver, null, false);
			SunriseSunsetConnection.request(mLocation, sunriseSunsetReceiver, null, false);

			String sinceTweetId = "";
			// For example, indicator 1 with mTweetId holding a tweet id sends that id as the lower
			// bound, while indicator 0 or any other value sends an empty string.
			if (indicator == 0) {
				sinceTweetId = "";
			} else if (indicator == 1) {
				sinceTweetId = mTweetId;
			}

			if (mLocation != null) {
				// Both local chicklet ids use the local feed, and each request asks for 25 tweets.
				// A chicklet id outside these three sends no tweet request, although the weather
				// requests above have already been sent.
				switch (getChickletId()) {
				case R.id.LocalTweetChicklet:
				case R.id.SocialChickletButton:
					Requests.fetchLocalTwitterFeed(25, sinceTweetId, mLocation, null, this);
					break;
				case R.id.NearbyTweetChicklet:
					Requests.fetchNearbyTwitterFeed(25, sinceTweetId, mLocation, null, this);
					break;
				}

			}
		} else {
			((TweetView) mView).showToastAndSwitch();
		}

	}

	public void setIndicator(final int indicator) {
		this.indicator = indicator;
	}

	@Override
	public boolean setLocation(final TwcLocations.TwcLocation location) {
		// The view lists are cleared only when the location actually changed, so setting the same
		// location keeps the tweets on screen.
		boolean set = super.setLocation(location);
		if (!set) {
			return set;
		}
		((TweetView) mView).clearMainList();
		((TweetView) mView).clearLabels();
		return set;
	}

	public void setmTweetId(final String mTweetId) {
		this.mTweetId = mTweetId;
	}

}
