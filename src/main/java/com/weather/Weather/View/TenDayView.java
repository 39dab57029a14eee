package com.weather.Weather.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.IconMap;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.SunriseSunsetData;

import java.util.List;

/**
 * <p>View for the Panel that displays the ten day forecast.</p>
 */
public class TenDayView extends ControlledView
{
	private DailyForecast mTenDay;
	private CurrentConditionsData mCC;
	private SunriseSunsetData sunrisesunsetelement;
	private int currentBackgroundColor;
	private int currentTextColor;
	/**
	 * True once an adapter has been set. Clearing it makes the next setDailyForecastData build a
	 * new adapter, for example after a unit or text color change.
	 */
	private boolean bSetInitialData;
	
    /**
     * <p>Constructor</p>
     * 
     * @param context Passes to the Super
     * @param attrs Passes to the Super
     */
	public TenDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bSetInitialData = false;
		currentBackgroundColor = getResources().getColor(R.color.base_background_color);
		currentTextColor = getResources().getColor(R.color.tenday_textColor);
	}
	
	private void updateTextColor(int textColor) {
		int labelColor;
		labelColor = getResources().getColor(R.color.tenday_labelColor);
		// Keeps the alpha of tenday_labelColor and takes the RGB from textColor. For example,
		// 0x80FFFFFF with text 0xFF202020 gives 0x80202020.
		labelColor = Color.argb(Color.alpha(labelColor),
			Color.red(textColor), Color.green(textColor), Color.blue(textColor));
		LinearLayout ll = (LinearLayout)findViewById(R.id.forecast_row_headings);
		if (ll != null) {
			final int count = ll.getChildCount();
			TextView t;
			
			for (int i = 0; i < count; i++) {
				// Every child of forecast_row_headings must be a TextView, or this cast fails.
				t = (TextView)ll.getChildAt(i);
				t.setTextColor(labelColor);
			}
		}
	}

	@Override
	public void refreshUnits() {
		// Cleared first so setDailyForecastData builds a new adapter with the current units.
		bSetInitialData = false;
		if (mTenDay != null) {
			setDailyForecastData(getCurrentView().getLocation(), mTenDay);
		}
	}

	@Override
	public void setColors() {
		if (WeatherHeaderManager.isTurnedOn()){
	    	if (mCC != null && sunrisesunsetelement != null) {
		    	boolean night = DataConverter.IsItNightTime(sunrisesunsetelement, mCC.getDate());
	    		
	    		updateColors(mCC.getWxIcon(), night);
	    		// Both inputs are cleared after use, so colors are recomputed only once both
	    		// arrive again.
	    		mCC = null;
	    		sunrisesunsetelement = null;
	    	} else {
	    		/*
	    		 * Not enough data to recompute the colors; re-apply the current background.
	    		 */
	    		setBackgroundColor(currentBackgroundColor);
	    	}
		} else {
			setBackgroundResource(R.color.base_background_color);
		}
	}

	public void setCurrentConditionsData(TwcLocation location, CurrentConditionsData currentConditionsData) {
		mCC = currentConditionsData;
		setColors();
	}

	/**
	 * <p>Loads the data into the Ten Day Forecast table.</p>
	 * @param location The location associated with the data.
	 * @param dailyforecast The ten day forecast data.
	 */
	public void setDailyForecastData(TwcLocation location, DailyForecast dailyforecast){
		// A new forecast, or a reset flag, builds a new adapter; the same forecast again is only
		// stored.
		if (dailyforecast != mTenDay) bSetInitialData = false;
		mTenDay = dailyforecast;
		if (!bSetInitialData) {
			bSetInitialData = true;
			ListView lv = (ListView)findViewById(R.id.tenday_list);
			// The adapter keeps currentTextColor from construction, so a color change needs a new
			// adapter.
			TenDayForecastListAdapter tdfla = new TenDayForecastListAdapter(currentTextColor, location, dailyforecast); 
			lv.setAdapter(tdfla);
		}
	}

	public void setSunriseSunsetData(TwcLocation location, List<SunriseSunsetData> sunrisesunsetelements) {
		// An empty list leaves the stored element and the colors unchanged.
		if (sunrisesunsetelements.size() == 0)
			return;
		
		/*
		 * Only the first element is used.
		 */
		sunrisesunsetelement = sunrisesunsetelements.get(0);
		
		setColors();
	}
	
	@Override
	public void updateColors(String wxIcon, boolean isNight) {
		int backgroundColor = IconMap.getBackgroundColor(wxIcon, isNight);
		int textColor = IconMap.getTextColor(wxIcon, isNight);
		
		// Compared with the cached value, so an unchanged color does no work.
		if (backgroundColor != currentBackgroundColor) {
			setBackgroundColor(backgroundColor);
			currentBackgroundColor = backgroundColor;
		}
		
		if (textColor != currentTextColor) {
			updateTextColor(textColor);
			currentTextColor = textColor;
			// Cleared so the list is rebuilt with the new text color.
			bSetInitialData = false;
			if (mTenDay != null) {
				setDailyForecastData(getCurrentView().getLocation(), mTenDay);
			}
		}
	}
}
