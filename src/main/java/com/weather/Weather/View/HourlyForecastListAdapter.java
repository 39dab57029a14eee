/*
 * Turns a list of hourly forecasts into display rows, one per hour. The row count is fixed when
 * the adapter is built. getView reuses or inflates a row, creates the time format on its first
 * call, and lets setData fill the row's views. If any step throws, the row is replaced by a
 * TextView showing the exception and a heap dump is written.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DebugUtil;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.HourlyForecastData;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * <p>Provides a List Adapter for the Hourly Forecast panel: one row per hour with the time in
 * the location's own zone, icon, temperature, feels-like, chance of precipitation and wind.</p>
 */
class HourlyForecastListAdapter extends BaseAdapter
{
	private final List<HourlyForecastData> mHourly;
	/**
	 * At most the requested count, and fewer when the forecast is shorter.
	 */
	private final int mRowCount;
	private final int mTextColor;
	private final TwcLocation mLocation;
	/**
	 * Created on the first getView, because its pattern comes from a string resource that needs a
	 * Context. All rows then share it.
	 */
	private SimpleDateFormat mTimeFormat;

	public HourlyForecastListAdapter(List<HourlyForecastData> hourly, int rowCount, int textColor,
			TwcLocation location) {
		mHourly = hourly;
		// The cap keeps getView inside the list: asking for 24 rows with 12 hours of data gives 12
		// rows.
		mRowCount = Math.min(rowCount, hourly.size());
		mTextColor = textColor;
		mLocation = location;
	}

	/**
	 * Every row is disabled, so the list neither highlights nor clicks any of them.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int pos) {
		return false;
	}

	public int getCount() {
		return mRowCount;
	}

	public Object getItem(int position) {
		// Returns the position rather than the forecast; callers reach the data through the list
		// itself.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View viewToReturn = convertView;

		try {
			// An earlier error text is not a row, so a new row replaces it.
			if (convertView == null || convertView instanceof TextView) {
				viewToReturn = ((Activity)parent.getContext()).getLayoutInflater().inflate(R.layout.hourly_line, parent, false);
			}
			if (mTimeFormat == null) {
				mTimeFormat = new SimpleDateFormat(parent.getContext().getString(R.string.hourly_data_time_format));
				// Times are shown in the location's own zone, not the phone's.
				mTimeFormat.setTimeZone(mLocation.getTimeZone());
			}
			setData(viewToReturn, mHourly.get(position));
		} catch (Exception e) {
			TextView textView = new TextView(parent.getContext());
			textView.setText(e.toString());

			DebugUtil.dumpHprofData();

			viewToReturn = textView;
		}

		return viewToReturn;
	}

	public boolean hasStableIds() {
		return true;
	}

	private void setData(View v, HourlyForecastData hour) {
		// The unit is read on every bind, so a units change shows once rows are rebound.
		DataConverter.UnitType unit = DataConverter.getCurrentUnitType();
		TextView t = (TextView)v.findViewById(R.id.TimeView);
		t.setText(DataConverter.formatTimeSec(hour.getDateTime().longValue(), mTimeFormat));
		t.setTextColor(mTextColor);
		ImageView i = (ImageView)v.findViewById(R.id.wx_icon);
		i.setImageResource(DataConverter.getSmallWeatherIcon(hour.getIcon().intValue()));
		t = (TextView)v.findViewById(R.id.TempView);
		t.setText(DataConverter.convertedTemperatureString(hour.getTemp().intValue(), unit));
		t.setTextColor(mTextColor);
		t = (TextView)v.findViewById(R.id.TempPhraseView);
		t.setText(v.getResources().getString(R.string.feelslike) + " "
				+ DataConverter.convertedTemperatureString(hour.getFeelsLike().intValue(), unit));
		t.setTextColor(mTextColor);
		t = (TextView)v.findViewById(R.id.PrecipView);
		// The precipitation chance is printed as stored, with a percent sign added.
		t.setText(hour.getPop() + "%");
		t.setTextColor(mTextColor);
		t = (TextView)v.findViewById(R.id.WindView);
		t.setText(DataConverter.formatWind(hour.getwDirText(), hour.getwSpeed(), unit));
		t.setTextColor(mTextColor);
	}
}
