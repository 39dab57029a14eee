/*
 * Shows current conditions, sunrise and sunset times and a spinning severe-alert icon for one
 * location. The three data setters fill a cached ViewHolder, and each calls init first if the
 * holder is missing, which happens after detach. Conditions and sunrise/sunset data are stored
 * until setColors has both, picks day or night colors from them and then clears them. startTiming
 * sets a counter of three; each setter decrements it, and the one that brings it to zero logs the
 * elapsed time.
 */
package com.weather.Weather.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.IconMap;
import com.weather.Weather.util.WeatherHeaderManager;
import com.weather.dal.TwcLocations.TwcLocation;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.SunriseSunsetData;
import com.weather.dal.data.WeatherAlertsData;

import java.text.SimpleDateFormat;
import java.util.List;

public class RightNowView extends ControlledView {

	private static final String TAG = "ControllerImpl";

    private ViewHolder mViewHolder;

	/**
	 * Wall-clock time from startTiming; stopTiming subtracts it to log the update duration in
	 * milliseconds.
	 */
	long start;

	/**
	 * Setter calls still expected since startTiming. Without a preceding startTiming the
	 * decrements run below zero and no duration is logged.
	 */
	int count;

	/**
	 * Conditions waiting for a recolor; setColors clears this after using it.
	 */
	private CurrentConditionsData mCC;
	/**
	 * Kept after mCC is cleared so refreshUnits can reformat the last values.
	 */
	private CurrentConditionsData mLastCC;
	/**
	 * First entry of the last non-empty sunrise/sunset list; cleared together with mCC after a
	 * recolor.
	 */
	private SunriseSunsetData sunrisesunsetelement;
    private Rotate3DAnimation mSevereRotation;
    /**
     * Remembered colors let updateColors skip repainting when the new color equals the current
     * one.
     */
    private int currentBackgroundColor = getResources().getColor(R.color.base_background_color);
    private int currentTextColor = getResources().getColor(R.color.rn_textColor);

