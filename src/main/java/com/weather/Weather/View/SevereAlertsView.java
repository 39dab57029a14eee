/*
 * Lists severe weather alerts in an expandable list, with one group per alert showing its headline
 * and one child holding the reformatted alert text in a scroll view. setWeatherAlertsData stores
 * the list, attaches a new adapter each time, shows the no-alerts panel when the list is empty and
 * expands the group when there is exactly one alert. It also makes the logo open a browser
 * activity and send a beacon built from the location and the data passed to the other setters.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.activity.AdProperties;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.activity.WeatherReadyBrowser;
import com.weather.Weather.ads.DynamicConfig;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.properties.TwcPropertiesResource;

import java.util.List;

public class SevereAlertsView extends ControlledView {

	// Variables for SevereAlertsExpandableListView
	private CurrentConditionsData mCurrentConditions;
	/**
	 * Set only through setDailyForecastData and read only when the logo beacon is sent.
	 */
	private DailyForecast mDailyForecasts;
	private ExpandableListView mExpandableListView;
	private ScrollView scNoAlerts;
	private ImageView weather_ready;
	private ExpandableListAdapter mAdapter;
	private List<WeatherAlertsData> mSevereWeatherAlerts;
	/**
	 * Screen density used to convert the dp paddings to pixels.
	 */
	private float mDensity;

	/**
	 * Group/child view adapter
	 */
	public class SWAExpandableListAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {
				// A null list or a null alert entry yields an empty child text.
				if (mSevereWeatherAlerts == null
						|| mSevereWeatherAlerts.get(groupPosition) == null) {
					return "";
				}
				// Ellipses are swapped for a placeholder so the ". " split does not break them;
				// for example, "Storm... moving east. Take cover" becomes "Storm... moving east."
				// plus a blank line and "Take cover". "* " and "&&" are removed.
				String s = mSevereWeatherAlerts.get(groupPosition)
						.getText()
						.replace("...", "zyx")
						.replace(". ", ".\n\n")
						.replace("zyx", "...")
						.replace("* ", "")
						.replace("&&", "");
				return s;
		}

		public long getChildId(final int groupPosition, final int childPosition) {
			// Ids are simply the positions.
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Wrap in a ScrollView to make long alert texts scrollable.
			ScrollView sv = new ScrollView(getContext());
			// A new ScrollView and TextView are built on every call; convertView is not reused.
			TextView tv = getGenericView();
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(Color.WHITE);
			tv.setText(getChild(groupPosition, childPosition).toString());
			tv.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			sv.addView(tv);
			return sv;
		}

		public int getChildrenCount(int groupPosition) {
		    // Each alert has exactly one child, its full text.
		    return 1;
		}

		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			TextView textView = new TextView(getContext());
			// At density 1.5, the 36 dp and 10 dp paddings become 54 and 15 pixels; the cast
			// truncates any fraction.
			final int leftRightpadding = (int) (mDensity * 36);
			final int topBottompadding = (int) (mDensity * 10);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(leftRightpadding, topBottompadding, 0,
					topBottompadding);
			return textView;
		}

		public Object getGroup(int groupPosition) {
			synchronized (mSevereWeatherAlerts) {
				if (mSevereWeatherAlerts == null
						|| mSevereWeatherAlerts.get(groupPosition) == null) {
					return "";
				}
				return mSevereWeatherAlerts.get(groupPosition).getHeadline();
			}
		}

		public int getGroupCount() {
			// A null list reports zero groups, so the list view shows nothing.
			if (mSevereWeatherAlerts != null) {
				return mSevereWeatherAlerts.size();
			} else {
				return 0;
			}
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setTextColor(Color.WHITE);
			textView.setText(getGroup(groupPosition).toString());
			return textView;
		}

		public boolean hasStableIds() {
			// Ids are the positions themselves. A new adapter is created for every alert list.
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean stableIds() {
			return false;
		}
	}

	/**
	 * Shows the severe weather alerts as an expandable list view.
	 */
	public SevereAlertsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		// Read once here; the layout editor skips it and leaves the density at zero.
		mDensity = ControllerImpl.getDisplayMetrics().density;
	}

	/** {@inheritDoc} */
	@Override
	public AdProperties getAdProperties(String entry, boolean logSession) {
		// Keeps the superclass properties and replaces only the URL with the wxready.url property.
		AdProperties ret = super.getAdProperties(entry, logSession);
		ret.setUrl(TwcPropertiesResource.getString("wxready.url"));
		return ret;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	public void setCurrentConditionsData(CurrentConditionsData objReturned) {
		mCurrentConditions = objReturned;
	}

	public void setDailyForecastData(DailyForecast dailyforecastdata) {
		mDailyForecasts = dailyforecastdata;
	}

	public void setWeatherAlertsData(final TwcLocation loc, List<WeatherAlertsData> objReturned) {

		// The touch listener is replaced on every call and captures the latest location.
		weather_ready = (ImageView) findViewById(R.id.weather_ready_logo);

		weather_ready.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the browser and sends the beacon, but returning true
				// consumes every touch event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(getContext(),
							WeatherReadyBrowser.class);
					getContext().startActivity(intent);
					DynamicConfig dc = DynamicConfig
							.getDynamicConfig(getContext());
					// The fields are read at touch time, so data set after this call is what the
					// beacon sends.
					dc.throwBeacon(getContext(),
							dc.getWeatherReadyUrl(getContext()), loc,
							mCurrentConditions, mDailyForecasts,
							mSevereWeatherAlerts, DynamicConfig
									.getRandomString(), false);

				}
				return true;
			}
		});

		mSevereWeatherAlerts = objReturned;
		
		if (mExpandableListView == null) {
			// Looked up once and then cached for later calls.
			mExpandableListView = (ExpandableListView) findViewById(R.id.swa_list);
			scNoAlerts = (ScrollView) findViewById(R.id.no_alert);
		}
		
		// With no alerts, the list view is given a new, empty adapter.
		if (mSevereWeatherAlerts.size() == 0) {
			scNoAlerts.setVisibility(View.VISIBLE);
			// A new adapter on each call makes the list redraw from the new alert list.
			mAdapter = new SWAExpandableListAdapter();
			mExpandableListView.setAdapter(mAdapter);
		} else {
			scNoAlerts.setVisibility(View.GONE);
			mAdapter = new SWAExpandableListAdapter();
			mExpandableListView.setAdapter(mAdapter);
			if (mSevereWeatherAlerts.size() == 1) {
				// A single alert is expanded so its text shows without a tap.
				mExpandableListView.expandGroup(0);
			}
			
		}
	}



}
