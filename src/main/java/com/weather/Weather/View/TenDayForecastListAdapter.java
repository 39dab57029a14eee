package com.weather.Weather.View;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.DebugUtil;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.DailyForecast;

/**
 * <p>Provides a List Adapter for the Ten Day Forecast panel.</p>
 */ 
class TenDayForecastListAdapter extends BaseAdapter
{
	private static final String TAG = "TenDayForecastListAdapter";

	/**
	 * The number of rows in the forecast.
	 */
	public static final int COUNT = 10;
	/**
	 * This is at most COUNT rows and fewer when the forecast is shorter. For example, 7 days gives
	 * 7 rows and 14 days gives 10.
	 */
	private final int mRowCount;	// The number of rows in the forecast table.
	
	private final int mTextColor;
	
	private final DailyForecast mTenDayForecast;

	/**
	 * <p>Constructor</p>
	 * 
	 * @param textColor
	 *            The color used for the text in the rows.
	 * @param location
	 *            The twc location associated with the data that is bound to
	 *            this list adapter.
	 * @param dailyforecast
	 *            The bound data.
	 */
	public TenDayForecastListAdapter(int textColor, TwcLocation location,
			DailyForecast dailyforecast) {
		mRowCount = Math.min(COUNT, dailyforecast.size());
		mTenDayForecast = dailyforecast;
		
		mTextColor = textColor;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}
	
	/**
	 * No row can be clicked or selected.
	 */
	public boolean isEnabled(int pos) {
		return false;
	}

	public int getCount() {
		return mRowCount;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * <p>Returns a row view initialized with the data. See {@link #setData(View, int, int)}.</p>
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound in place. setData resets every field, including the snow
		// line's visibility.
		View viewToReturn = convertView;

		try {
			// An earlier error text is not a row, so a new row replaces it.
			if (convertView == null || convertView instanceof TextView) {
				viewToReturn = ((Activity)parent.getContext()).getLayoutInflater().inflate(R.layout.tenday_line, parent, false);
			}
			setData(viewToReturn, position, mTextColor);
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
	

	/**
	 * <p>Sets the data for a row view.</p>
	 *
	 * @param v The view to display in the row.
	 * @param pos The array index of the row data to be displayed.
	 * @param textColor The color to use for text in the row.
	 */
	private void setData(View v, int pos, int textColor) {
		TextView t = (TextView)v.findViewById(R.id.TimeView);
		t.setText(mTenDayForecast.getTimeStamp(pos));
		t.setTextColor(textColor);
		ImageView i = (ImageView)v.findViewById(R.id.wx_icon);
		i.setImageResource(mTenDayForecast.getIcon(pos));
		t = (TextView)v.findViewById(R.id.TempView);
		// The unit type is read each time a row is bound, so rebound rows follow the current
		// setting.
		t.setText(mTenDayForecast.getTemperature(pos, DataConverter.getCurrentUnitType()));
		t.setTextColor(textColor);
		t = (TextView)v.findViewById(R.id.PrecipView);
		t.setText(mTenDayForecast.getPop(pos));
		t.setTextColor(textColor);
		t = (TextView)v.findViewById(R.id.ForecastView);
		t.setText(mTenDayForecast.getPhrase(pos));
		t.setTextColor(textColor);
		t = (TextView)v.findViewById(R.id.SnowPhraseView);
		String str = mTenDayForecast.getSnowPhrase(pos);
		// The snow line is hidden for a null or empty phrase and shown otherwise. Both branches
		// are needed because rows are reused.
		if (Strings.isNullOrEmpty(str)) {
			t.setVisibility(View.GONE);
		} else {
			t.setVisibility(View.VISIBLE);
		}
		t.setText(str);
		t.setTextColor(textColor);
	}
}