    public RightNowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "RightNowView constructor");

        // In the layout editor the animation is not built.
        if (isInEditMode()) {
            return;
        }
        if (mSevereRotation == null) {
            // Started by setWeatherAlertsData when alerts exist; it runs for 2000 ms, speeds up
            // through the accelerate interpolator, and keeps its final state after finishing.
            mSevereRotation = new Rotate3DAnimation(0, 360, 19, 19);
            mSevereRotation.setDuration(2000);
            mSevereRotation.setFillAfter(true);
            mSevereRotation.setInterpolator(new AccelerateInterpolator());
        }
    }

    /**
     * Holds the child views found once in init, so the setters do not repeat findViewById lookups.
     */
    class ViewHolder {

        ScrollView svView;
        TextView tvTemp;
        TextView tvForecast;
        TextView tvFlik;
        TextView tvDewpoint;
        TextView tvHumidity;
        TextView tvWind;
        TextView tvUV;
        TextView tvVis;
        TextView tvSunrise;
        TextView tvSunset;
        ImageView ivSevere;
        ImageView ivIcon;

        TextView rn_flik_label;
    }

    /**
     * update text colors when background changes
     * 
     */
    private void updateTextColor(int textColor) {
        // When init has not run or the view was detached, the value texts are skipped but the
        // hourly labels below are still recolored.
        if (mViewHolder != null) {
            mViewHolder.tvTemp.setTextColor(textColor);
            mViewHolder.tvForecast.setTextColor(textColor);
            mViewHolder.tvFlik.setTextColor(textColor);
            mViewHolder.tvDewpoint.setTextColor(textColor);
            mViewHolder.tvHumidity.setTextColor(textColor);
            mViewHolder.tvWind.setTextColor(textColor);
            mViewHolder.tvUV.setTextColor(textColor);
            mViewHolder.tvVis.setTextColor(textColor);
            mViewHolder.tvSunrise.setTextColor(textColor);
            mViewHolder.tvSunset.setTextColor(textColor);
        }

        // Labels keep the alpha of rn_labelColor but take the RGB of the text color; for example,
        // a label alpha of 128 with white text gives half-transparent white labels.
        int labelColor = Color.argb(Color.alpha(getResources().getColor(R.color.rn_labelColor)), Color.red(textColor), 
        		Color.green(textColor), Color.blue(textColor));
        // update the Hourly labels
        LinearLayout hourlyForecastLL = (LinearLayout) findViewById(R.id.forecastframeleft);
        if (hourlyForecastLL != null) {
            int nLabels = hourlyForecastLL.getChildCount();
            for (int i = 0; i < nLabels; i++) {
                // Every child of forecastframeleft must be a TextView, or the cast throws.
                TextView tv = (TextView) hourlyForecastLL.getChildAt(i);
                tv.setTextColor(labelColor);
            }
        }
    }
    
    /**
     * Cause the scrollview to get rejiggered
     * 
     */
    @Override
    public void fixLayout() {
    	super.fixLayout();
    	LinearLayout hourlyForecastLL = (LinearLayout) findViewById(R.id.forecastframeleft);
    	if (hourlyForecastLL != null) {
    		hourlyForecastLL.requestLayout();
    	}
    }
    

    /**
     * Looks up the child views and sets up the severe alert click handler
     * 
     */
    public void init() {
        Log.d(TAG, "RightNowView.init");

        // Bail out if we're in the layout editor
        if (this.isInEditMode()) {
            return;
        }

        // A new holder replaces any earlier one, so all references point at the views present now.
        mViewHolder = new ViewHolder();

        // Reference all of our textviews
        mViewHolder.svView = (ScrollView) findViewById(R.id.rn_scrollview);
        mViewHolder.tvTemp = (TextView) findViewById(R.id.rn_temperature);
        mViewHolder.tvForecast = (TextView) findViewById(R.id.rn_forecast);
        mViewHolder.tvFlik = (TextView) findViewById(R.id.rn_flik);
        mViewHolder.tvDewpoint = (TextView) findViewById(R.id.rn_dewpoint);
        mViewHolder.tvHumidity = (TextView) findViewById(R.id.rn_humidity);
        mViewHolder.tvWind = (TextView) findViewById(R.id.rn_wind);
        mViewHolder.tvUV = (TextView) findViewById(R.id.rn_uv);
        mViewHolder.tvVis = (TextView) findViewById(R.id.rn_vis);
        mViewHolder.ivIcon = (ImageView) findViewById(R.id.rn_icon);
        mViewHolder.ivSevere = (ImageView) findViewById(R.id.rn_severeimage);
        mViewHolder.tvSunrise = (TextView) findViewById(R.id.rn_sunrise);
        mViewHolder.tvSunset = (TextView) findViewById(R.id.rn_sunset);

        // Set severe alert onclick event
        mViewHolder.ivSevere.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // start severe alert chicklet on click
                ControllerImpl.getInstance().gotoChicklet(R.id.SevereChickletButton);
            }
        });

        // Reference the FLiK label
        mViewHolder.rn_flik_label = (TextView) findViewById(R.id.rn_flik_label);
        
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {
        // Dropping the holder makes the next setter call init and look up the views again.
        mViewHolder = null; 
        super.onDetachedFromWindow();
    }

    /**
     * Redisplay this view's data using the new units
     */
    @Override
    public void refreshUnits() {
		if (mLastCC != null) {
			// Re-applies the stored conditions so they are re-formatted in the current units. The
			// last conditions are kept even after setColors has cleared mCC.
			setCurrentConditionsData(getCurrentView().getLocation(), mLastCC);
		}
    }

	/**
	 * Setup new colors on this view
	 */
	@Override
	public void setColors() {
		if (WeatherHeaderManager.isTurnedOn()) {
			if ((mCC == null) || (sunrisesunsetelement == null)) {
				setBackgroundColor(currentBackgroundColor);
				return;
			}
			boolean night = DataConverter.IsItNightTime(sunrisesunsetelement, mCC.getDate());
			updateColors(mCC.getWxIcon(), night);
			// Clearing both means the next recolor needs a fresh pair; if only new conditions
			// arrive, the branch above just reapplies currentBackgroundColor.
			mCC = null;
			sunrisesunsetelement = null;
		} else {
			// With the header manager off, the base background is used and the stored data is left
			// uncleared.
			setBackgroundResource(R.color.base_background_color);
		}
	}

    /**
   	 * Populates this view with data from the given {@link CurrentConditionsData}.
   	 * 
   	 */
	public void setCurrentConditionsData(TwcLocation location, CurrentConditionsData objReturned) {
		Log.d(TAG, "RightNowView.setCurrentConditionsData:" + location);
		// mCC is consumed by setColors, while mLastCC stays for refreshUnits.
		mCC = objReturned;
		mLastCC = objReturned;
		if (mViewHolder == null) {
			init();
		}
		// intValue truncates toward zero, so a value of 72.9 is shown as 72 before unit
		// conversion.
		mViewHolder.tvTemp.setText(DataConverter.convertedTemperatureString(mCC.getTemp().intValue()));
		// Use a smaller text size for long condition descriptions
		if (mCC.getText().length() > getResources().getInteger(R.integer.rn_cond_threshold)) {	
		
			// Both branches set a size, so a view that showed a long description earlier does not
			// keep the smaller size; COMPLEX_UNIT_PX takes the getDimension pixel value unchanged.
			mViewHolder.tvForecast.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.rn_cond_smallersize));

			} else {
		
			mViewHolder.tvForecast.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.rn_cond_defaultsize));
			
			}
		
		mViewHolder.tvForecast.setText(mCC.getText());
		mViewHolder.tvFlik.setText(DataConverter.convertedTemperatureString(mCC.getFeelsLike().intValue()));
		mViewHolder.tvDewpoint.setText(DataConverter.convertedTemperatureString(mCC.getDewPoint().intValue()));
		mViewHolder.tvHumidity.setText(mCC.getHumid() + "%");
		mViewHolder.tvWind.setText(DataConverter.convertedWindString(mCC.getwDirText(), mCC.getwSpeed().intValue()));

		// The numeric UV value is used only when no UV text is provided.
		String uv = mCC.getUv().toString(); // assume UV value

		if (mCC.getUvText() != null) { // preferably use UV Text
			uv = mCC.getUvText();
		}
		
		mViewHolder.tvUV.setText(uv);

		mViewHolder.tvVis.setText(DataConverter.convertedVisibilityString(mCC.getVisibility()));
		try {
			// A non-numeric icon code falls back to the icon that getWeatherIcon returns for -1.
			mViewHolder.ivIcon.setImageResource(DataConverter.getWeatherIcon(Integer.parseInt(mCC.getWxIcon())));
		} catch (NumberFormatException e) {
			mViewHolder.ivIcon.setImageResource(DataConverter.getWeatherIcon(-1));
		}
		mViewHolder.ivIcon.setVisibility(VISIBLE);
		
		// Recolors now if sunrise/sunset data is already stored; otherwise it waits for
		// setSunriseSunsetData.
		setColors();
		
		// The pre-decrement means the third setter call after startTiming logs the duration.
		if (--count == 0) {
			stopTiming(location);
		}
	}

    /**
   	 * Populates this view with data from the given {@link SunriseSunsetData}.
   	 * 
   	 */
	public void setSunriseSunsetData(TwcLocation location, List<SunriseSunsetData> sunriseSunsetList) {
		Log.d(TAG, "RightNowView.setSunriseSunsetData:" + location);
		// An empty list leaves the sunrise/sunset texts and stored entry unchanged but still
		// counts toward the timing.
		if (sunriseSunsetList.size() != 0) {
			if (mViewHolder == null) {
				init();
			}
			// Formatted in the location's time zone, so times read as local there, such as 6:42
			// AM.
			SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
			sdfTime.setTimeZone(location.getTimeZone());
			sunrisesunsetelement = sunriseSunsetList.get(0);
			// The dashes remain if either value fails to parse; a bad sunrise value also prevents
			// the sunset from being set.
			mViewHolder.tvSunrise.setText("-");
			mViewHolder.tvSunset.setText("-");
			try {
				// The values are seconds since the epoch, multiplied by 1000 to get the
				// milliseconds that format expects.
				mViewHolder.tvSunrise.setText(sdfTime.format(Long.parseLong(sunrisesunsetelement.getRise()) * 1000));
				mViewHolder.tvSunset.setText(sdfTime.format(Long.parseLong(sunrisesunsetelement.getSet()) * 1000));
			} catch (NumberFormatException e) {
				Log.i(TAG, e.toString());
			}

			// Recolors if conditions are already stored; otherwise setCurrentConditionsData
			// triggers it later.
			setColors();
		}
		if (--count == 0) {
			stopTiming(location);
		}
	}

    /**
     * Populates this view with data from the given {@link WeatherAlertsData}.
     * 
     */
	public void setWeatherAlertsData(TwcLocation location, List<WeatherAlertsData> objReturned) {
		Log.d(TAG, "RightNowView.setWeatherAlertsData:" + location);
		if (mViewHolder == null) {
			init();
		}

        // No alerts stops the rotation and hides the icon; any alert shows it and restarts the
        // animation.
        if (objReturned.size() == 0) {
            mViewHolder.ivSevere.clearAnimation();
            mViewHolder.ivSevere.setVisibility(INVISIBLE);
        } else {
            mViewHolder.ivSevere.setVisibility(VISIBLE);
            mViewHolder.ivSevere.startAnimation(mSevereRotation);
        }
        
		if (--count == 0) {
			stopTiming(location);
		}
    }

    /**
     * This method is used to show the duration of updating current view
     */
    public void startTiming(TwcLocation location) {
        start = System.currentTimeMillis();
        Log.d(TAG, "> RightNow onUpdate start:" + location);
        // Three is one call each from the conditions, sunrise/sunset and alerts setters.
        count = 3;
    }

    /**
     * This method is used to show the duration of updating current view
     */
    public void stopTiming(TwcLocation location) {
        long now = System.currentTimeMillis();
        Log.d(TAG, "> RightNow onUpdate stop:" + location + ": " + (now - start));
    }

    /**
     * Refresh the views colors
     * 
     * @param code
     *  The weather icon code
     * @param isNight
     *  TRUE if night time
     */
    @Override
    public void updateColors(String code, boolean isNight) {

        // IconMap turns the icon code and day or night into the pair of colors.
        int newBackgroundColor = IconMap.getBackgroundColor(code, isNight);
        int newTextColor = IconMap.getTextColor(code, isNight);

        // Repainting happens only on a real change, which also avoids recoloring every label on
        // each update.
        if (newBackgroundColor != currentBackgroundColor) {
            setBackgroundColor(newBackgroundColor);
            currentBackgroundColor = newBackgroundColor;
        }

        if (newTextColor != currentTextColor) {
            updateTextColor(newTextColor);
            currentTextColor = newTextColor;
        }
    }

}
