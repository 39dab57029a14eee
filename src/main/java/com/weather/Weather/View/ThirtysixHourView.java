package com.weather.Weather.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.IconMap;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.NarrativeForecastData;
import com.weather.dal.data.SunriseSunsetData;

import java.util.List;

/**
 * View class for the 36 Hour Forecast panel.
 */
public class ThirtysixHourView extends ControlledView
{
	private ListView mListView;
    public static final int count = 3;		// The number of rows in the forecast table.
    /**
     * Kept so updateColors can rebuild the list with a new text color.
     */
    private List<NarrativeForecastData> mNarrativeForecast;
	private CurrentConditionsData mCC;
	private SunriseSunsetData sunrisesunsetelement;
	private int currentBackgroundColor;
	private int currentTextColor;
	
	/**
	 * <p>Constructor</p>
	 * @param context Passes to the super
	 * @param attrs Passes to the super
	 */
	public ThirtysixHourView(Context context, AttributeSet attrs) {
		super(context, attrs);
		currentBackgroundColor = getResources().getColor(R.color.base_background_color);
		currentTextColor = getResources().getColor(R.color.thirtysixhour_textColor);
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

	public void setCurrentConditionsData(TwcLocation location, CurrentConditionsData currentConditionsData){
		mCC = currentConditionsData;
		setColors();
	}
	
	/**
	 * <p>Loads the narrative forecast into the table</p>
	 * @param location The location associated with this narrative forecast.
	 * @param narrativeForecastData  The forecast data.
	 */
	public void setNarrativeForecastData(TwcLocation location, List<NarrativeForecastData> narrativeForecastData) {
		// A new forecast builds a new adapter, as does a null mListView (not loaded yet, or
		// cleared by updateColors).
		if (mListView == null || narrativeForecastData != mNarrativeForecast) {
			mListView = (ListView)findViewById(R.id.thirtysixhour_list);
	        // The adapter keeps currentTextColor from construction, so a color change needs a new
	        // adapter.
	        mListView.setAdapter(new ThirtySixHourForecastListAdapter(narrativeForecastData, currentTextColor));
			mNarrativeForecast = narrativeForecastData;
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
		
		if (backgroundColor != currentBackgroundColor) {
			setBackgroundColor(backgroundColor);
			currentBackgroundColor = backgroundColor;
		}
		
		if (textColor != currentTextColor) {
			currentTextColor = textColor;
			if (mNarrativeForecast != null) {
				// Clearing mListView makes setNarrativeForecastData build a new adapter with the
				// new color.
				mListView = null;
				setNarrativeForecastData(getCurrentView().getLocation(), mNarrativeForecast);
			}
		}
		
	}

}
