package com.weather.Weather.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.IconMap;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.HiRadNowData;
import com.weather.dal.data.HourlyForecastData;
import com.weather.dal.data.SunriseSunsetData;

import java.util.List;

/**
 * HourlyView is the view class that displays hourly forecast
 * @see ControlledView
 */
public class HourlyView extends ControlledView {
	/** Number of rows in the list */
	public static final int count = 15;
	/**
	 * Guards adapter creation; setHourlyForecastData builds a new adapter only while this is
	 * false, so refreshUnits and text color changes reset it to force a rebuild.
	 */
	private boolean bSetInitialData = false;		//Initialize to not setting initial data
	private CurrentConditionsData mCC;
	/**
	 * Last applied colors; used as the fallback background and compared in updateColors to skip
	 * repeated updates.
	 */
	private int currentBackgroundColor=getResources().getColor(R.color.base_background_color);
	private int currentTextColor=getResources().getColor(R.color.hourly_textColor);
	private SunriseSunsetData sunrisesunsetelement;
	List<HourlyForecastData> mHourly;
	private String mNowcastTitle;
	
	private int mRowCount = count;
	
		
	/**
	 * HourlyView constructor -- called by system
	 */
	public HourlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (this.isInEditMode()) return;
		
	}
	/**
	 * Updates the text colors of the NowCast text and the row headings
	 */
	private void updateTextColor(int color) {

		TextView txt = (TextView)findViewById(R.id.nowcast);
		txt.setTextColor(color);
		//update text color for nowcast view
		if(!(txt.getText().equals("")))
		{		
			// Loaded lazily because the span below covers exactly the title's length.
			if( mNowcastTitle == null ) {
				mNowcastTitle = getResources().getString(R.string.nowcast_title);
			}
			Spannable spanText = (Spannable) txt.getText();
			// Recolors only the title prefix, which setHiRadNowData always puts at the start of
			// the text.
			spanText.setSpan(new ForegroundColorSpan(color), 0, mNowcastTitle.length(), 0);		
		}
		
		//update text color for hourly view rows headings 		
		int labelAlpha = Color.alpha(getResources().getColor(R.color.hourly_labelColor));
		// Keeps the alpha of the label resource and takes RGB from the new color, e.g. alpha 0x80
		// with 0xFFFFFFFF gives 0x80FFFFFF.
		int labelColor = Color.argb(labelAlpha,Color.red(color),Color.green(color),Color.blue(color));
		
		LinearLayout forecastRowHeading= (LinearLayout)findViewById(R.id.forecast_row_headings);
		if(forecastRowHeading==null)
			return;
		
		// Every child of the headings layout is cast to TextView.
		int count = forecastRowHeading.getChildCount();
		View foreCastRow;
				
		for(int i=0;i < count; i++)
		{
			foreCastRow= forecastRowHeading.getChildAt(i);
			((TextView)foreCastRow).setTextColor(labelColor);
		}
	
	}
	
	@Override
	public void refreshUnits() {
		// Forces a new adapter so rows are rebuilt with the new units.
		bSetInitialData = false;
		if (mHourly != null) {
			setHourlyForecastData(getCurrentView().getLocation(), mHourly);
		}
	}
	/*
	 * setColors set colors
	 * */
	@Override
	public void setColors() {


		if (WeatherHeaderManager.isTurnedOn()) {	
			if(mCC != null && sunrisesunsetelement != null) {
				// Colors are applied only once both current conditions and sunrise data have
				// arrived, in either order.
				boolean isNightTime= DataConverter.IsItNightTime(sunrisesunsetelement,mCC.getDate());
				updateColors(mCC.getWxIcon(), isNightTime);
				// Cleared so later calls without fresh data fall back to the last applied
				// background.
				mCC= null;
				sunrisesunsetelement= null;
			} else { //use default colors if the weather data is missing
				this.setBackgroundColor(currentBackgroundColor);
			}			
		} else {
			this.setBackgroundResource(R.color.base_background_color);
		}		
	}
	/*
	 * @param location 
	 * @param mCC data that will help in displaying current conditions info
	 */
	public void setCurrentConditionsData(TwcLocation location, CurrentConditionsData mCC) {
		this.mCC= mCC;		
		this.setColors();
	}
	
	/**
	 * @param location 
	 * @param data HiRadNow data ( NowCast data )
	 * @see HiRadNowData
	 */
	public void setHiRadNowData(TwcLocation location, HiRadNowData data) {
		if (this.isInEditMode()) return;
		if( mNowcastTitle == null ) {
			mNowcastTitle = getResources().getString(R.string.nowcast_title);
		}
	
		TextView txt = (TextView)findViewById(R.id.nowcast);

		// The text is still set to the title plus a space, so spans over the title length stay in
		// range when it is recolored later.
		if (data == null )
		{
			txt.setVisibility(View.GONE);
			txt.setText(mNowcastTitle +" ", TextView.BufferType.SPANNABLE);
		}
		else {
			if (data.getPhrase() != null)
			{
				txt.setText(mNowcastTitle + " " + data.getPhrase(), TextView.BufferType.SPANNABLE);
				txt.setMovementMethod(ScrollingMovementMethod.getInstance());
				txt.setVisibility(View.VISIBLE);
			}
			else
			{
				txt.setVisibility(View.GONE);
				txt.setText(mNowcastTitle +" ", TextView.BufferType.SPANNABLE);
			}
	
			// Now span the bolded nowcast title over the resulting text
			Spannable spanText = (Spannable) txt.getText();
			spanText.setSpan(new ForegroundColorSpan(currentTextColor), 0, mNowcastTitle.length(), 0);
			spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, mNowcastTitle.length(), 0);
		}
	}

	/**
	 * @param location 
	 * @param h hourly forecasts data
	 * @see HourlyForecastData
	 */
	public void setHourlyForecastData(TwcLocation location, List<HourlyForecastData> h) {
		if (this.isInEditMode()) return;
		if (h != mHourly) bSetInitialData = false;
		mHourly= h;
		ListView hourly = (ListView)findViewById(R.id.hourly_list);		
		// A new list, or a reset flag, builds a new adapter; the same list again is only stored.
		if(  !bSetInitialData){
				bSetInitialData = true;
				hourly.setAdapter(new HourlyForecastListAdapter(h,mRowCount,currentTextColor,location));
		}
	}
	public void setSunriseSunsetData(TwcLocation location,List<SunriseSunsetData> sunriseSunsetList) {		
		// Empty list is ignored; only the first element is used.
		if (sunriseSunsetList.size() == 0) {				
			return;
		}
		SunriseSunsetData elt = sunriseSunsetList.get(0);
		sunrisesunsetelement= elt;
		
		setColors();			
	}
	@Override
	public void updateColors(String wxicon, boolean isNightTime) {

		int backgroundColor = IconMap.getBackgroundColor(wxicon,isNightTime);

		//this line of code just matches the index of the icon name and to set the corresponding text color.
		int textColor=IconMap.getTextColor(wxicon,isNightTime);
		
		if(backgroundColor != currentBackgroundColor){
			this.setBackgroundColor(backgroundColor);
			currentBackgroundColor = backgroundColor;
		}
		if( textColor != currentTextColor){
			updateTextColor(textColor);
			currentTextColor= textColor;
			// The adapter takes the text color at construction, so a color change requires
			// rebuilding it.
			bSetInitialData = false;
			if( mHourly != null )
				setHourlyForecastData(getCurrentView().getLocation(), mHourly);
		}		
	}

}
