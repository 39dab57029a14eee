/*
 * Converts weather values from English units into the active unit system and formats them with
 * unit labels. It also maps condition codes to icon ids and provides night-time, day-name and time
 * helpers. The active system is cached in sUnitType: it is loaded from preferences when the class
 * is initialized and changed by setUnits, and every overload without a UnitType argument uses it.
 * HYBRID is treated as non-English for temperature and pressure, so it uses C and MM. It is
 * treated as non-metric for speed and distance, so it uses MPH and Mi.
 */
package com.weather.Weather.util;

import android.util.Log;

import com.weather.dal.data.SunriseSunsetData;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DataConverter {

	public enum UnitType {
		ENGLISH(0), METRIC(1), HYBRID(2);

		private final int index;

		private UnitType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	public static final DataConverter.UnitType DEFAULT_UNIT = DataConverter.UnitType.ENGLISH;

	public static final String UNIT_VALUE_ENGLISH = "E";
	public static final String UNIT_VALUE_METRIC = "M";
	public static final String UNIT_VALUE_HYBRID = "H";

	/**
	 * This cache is read by all the conversions that have no unit argument; getUnits and setUnits
	 * rewrite it, but getCurrentUnitType does not.
	 */
	private static UnitType sUnitType = DEFAULT_UNIT;

	// Use a map to do the direct translation from the un-mapped id to the
	// mapped offset
	private static final int[] iconMap = new int[]{0, 0, 0, 0, 0, 1, 2, 3, 5, 4, 5, 6, 6, 7, 8, 8, 9, 0, 10, 11,
			11, 12, 11, 13, 13, 26, 14, 15, 16, 15, 16, 17, 18, 19, 20, 22, 18, 21, 21, 23, 6, 24, 25, 25, 26, 27,
			28, 29};

	static {
		// Loading the stored units at class initialization means the first conversion already uses
		// the saved preference.
		getUnits(); // we need the initialized units during startup, so get it
	}

	/**
	 * Map the icon value of 0-47 to a small image resource id
	 */
	public static int getSmallWeatherIcon(int letterCodeIndex) {
		// The result is a fixed base plus the mapped offset; for example, code 7 gives the base
		// plus 3.
		return 2130837640 + getMappedIcon(letterCodeIndex);
	}

	public static int getWeatherIcon(int letterCodeIndex) {
		return 2130837552 + getMappedIcon(letterCodeIndex);
	}

	// Negative values map to offset 26
	private static int getMappedIcon(int letterCodeIndex) {
		int unMappedValue = letterCodeIndex;
		if (unMappedValue < 0) {
			return 26;
		}

		// The table has 48 entries, so codes 0 to 47 are valid and a higher code throws
		// ArrayIndexOutOfBoundsException. Several codes share one offset; codes 0 to 4, for
		// example, all map to 0.
		return iconMap[unMappedValue];
	}

	public static boolean IsItNightTime(SunriseSunsetData sunrise_sunset_data,
			Long timeInSecondsSinceEpoch) {
		boolean night = false;
		Long sunrise = sunrise_sunset_data.getRiseSeconds();
		Long sunset = sunrise_sunset_data.getSetSeconds();
		Log.i("sunrise", sunrise.toString());
		Log.i("sunrise", sunset.toString());

		// A value of -1 means there is no sunrise or no sunset. When both are missing, it is
		// night.
		if ((sunrise == -1 && sunset == -1))
			night = true;

		else {
			long convTime = timeInSecondsSinceEpoch;
			// With sunrise 100 and sunset 200, a time of 150 is day. A time of exactly 100 or 200
			// is night, because both bounds are strict. When only sunrise is missing, any time
			// before sunset is day.
			if (sunrise == -1 && convTime < sunset)
				return false;
			else if (convTime > sunrise && convTime < sunset)
				return false;
			night = true;
		}
		return night;

	}

	public static String convertedWindString(String direction, int windspeed) {
		return convertedWindString(direction, windspeed, sUnitType);
	}

	public static String convertedWindString(String direction, int windspeed,
			UnitType unit) {
		int convSpeed = windspeed;

		if (direction == null)
			return "";

		// A null direction or a speed of zero or less gives an empty string; otherwise "NW", 10
		// and METRIC give "NW 16 KMH".
		if (convSpeed <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(direction);
		sb.append(' ');
		sb.append(convertSpeed(convSpeed, unit));
		sb.append(' ');
		appendSpeedUnits(sb, unit);
		return sb.toString();
	}

	public static String getTempUnits() {
		if (UnitType.ENGLISH == sUnitType) {
			return "F";
		}
		return "C";
	}

	public static String getPressureUnits() {
		if (UnitType.ENGLISH == sUnitType) {
			return "In";
		}
		return "MM";
	}

	/** Convert temperature values **/
	public static int convertTemp(int temp) {
		return convertTemp(temp, sUnitType);
	}

	public static int convertTemp(int temp, UnitType unit) {
		if (unit == UnitType.ENGLISH)
			return temp;
		// Rounded to the nearest degree on both sides of 0: 70F gives 21, 33F gives 1, 31F gives
		// -1 and 14F gives -10.
		return Math.round(5 * (temp - 32) / 9f);
	}

	public static int convertPressure(int pressure) {
		if (UnitType.ENGLISH != sUnitType) {

			// For any non-English system the value is scaled by 0.03 and truncated toward zero.
			pressure = (int) (0.03 * pressure);
		}
		return pressure;
	}

	public static double convertDistance(double distance) {
		if (UnitType.METRIC == sUnitType) {

			// Only METRIC converts; HYBRID keeps miles, matching getDistanceUnits.
			distance = (distance * 1.61);
		}
		return distance;
	}

	public static StringBuilder appendPressureUnits(StringBuilder text) {
		if (UnitType.ENGLISH == sUnitType) {
			return text.append("In");
		} else {
			return text.append("MM");
		}
	}

	public static StringBuilder appendDistanceUnits(StringBuilder text) {
		if (UnitType.METRIC == sUnitType) {
			return text.append("KM");
		} else {
			return text.append("Mi");
		}
	}

	public static StringBuilder appendTempUnits(StringBuilder text,
			DataConverter.UnitType unit) {
		char units;
		if (unit == UnitType.ENGLISH)
			units = 'F';
		else
			units = 'C';

		return text.append(units);
	}

	public static String getDistanceUnits() {
		String units;
		if (UnitType.METRIC == sUnitType) {
			units = "KM";
		} else {
			units = "Mi";
		}
		return units;
	}

	public static int convertSpeed(int speed, UnitType unit) {
		if (unit == UnitType.METRIC) {
			// The result is truncated after scaling: 10 MPH becomes 16 KMH, since 16.1 is cut
			// down.
			speed = (int) (speed * 1.61);
		}
		return speed;
	}

	public static int convertSpeed(int speed) {
		return convertSpeed(speed, sUnitType);
	}

	public static StringBuilder appendTemperatureAndUnits(StringBuilder text,
			int temp, UnitType unit) {
		text.append(convertTemp(temp, unit));
		text.append('\u00ba');
		appendTempUnits(text, unit);
		return text;
	}

	public static String convertTemperatureAndSymbol(int temp) {
		StringBuilder bldr = new StringBuilder();
		bldr.append(convertTemp(temp, sUnitType));
		bldr.append('\u00ba');
		return bldr.toString();

	}

	public static StringBuilder appendTemperatureAndUnits(StringBuilder text,
			int temp) {
		return appendTemperatureAndUnits(text, temp, sUnitType);
	}

	public static String convertedTemperatureString(int temp) {
		return convertedTemperatureString(temp, sUnitType);
	}

	public static String convertedTemperatureString(int temp, UnitType unit) {
		StringBuilder sb = new StringBuilder();
		appendTemperatureAndUnits(sb, temp, unit);
		return sb.toString();
	}

	public static String convertedVisibilityString(BigDecimal visibility) {
		try {
			StringBuilder sb = new StringBuilder();
			// With METRIC, 10 gives "16.10 KM". A negative value gives an empty string, and a null
			// value throws inside the try, so the result is empty too. The decimal separator
			// follows the default locale.
			if (visibility.doubleValue() >= 0) {
				sb.append(String.format("%1.2f",
						convertDistance(visibility.doubleValue())));
				sb.append(" ").append(getDistanceUnits());
				return sb.toString();
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	public static StringBuilder appendSpeedUnits(StringBuilder text,
			UnitType unit) {
		final String units;
		if (unit == UnitType.METRIC) {
			units = "KMH";
		} else {
			units = "MPH";
		}
		return text.append(units);
	}

	public static String getSpeedUnits() {
		final String units;
		if (sUnitType == UnitType.METRIC) {
			units = "KMH";
		} else {
			units = "MPH";
		}
		return units;
	}

	public static StringBuilder appendSpeedUnits(StringBuilder text) {
		return appendSpeedUnits(text, sUnitType);
	}

	public static UnitType getCurrentUnitType() {
		final String units = TwcPrefs.get().getString(TwcPrefs.Keys.UNITS,
				DataConverter.UNIT_VALUE_ENGLISH);
		return getUnitType(units);
	}

	private static void cacheUnitType(String units) {
		sUnitType = getUnitType(units);
	}

	/**
	 * Formats direction, converted speed and speed units; returns an empty
	 * string for non-positive speeds or on failure.
	 */
	public static String formatWind(String direction, Integer wind, DataConverter.UnitType unit) {
	    try {
	        int speed = wind.intValue();
	        String result = "";
	        // A null wind throws when it is unboxed, and the exception gives an empty string. As
	        // an example, "S", 20 and METRIC give "S 32 KMH", since 32.2 is truncated.
	        if (speed > 0) {
	            int convSpeed = speed;
	            String units;
	            if (unit == UnitType.METRIC) {
	                convSpeed = (int )(speed * 1.61); 
	                units = "KMH";
	            } else {
	                units = "MPH";
	            }
	            result = String.format("%s %d %s", direction, new Integer(convSpeed),units);
	        }
	        return result;
	    } catch (Exception e) {
	        return "";
	    }
	}
	
	public static UnitType getUnitType(String units) {
		// A null or unknown code falls through to ENGLISH.
		UnitType unit = UnitType.ENGLISH;
		if (UNIT_VALUE_ENGLISH.equals(units)) {
			unit = UnitType.ENGLISH;
		} else if (UNIT_VALUE_METRIC.equals(units)) {
			unit = UnitType.METRIC;
		} else if (UNIT_VALUE_HYBRID.equals(units)) {
			unit = UnitType.HYBRID;
		}
		return unit;
	}

	public static CharSequence getShortDay(long counter) {
		SimpleDateFormat dateFormat;
		Date now = new Date(counter);
		// The date is given in milliseconds. A formatted full English day name is cut to three
		// letters, and any other text is returned as formatted.
		dateFormat = new SimpleDateFormat("E");
		String day = dateFormat.format(now);
		day = day.trim();
		final String shortDay;
		if ("Monday".equals(day)) {
			shortDay = "Mon";
		} else if ("Tuesday".equals(day)) {
			shortDay = "Tue";
		} else if ("Wednesday".equals(day)) {
			shortDay = "Wed";
		} else if ("Thursday".equals(day)) {
			shortDay = "Thu";
		} else if ("Friday".equals(day)) {
			shortDay = "Fri";
		} else if ("Saturday".equals(day)) {
			shortDay = "Sat";
		} else if ("Sunday".equals(day)) {
			shortDay = "Sun";
		} else {
			shortDay = day;
		}
		return shortDay;
	}

	/** Formats a time given in seconds with the given format, or "-" */
	public static String formatTimeSec(long timeInSec, SimpleDateFormat df) {
		String time;
		if (timeInSec < 0L || df == null) {
			time = "-";
		} else {
			// Seconds are scaled to milliseconds, and the date format accepts the Number as a
			// millisecond time; a negative time or a null format gives "-".
			final Long millis = new Long(1000L * timeInSec);
			time = df.format(millis);
		}
		return time;
	}

	public static String getUnits() {
		String units = TwcPrefs.get().getString(TwcPrefs.Keys.UNITS,
				DataConverter.UNIT_VALUE_ENGLISH); // E = English
		// Each call re-reads the preference and refreshes sUnitType as a side effect.
		cacheUnitType(units);
		return units;
	}

	// This is used to determine if the Day Temp is valid, which if it is
	// between 3AM and 3PM.
	public static boolean isDayHighValid(TimeZone timezone) {
		GregorianCalendar calendar = new GregorianCalendar(timezone);
		long timenow = System.currentTimeMillis();
		calendar.setTimeInMillis(timenow);

		int currHour = calendar.get(Calendar.HOUR_OF_DAY); // 24 hour clock
		// The hour is taken in the given zone: 3:00 through 14:59 is valid, so 14:59 passes and
		// 15:00 does not.
		if (currHour < 15 && currHour >= 3)
			return true; // between 3AM and 3PM

		return false;
	}

	public static void setUnits(String units) {
		// getUnits resyncs the cache first, and the preference and cache are written only when the
		// value actually changes.
		String oldUnits = getUnits();
		if (!oldUnits.equals(units)) {
			TwcPrefs.get().putString(TwcPrefs.Keys.UNITS, units);
			cacheUnitType(units);
		}
	}

}
