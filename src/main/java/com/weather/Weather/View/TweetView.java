/*
 * Keeps the loaded tweets in one list that the inner adapter reads directly, so every change to it
 * is followed by notifyDataSetChanged. Paging goes through the TweetController: scrolling to the
 * last row calls loadMore, which sets the controller's indicator and the last tweet's id and asks
 * it to update. The answer comes back through setMoreData, while setData and clearMainList start
 * the list over. The loading flag is raised by showLoadingLabel and lowered by clearLabels, and
 * while it is up no further page is asked for.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.ViewController.TweetController;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.IconMap;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.requests.Tweet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tweets about the weather of a location, under a small current conditions header. Scrolling
 * to the end of the list loads the tweets after the last one shown, until the server has no more.
 * The page has its own bottom ad.
 */
public class TweetView extends ControlledView {
    /**
     * Shared with TweetAdapter, which reads it on each getCount and getView call.
     */
    private final List<Tweet> mTweets = new ArrayList<Tweet>();
    private final TweetAdapter mAdapter = new TweetAdapter();
    private ListView mListView;
    private CurrentConditionsData mCC;
    private SunriseSunsetData mSunriseSunset;
    /**
     * Set by setNoMoreTweets and cleared only by clearMainList; while it is set, loadMore does
     * nothing.
     */
    private boolean mNoMoreTweets = false;
    private boolean mLoading = false;

    public TweetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looked up on first use because the list is a child of the inflated layout; the adapter and
     * scroll listener are attached only once, here.
     */
    private ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(R.id.localtweet_list);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // True once the last row is on screen: with 15 rows, first 10 and 5 visible,
                    // 10 + 5 >= 15 calls loadMore. The total > 0 test keeps an empty list from
                    // paging, and since onScroll can fire many times at the end, loadMore's guards
                    // must hold off repeats.
                    if (total > 0 && first + visible >= total) {
                        loadMore();
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }
        return mListView;
    }

    private void setLabel(int id, boolean visible) {
        View label = findViewById(id);
        if (label != null) {
            label.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Asks the controller for the tweets after the last one shown.
     */
    private void loadMore() {
        // With no tweets shown there is no last id to page from, so paging waits for setData.
        if (mLoading || mNoMoreTweets || mTweets.isEmpty() || mViewController == null) {
            return;
        }
        TweetController controller = (TweetController) mViewController;
        // Indicator 1 together with the last tweet's id is what this view sets before a paging
        // update; clearMainList sets it back to 0.
        controller.setIndicator(1);
        controller.setmTweetId(mTweets.get(mTweets.size() - 1).getTweetId());
        controller.update(0);
    }

    public void clearLabels() {
        mLoading = false;
        setLabel(R.id.loadingTweetsLabel, false);
        setLabel(R.id.noTweetsLabel, false);
        setLabel(R.id.noMoreTweetsLabel, false);
    }

    /**
     * Starts over with a fresh list.
     */
    public void clearMainList() {
        mTweets.clear();
        mNoMoreTweets = false;
        if (mViewController != null) {
            ((TweetController) mViewController).setIndicator(0);
        }
        // Ensures the adapter is attached before it is told of the change.
        getListView();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean makeBottomAdCall() {
        return true;
    }

    @Override
    public void setColors() {
        // The colour from the weather icon and day or night needs both the conditions and the
        // sunrise data, so whichever of the two arrives second sets it.
        if (WeatherHeaderManager.isTurnedOn() && mCC != null && mSunriseSunset != null) {
            boolean night = DataConverter.IsItNightTime(mSunriseSunset, mCC.getDate());
            setBackgroundColor(IconMap.getBackgroundColor(mCC.getWxIcon(), night));
        } else {
            setBackgroundResource(R.color.base_background_color);
        }
    }

    public void setCurrentConditionsData(CurrentConditionsData data) {
        mCC = data;
        ((TextView) findViewById(R.id.rn_temperature)).setText(DataConverter.convertedTemperatureString(data.getTemp().intValue()));
        ((TextView) findViewById(R.id.rn_forecast)).setText(data.getText());
        ImageView icon = (ImageView) findViewById(R.id.rn_icon);
        try {
            // The icon code arrives as a string; a non-numeric one falls back to the icon for -1.
            icon.setImageResource(DataConverter.getWeatherIcon(Integer.parseInt(data.getWxIcon())));
        } catch (NumberFormatException e) {
            icon.setImageResource(DataConverter.getWeatherIcon(-1));
        }
        setColors();
    }

    /**
     * Replaces the list.
     */
    public void setData(Tweet[] tweets) {
        mTweets.clear();
        mTweets.addAll(Arrays.asList(tweets));
        setLabel(R.id.noTweetsLabel, mTweets.isEmpty());
        getListView();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to the list.
     */
    public void setMoreData(Tweet[] tweets) {
        mTweets.addAll(Arrays.asList(tweets));
        // The label follows mNoMoreTweets as it stands, so setNoMoreTweets must come before this
        // call for the label to show with the last batch.
        setLabel(R.id.noMoreTweetsLabel, mNoMoreTweets);
        getListView();
        mAdapter.notifyDataSetChanged();
    }

    public void setNoMoreTweets() {
        mNoMoreTweets = true;
    }

    public void setSunriseSunsetData(TwcLocation location, List<SunriseSunsetData> list) {
        // An empty list keeps the earlier sunrise data and colours.
        if (list.size() > 0) {
            mSunriseSunset = list.get(0);
            setColors();
        }
    }

    public void showLoadingLabel() {
        mLoading = true;
        setLabel(R.id.loadingTweetsLabel, true);
    }

    /**
     * Tweets are served for US places only. No location yet is not refused.
     */
    public boolean validLocation(TwcLocation location) {
        return location == null || "US".equals(location.getCountryCode());
    }

    public void showToastAndSwitch() {
        Toast.makeText(getContext(), R.string.toast_notweets_international, Toast.LENGTH_LONG).show();
        ControllerImpl.getInstance().gotoChicklet(R.id.RightNowChicklet);
    }

    private final class TweetAdapter extends BaseAdapter {

        public int getCount() {
            return mTweets.size();
        }

        public Object getItem(int position) {
            return mTweets.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.tweet_line, parent, false);
            }
            // A tweet without a tweeter gets an empty name; its date is in seconds and is turned
            // into milliseconds for the relative time, so 90 s becomes 90000 ms.
            Tweet tweet = mTweets.get(position);
            ((TextView) row.findViewById(R.id.ScreenNameView)).setText(
                    tweet.getTweeter() != null ? tweet.getTweeter().getScreenName() : "");
            ((TextView) row.findViewById(R.id.TweetTextView)).setText(tweet.getText());
            ((TextView) row.findViewById(R.id.tweetTime)).setText(
                    DateUtils.getRelativeTimeSpanString(tweet.getDate() * DateUtils.SECOND_IN_MILLIS));
            return row;
        }
    }
}
