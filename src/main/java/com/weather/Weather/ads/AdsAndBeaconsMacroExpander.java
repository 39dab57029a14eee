/*
 * Fills the macros of an ad or beacon URL template in two passes. The first pass, a
 * CachedExpander, substitutes location, current conditions, forecast, alerts, device and clock
 * values, and is obtained through a static AdRequestCache keyed on location nickname and template.
 * The second pass, an UnCachedExpander, runs over that already expanded string and substitutes
 * per-request values such as the random number, timestamp, page section and ad properties. Macros
 * whose source data is missing get the default value "nl".
 */
package com.weather.Weather.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.common.collect.ImmutableMap;
import com.weather.Weather.R;
import com.weather.Weather.activity.AdProperties;
import com.weather.dal.TwcLocations;
import com.weather.dal.data.CurrentConditionsData;
import com.weather.dal.data.DailyForecast;
import com.weather.dal.data.WeatherAlertsData;
import com.weather.dal.util.MacroExpander;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdsAndBeaconsMacroExpander {
	/**
	 * Shared by every call of expand, so a first-pass result for a nickname and template is reused
	 * across callers, and its time macros come from the now of the call that loaded the entry.
	 */
	private static AdRequestCache CACHE = new AdRequestCache();

	/**
	 * Second pass, built fresh on every expand call, so RAND, TIMESTAMP and the DFP value never
	 * come from the cache.
	 */
	private static class UnCachedExpander extends MacroExpander {

		private final ImmutableMap<String, Func> map;
		/**
		 * Unpadded 12-hour time with no AM/PM marker: 14:05:09 renders its time part as "2:5:9".
		 */
		private static final SimpleDateFormat FULL_DATE = new SimpleDateFormat("d/M/yyyy h:m:s");
		public UnCachedExpander(String target, AdProperties adProperties, DynamicConfig config, String random, boolean dfpEnabled, Date now) {
			super(target, DELIMITER, DEFAULT_VALUE);
			map = buildMap(adProperties, config, random, dfpEnabled, now);
		}

		private ImmutableMap<String,Func> buildMap(AdProperties adProps, DynamicConfig config, String random, boolean dfpEnabled, Date now) {
			String page = adProps.getPageName();
			// PAGE takes the section's omnitureName when the config knows the page; without a
			// section, every section-derived macro, PAGE included, falls back to the default
			// value.
			Section section = config.getSection(page);
			if (section != null) {
				page = section.omnitureName;
			}
			// One default-valued function, reused for every macro whose source is missing.
			SetTo setTo = new SetTo(DEFAULT_VALUE);
			// TIMESTAMP appends the fixed suffix " 5 240" to the formatted date. RMID is filled
			// only when a section exists, although getUniqueId takes no section input.
			return ImmutableMap.<String,Func>
				builder()
				.put("APP_SOURCE", new SetTo(adProps.getEntry()))
				.put("SECTION", (section == null) ? setTo : new SetTo(section.section))
				.put("SIZE", (section == null) ? setTo : new SetTo(section.sz))
				.put("TILE", (section == null) ? setTo : new SetTo(section.tile))
				.put("POSITION", (section == null) ? setTo : new SetTo(section.pos))
				.put("TYPE", (section == null) ? setTo : new SetTo(section.type))
				.put("CONTENT_TYPE", (section == null) ? setTo : new SetTo(section.contentType))
				.put("LEVEL1", (section == null) ? setTo : new SetTo(section.level1))
				.put("LEVEL2", (section == null) ? setTo : new SetTo(section.level2))
				.put("LEVEL3", (section == null) ? setTo : new SetTo(DEFAULT_VALUE))  //needs to get filled in
				.put("LEVEL4", (section == null) ? setTo : new SetTo(DEFAULT_VALUE))  //needs to get filled in
				.put("RMID", (section == null) ? setTo : new SetTo(DynamicConfig.getUniqueId()))
				.put("FROM_STRING", new SetTo(config.getPreviousPage()))
				.put("RAND", new SetTo(random))
				.put("TIMESTAMP", new SetTo(FULL_DATE.format(now) + " 5 240"))
				.put("PAGE", (section == null) ? setTo : new SetTo(page))
				.put("PAGE_NUMBER", new SetTo(adProps.getPageNumber()))
				.put("DFP RANDOM NUMBER", new SetTo(dfpEnabled, random))
				.put("AD_ENABLED", new SetTo(adProps.getAdEnabled()))
				.put("NPOINTS", new SetTo(adProps.getPoints()))
				.put("LAYER", new SetTo(adProps.getLayer()))
				.put("CLIP", new SetTo(adProps.getClip()))
				.put("URL", new SetTo(adProps.getUrl())) 
				.put("ENTRY", new SetTo(adProps.getEntry()))
				.build();
		}

		@Override
		public ImmutableMap<String,Func> getMap() {
			return map;
		}

	}
	/**
	 * First pass, public so the AdRequestCache loader can build it; its output is the string the
	 * cache stores.
	 */
	public static class CachedExpander extends MacroExpander {
		private final ImmutableMap<String,Func> map;
		private static final SimpleDateFormat EEE_DATE = new SimpleDateFormat("EEE");
		/**
		 * Zero-padded 12-hour clock with no AM/PM: 14:05 gives "02:05".
		 */
		private static final SimpleDateFormat HHMM_DATE = new SimpleDateFormat("hh:mm");
		/**
		 * Minutes are forced to 00 and an AM/PM marker is added: 14:05 gives "2:00PM" in an
		 * English locale.
		 */
		private static final SimpleDateFormat H_DATE = new SimpleDateFormat("h:00a");
		/**
		 * Numeric zone offset, such as "-0500" for five hours behind UTC.
		 */
		private static final SimpleDateFormat Z_DATE = new SimpleDateFormat("Z");

		public CachedExpander(String target, DynamicConfig config, Context context, TwcLocations.TwcLocation loc, CurrentConditionsData cc, DailyForecast dailyFc, List<WeatherAlertsData> sev, AdProperties adProps, Date now) {
			super(target, DELIMITER, DEFAULT_VALUE);
			map = buildMap(config, context, loc, cc, dailyFc, sev, adProps, now);
		}

		private ImmutableMap<String, Func> buildMap(DynamicConfig config, Context context, TwcLocations.TwcLocation loc, CurrentConditionsData cc, DailyForecast dailyFc, List<WeatherAlertsData> sev, AdProperties adProps, Date now) {
			// Short weekday name, used for both DAY and DAY_OF_WEEK.
			String day = EEE_DATE.format(now);
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			// Calendar.getInstance uses the default time zone, as the formatters do, so DAY_TYPE
			// is Weekend only for Saturday or Sunday in that zone.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			SetTo setTo = new SetTo(DEFAULT_VALUE);
			// Forecast macros check the size before indexing: day-1 phrases need at least one
			// entry, and the day-1 day phrase also needs isDayValid, while day-2 phrases need at
			// least two entries. SEVERE uses only the first alert. VERSION joins "Android" and
			// versionName with no separator, e.g. "Android5.1", while OS uses a hyphen. DISTSRC
			// falls back to "market" when there is no referrer. ORIENTATION reads Landscape only
			// for ORIENTATION_LANDSCAPE and Portrait for any other orientation.
			return ImmutableMap.<String,Func>
			builder()
			.put("VISITOR_ID", new SetTo(DynamicConfig.getUniqueId()))
			.put("INSTALL_TYPE", new SetTo(DynamicConfig.getInstallType()))
			.put("LOCALE", new SetTo(context.getResources().getConfiguration().locale.toString()))
			.put("DEVICEFAM", new SetTo(context.getResources().getString(R.string.devicef)))
			.put("CURRENT_LOC", (loc == null) ? setTo : new SetTo(loc.getCity() + ", " + loc.getState()))
			.put("LOCID", (loc == null) ? setTo : new SetTo(loc.getType().getValue() + ":" + loc.getKey() + ":" + loc.getCountryCode()))
			.put("CITY", (loc == null) ? setTo : new SetTo(loc.getName()))
			.put("LAT", (loc == null) ? setTo : new SetTo(loc.getLat()+""))
			.put("LON", (loc == null) ? setTo : new SetTo(loc.getLng()+""))
			.put("DMA", (loc == null) ? setTo : new SetTo(loc.getDma()))
			.put("STATE", (loc == null) ? setTo : new SetTo(loc.getState()))
			.put("COUNTRY", (loc == null) ? setTo : new SetTo(loc.getCountryCode()))
			.put("ZIP", (loc == null) ? setTo : new SetTo(loc.getZip()))
			.put("CID", (loc == null) ? setTo : new SetTo(loc.getcID()))
			.put("TEMP", (cc == null) ? setTo : new SetTo(cc.getTemp()+""))
			.put("WEATHER COND", (cc == null) ? setTo : new SetTo(DynamicConfig.adConditonString(cc.getWxIcon())))
			.put("WIND_SPEED", (cc == null) ? setTo : new SetTo(DynamicConfig.adWindString(cc.getwSpeed().intValue())))
			.put("HUMIDITY", (cc == null) ? setTo : new SetTo(DynamicConfig.adHumidString(cc.getHumid().intValue())))
			.put("UV_LEVEL", (cc == null) ? setTo : new SetTo(DynamicConfig.adUVString(cc.getUv().intValue())))
			.put("CND", (cc == null) ? setTo : new SetTo(DynamicConfig.adConditonString(cc.getWxIcon())))
			.put("TMP", (cc == null) ? setTo : new SetTo(DynamicConfig.adTmpString(cc.getTemp().intValue())))
			.put("TMPR", (cc == null) ? setTo : new SetTo(DynamicConfig.adTmprString(cc.getTemp().intValue())))
			.put("SEVERE", (sev == null || sev.size() == 0) ? setTo : new SetTo(sev.get(0).getPhenomenaCode()))
			.put("WEATHER COND_D1", (dailyFc == null || dailyFc.size() <= 0 || !dailyFc.isDayValid()) ? setTo : new SetTo(dailyFc.getPhrase(0)))
			.put("WEATHER COND_N1", (dailyFc == null || dailyFc.size() <= 0) ? setTo : new SetTo(dailyFc.getTonightPhrase()))
			.put("WEATHER COND_D2", (dailyFc == null || dailyFc.size() <= 1) ? setTo : new SetTo(dailyFc.getPhrase(1)))
			.put("WEATHER COND_N2", (dailyFc == null || dailyFc.size() <= 1) ? setTo : new SetTo(dailyFc.getTomorrowNightPhrase()))
			.put("PLATFORM", new SetTo("Android"))
			.put("VERSION", (config.getPackageInfo() != null) ? new SetTo("Android" + config.getPackageInfo().versionName) : new SetTo("Android"))
			.put("UA", new SetTo(AdView.getUA()))
			.put("CARRIER", new SetTo(Build.BRAND))
			.put("TIME", new SetTo(HHMM_DATE.format(now)))
			.put("DAY", new SetTo(day))
			.put("TIME_OF_DAY", new SetTo(H_DATE.format(now)))
			.put("DAY_OF_WEEK", new SetTo(day))
			.put("DAY_TYPE", dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY ? new SetTo("Weekend") : new SetTo("Weekday"))
			.put("TIME_ZONE", new SetTo(Z_DATE.format(now)))
			.put("OS", new SetTo("Android-" + Build.VERSION.RELEASE))
			.put("DEVICE", new SetTo(Build.DEVICE))
			.put("DISTSRC", (config.getReferrer() != null) ? new SetTo(config.getReferrer()) : new SetTo("market"))
			.put("ORIENTATION", new SetTo(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, "Landscape", "Portrait"))
			.build();			
		}
		@Override
		public ImmutableMap<String,Func> getMap() {
			return map;
		}

	}
	
	/**
	 * Substituted for any macro whose source data is absent, and also handed to MacroExpander.
	 */
	private static final String DEFAULT_VALUE = "nl";
	private static final String DELIMITER = "%%";
	
	/**
	 * random and dfpEnabled reach only the second pass, so they never affect the cached entry;
	 * shouldLogSession goes straight to getAdProperties.
	 */
	public String expand(String target, DynamicConfig config, Context context, TwcLocations.TwcLocation loc, CurrentConditionsData cc, DailyForecast dailyFc, List<WeatherAlertsData> sev, String random, boolean dfpEnabled, boolean shouldLogSession) {
		// This cast throws ClassCastException unless context implements AdMethods.
		AdMethods methods = (AdMethods)context;
		AdProperties adProps = methods.getAdProperties(shouldLogSession);
		// A single timestamp feeds both passes so that their date macros agree, unless the first
		// pass comes from an earlier cached load.
		Date now = new Date();
		// ExpandParams carries every first-pass input to the cache loader, yet only the nickname
		// and target form the key.
		String cached = CACHE.retrieve(new ExpandParams(target, config, context, loc, cc, dailyFc, sev, adProps, now));
		// The second pass runs on the cached string, not on the raw target, so per-request macros
		// are substituted into text whose location and weather macros are already filled.
		return new UnCachedExpander(cached, adProps, config, random, dfpEnabled, now).expand();
	}

}
