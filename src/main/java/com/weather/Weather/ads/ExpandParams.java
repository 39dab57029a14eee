/*
 * An immutable holder for everything an ad request may need: a target string, dynamic config,
 * Android context, location, current conditions, daily forecast, severe alerts, ad properties and
 * a timestamp. The constructor stores each argument in a final field, and each getter returns that
 * same reference, so one object can be passed where nine arguments would otherwise be needed. No
 * argument is checked, so a null passed in comes back as null from the matching getter.
 */
package com.weather.Weather.ads;

import android.content.Context;

import com.weather.Weather.activity.AdProperties;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.WeatherAlertsData;

import java.util.Date;
import java.util.List;

public class ExpandParams {
	private final Date	now;
	private final AdProperties	adProperties;
	private final String	target;
	private final DynamicConfig	config;
	private final Context	context;
	private final TwcLocations.TwcLocation	loc;
	private final com.weather.dal.data.CurrentConditionsData	cc;
	private final DailyForecast	daily;
	private final List<WeatherAlertsData>	sev;
	
	/**
	 * Arguments are positional, and each field is assigned exactly once here; only the references
	 * are fixed, so the objects they point to can still change.
	 */
	public ExpandParams(String target, DynamicConfig configp, Context contextp, TwcLocations.TwcLocation locp, CurrentConditionsData  ccp, DailyForecast dailyp, List<WeatherAlertsData> sevp, AdProperties adpropertiesp, Date nowp) {
		this.target = target;
		this.config = configp;
		this.context = contextp;
		this.loc = locp;
		this.cc = ccp;
		this.daily= dailyp;
		this.sev = sevp;
		this.adProperties = adpropertiesp;	
		this.now = nowp;
	}
	
	public AdProperties getAdProperties() {
		return adProperties;
	}

	public Date getNow() {
		return now;
	}
	public CurrentConditionsData getCc() {
		return cc;
	}
	public DynamicConfig getConfig() {
		return config;
	}
	public Context getContext() {
		return context;
	}
	public DailyForecast getDaily() {
		return daily;
	}
	public TwcLocations.TwcLocation getLoc() {
		return loc;
	}
	public List<WeatherAlertsData> getSev() {
		return sev;
	}
	public String getTarget() {
		return target;
	}
}
