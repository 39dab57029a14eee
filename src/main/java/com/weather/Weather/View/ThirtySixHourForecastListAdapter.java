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
import com.weather.dal.data.NarrativeForecastData;

import java.util.List;

/**
 * <p>
 * Provides a List Adapter for the 36 Hour Forecast panel.
 * </p>
 */
class ThirtySixHourForecastListAdapter extends BaseAdapter {

    public static final int count = 3; // The number of rows in the forecast
                                       // table.

    private int mRowCount;

    private List<NarrativeForecastData> mData;

    private int mTextColor;

    /**
     * <p>
     * Constructor
     * </p>
     * 
     * @param data
     *            The bound data.
     * @param textColor
     *            The color to be used for the text.
     */
    public ThirtySixHourForecastListAdapter(List<NarrativeForecastData> data, int textColor) {

        mTextColor = textColor;

        // This is at most count rows. For example, 2 narratives give 2 rows and 5 give 3. data
        // must be non-null.
        mRowCount = Math.min(count, data.size());

        // The list is held by reference, so getView reads it as it is at bind time.
        mData = data;

    }

    /**
     * Rows are display-only, so none can be clicked or selected.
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
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * <p>
     * Returns a row view initialized with the data. See {@link #setData(View, int, int)}.
     * </p>
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place. setData sets every field it shows.
        View viewToReturn = convertView;

        try {
            // An earlier error text is not a row, so a new row replaces it.
            if (convertView == null || convertView instanceof TextView) {
                viewToReturn = ((Activity) parent.getContext()).getLayoutInflater().inflate(
                        R.layout.thirtysixhour_line, parent, false);
            }
            setData(viewToReturn, position, mTextColor);
        } catch (Exception e) {
            final String str = e.toString();
            DebugUtil.dumpHprofData();

            TextView textView = new TextView(parent.getContext());
            textView.setText(str);
            viewToReturn = textView;
        }

        return viewToReturn;
    }

    /**
     * <p>
     * Sets the data for a row view.
     * </p>
     * 
     * @param v
     *            The view to display in the row.
     * @param pos
     *            The array index of the row data to be displayed.
     * @param textColor
     *            The color to use for text in the row.
     */
    void setData(View v, int pos, int textColor) {
        TextView t = (TextView) v.findViewById(R.id.TimeView);
        TextView description = (TextView) v.findViewById(R.id.ForecastView);

        ImageView i = (ImageView) v.findViewById(R.id.wx_icon);
        
        NarrativeForecastData narrativeData = mData.get(pos);

        String timeStampPortion = narrativeData.getDayPart();

        String description_txt = narrativeData.getPhrase();

        int wx_iconInt = narrativeData.getIcon();

        int wx_icon = DataConverter.getWeatherIcon(wx_iconInt); // call static method
                                                            // getWeatherIcon to
                                                            // get the icon resource
                                                            // ID

        t.setText(timeStampPortion);
        t.setTextColor(textColor);
        i.setImageResource(wx_icon);
        description.setText(description_txt);
        description.setTextColor(textColor);
    }
}
