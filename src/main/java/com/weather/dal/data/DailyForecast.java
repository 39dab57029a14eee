/*
 * Turns a list of parsed daily forecast entries into fixed display strings, all computed once in
 * the constructor using the location's time zone. calculateFields walks every entry in order and
 * picks a day or night period for each one; only entry 0 can switch to night. It bundles that
 * period with the snow text, weekday label and per-unit temperature text into a CalculatedField.
 * Separate fields hold today's and tomorrow's night phrases, temperature ranges and short day
 * names, read from entries 0 and 1. Position getters read the per-entry list, and unit getters
 * index the per-unit lists by the unit's index.
 */
package com.weather.dal.data;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.weather.Weather.R;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.util.DataConverter;
import com.weather.dal.TwcLocations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable forecast built once from a parsed list. Each position gets its own display fields,
 * plus summaries for today (entry 0) and tomorrow (entry 1). Hashing uses a hash that is cached
 * after every field is set; equality checks it, then the fields.
 */
public final class DailyForecast {

	/**
	 * Display values for one forecast entry; correctPeriod is null when the chosen day or night
	 * part is missing from the entry.
	 */
	static class CalculatedField {
		private final CalculatedPeriod correctPeriod;

		private final String snowPhrase;
		private final String timeStamp;
		/**
		 * One string per unit, in DataConverter.UnitType.values() order, so getTemperature can
		 * look it up by the unit's index.
		 */
		private final List<String> temperature;

		private final int hashCode;

		/**
		 * Instantiates a new calculated field.
		 *
		 * @param correctPeriod the correct period
		 * @param snowPhrase the snow phrase
		 * @param timeStamp the time stamp
		 * @param temperature the temperature
		 */
		CalculatedField(final CalculatedPeriod correctPeriod, final String snowPhrase, final String timeStamp, final List<String> temperature) {
			super();
			this.correctPeriod = correctPeriod;
			this.snowPhrase = snowPhrase;
			this.timeStamp = timeStamp;
			this.temperature = temperature;
			// Computed last because it reads every field. equals checks this cached value first.
			hashCode = buildHashCode();
		}

		private int buildHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (correctPeriod == null ? 0 : correctPeriod.hashCode());
			result = prime * result + (snowPhrase == null ? 0 : snowPhrase.hashCode());
			result = prime * result + (temperature == null ? 0 : temperature.hashCode());
			result = prime * result + (timeStamp == null ? 0 : timeStamp.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final CalculatedField other = (CalculatedField) obj;
			return hashCode == other.hashCode && Objects.equal(correctPeriod, other.correctPeriod)
			        && Objects.equal(snowPhrase, other.snowPhrase) && Objects.equal(timeStamp, other.timeStamp)
			        && Objects.equal(temperature, other.temperature);
		}

		/**
		 * Gets the correct period.
		 *
		 * @return the correct period
		 */
		public CalculatedPeriod getCorrectPeriod() {
			return correctPeriod;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

	}

	/**
	 * Display form of the chosen day or night part: the precipitation chance as percent text, the
	 * phrase, and the icon code after DataConverter.getSmallWeatherIcon has mapped it.
	 */
	static class CalculatedPeriod {
		private final String pop;
		private final String phrase;
		private final int icon;

		private final int hashCode;

		/**
		 * Instantiates a new calculated period.
		 *
		 * @param pop the pop
		 * @param phrase the phrase
		 * @param icon the icon
		 */
		CalculatedPeriod(final String pop, final String phrase, final int icon) {
			super();
			this.pop = pop;
			this.phrase = phrase;
			this.icon = icon;
			hashCode = buildHashCode();
		}

		private int buildHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + icon;
			result = prime * result + (phrase == null ? 0 : phrase.hashCode());
			result = prime * result + (pop == null ? 0 : pop.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final CalculatedPeriod other = (CalculatedPeriod) obj;
			return hashCode == other.hashCode;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

	}

	/**
	 * One entry per input element, in the same order, so a position here matches the position in
	 * the parsed list.
	 */
	private final List<CalculatedField> calculatedFields;
	/**
	 * True when the period chosen for entry 0 equals that entry's day object, meaning today is
	 * shown from its day part rather than its night part.
	 */
	private final boolean isDayValid;
	private final String shortDayForToday;
	private final String shortDayForTomorrow;
	private final List<String> temperatureRangeForToday;
	private final List<String> temperatureRangeForTomorrow;
	private final String tomorrowNightPhrase;
	private final String tonightPhrase;

	/**
	 * Set by the constructor and returned by hashCode without being recomputed, which is valid
	 * because every field is final.
	 */
	private final int hashCode;

	/**
	 * Instantiates a new daily forecast.
	 *
	 * @param dataBean the data bean
	 * @param location the location
	 */
	public DailyForecast(final List<DailyForecastData> dataBean, final TwcLocations.TwcLocation location) {

		// The pattern yields an abbreviated weekday name. Setting the time zone makes the label
		// follow the location's calendar day rather than the device's.
		final SimpleDateFormat formatter = new SimpleDateFormat("EEE");
		formatter.setTimeZone(location.getTimeZone());
		// Computed once and passed to every step below, so the period choice, the isDayValid flag
		// and today's range all rest on the same decision.
		final boolean isDayHighValid = DataConverter.isDayHighValid(location.getTimeZone());
		calculatedFields = calculateFields(dataBean, isDayHighValid, formatter);
		// Needs at least two entries, because positions 0 and 1 are read here and below. A shorter
		// list makes get throw IndexOutOfBoundsException.
		isDayValid = determineCorrectDayNight(dataBean.get(0), 0, isDayHighValid).equals(dataBean.get(0).getDay());
		tonightPhrase = calculateNightPhrase(dataBean.get(0));
		tomorrowNightPhrase = calculateNightPhrase(dataBean.get(1));
		temperatureRangeForToday = calculateTemperatureRange(dataBean.get(0), isDayHighValid);
		// Tomorrow always passes true, so its high is never replaced by "-".
		temperatureRangeForTomorrow = calculateTemperatureRange(dataBean.get(1), true);
		shortDayForToday = calculateShortDay(dataBean.get(0));
		shortDayForTomorrow = calculateShortDay(dataBean.get(1));

		// Runs last, after every field it reads has been assigned.
		hashCode = buildHashCode();
	}

	private int buildHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (calculatedFields == null ? 0 : calculatedFields.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isDayValid ? 1231 : 1237);
		result = prime * result + (shortDayForToday == null ? 0 : shortDayForToday.hashCode());
		result = prime * result + (shortDayForTomorrow == null ? 0 : shortDayForTomorrow.hashCode());
		result = prime * result + (temperatureRangeForToday == null ? 0 : temperatureRangeForToday.hashCode());
		result = prime * result + (temperatureRangeForTomorrow == null ? 0 : temperatureRangeForTomorrow.hashCode());
		result = prime * result + (tomorrowNightPhrase == null ? 0 : tomorrowNightPhrase.hashCode());
		result = prime * result + (tonightPhrase == null ? 0 : tonightPhrase.hashCode());
		return result;
	}

	/**
	 * Calculate fields.
	 *
	 * @param dataList the data list
	 * @param isDayHighValid the is day high valid
	 * @param formatter the formatter
	 * @return the list
	 */
	private List<CalculatedField> calculateFields(final List<DailyForecastData> dataList, final boolean isDayHighValid,
	                                              final SimpleDateFormat formatter) {
		final ArrayList<CalculatedField> calculatedFields = new ArrayList<CalculatedField>();
		int index = 0;
		for (final DailyForecastData data : dataList) {
			// The running index reaches determineCorrectDayNight and calculateSnowPhrase, where
			// only index 0 gets special handling.
			calculatedFields.add(new CalculatedField(calculatePeriod(determineCorrectDayNight(data, index, isDayHighValid)),
			        calculateSnowPhrase(data, index, isDayHighValid), calculateTimeStamp(data, formatter),
			        calculateTemperature(data)));
			index++;
		}
		// Drops spare capacity, since nothing is added to the list after construction.
		calculatedFields.trimToSize();
		return calculatedFields;
	}

	private int calculateIcon(final Integer icon) {
		return DataConverter.getSmallWeatherIcon(icon);
	}

	private String calculateNightPhrase(final DailyForecastData data) {
		// Read without a null check; DailyForecastData always builds a night part, because
		// getJSONObject("night") throws when it is absent.
		return data.getNight().getPhrase();
	}

	/**
	 * Calculate period.
	 *
	 * @param dayNight the day night
	 * @return the calculated period
	 */
	private CalculatedPeriod calculatePeriod(final DailyForecastData.DayNight dayNight) {
		CalculatedPeriod result = null;
		// A missing part yields a null period, which getIcon turns into a fallback icon and
		// getPhrase and getPop turn into null.
		if (dayNight != null) {
			result = new CalculatedPeriod(calculatePop(dayNight.getPop()), calculatePhrase(dayNight.getPhrase()),
			        calculateIcon(dayNight.getIcon()));
		}
		return result;
	}

	private String calculatePhrase(final String phrase) {
		return phrase;
	}

	private String calculatePop(final Integer pop) {
		// Example: a pop of 40 gives "40%".
		return pop + "%";
	}

	private String calculateShortDay(final DailyForecastData data) {
		// validDate is multiplied by 1000 to give the millisecond value that getShortDay receives.
		return (String) DataConverter.getShortDay(data.getValidDate() * 1000);
	}

	/**
	 * Calculate snow phrase.
	 *
	 * @param dataBean the data bean
	 * @param position the position
	 * @param isDayHighValid the is day high valid
	 * @return the string
	 */
	private String calculateSnowPhrase(final DailyForecastData dataBean, final int position, final boolean isDayHighValid) {
		String daySnowPhrase;
		String nightSnowPhrase;
		// For entry 0 the day text is dropped whenever the day part or its phrase is missing,
		// matching determineCorrectDayNight's fallback to night.
		if (position == 0) {
			if (dataBean.getDay() == null || dataBean.getDay().getPhrase() == null) {
				daySnowPhrase = null;
				nightSnowPhrase = dataBean.getNight().getSnwAccumPhrase();
			} else {
				daySnowPhrase = dataBean.getDay().getSnwAccumPhrase();
				nightSnowPhrase = dataBean.getNight().getSnwAccumPhrase();
			}
		} else {
			// Later entries keep any day snow text when a day part exists; the night text is
			// always read.
			daySnowPhrase = dataBean.getDay() == null ? null : dataBean.getDay().getSnwAccumPhrase();
			nightSnowPhrase = dataBean.getNight().getSnwAccumPhrase();
		}

		final StringBuilder stringBuilder = new StringBuilder();

		// Builds at most two labelled lines. Example: day "A" and night "B" give dayString + "
		// A\n" + nightString + " B"; with only "B" the result is nightString + " B"; with neither
		// it is the empty string.
		if (!Strings.isNullOrEmpty(daySnowPhrase)) {
			stringBuilder.append(ControllerImpl.getAppContext().getResources().getString(R.string.dayString));
			stringBuilder.append(' ');
			stringBuilder.append(daySnowPhrase);
		}
		if (!Strings.isNullOrEmpty(nightSnowPhrase)) {
			// The newline goes only between two parts, so the result never has a leading or
			// trailing newline.
			if (!Strings.isNullOrEmpty(daySnowPhrase)) {
				stringBuilder.append("\n");
			}
			stringBuilder.append(ControllerImpl.getAppContext().getResources().getString(R.string.nightString));
			stringBuilder.append(' ');
			stringBuilder.append(nightSnowPhrase);
		}
		return stringBuilder.toString();
	}

	private List<String> calculateTemperature(final DailyForecastData data) {
		final List<String> result = new ArrayList<String>();

		// One string per unit, in values() order, matching how getTemperature indexes the list.
		for (final DataConverter.UnitType unit : DataConverter.UnitType.values()) {
			String temperature;
			// A null or zero high shows only the low. Example: max 75 and min 60 give
			// convertTemp(75) + "/" + the converted string for 60. Max 0 gives just the converted
			// string for 60.
			if (data.getMaxTemp() == null || data.getMaxTemp().intValue() == 0) {
				temperature = DataConverter.convertedTemperatureString(data.getMinTemp().intValue(), unit);
			} else {
				final StringBuilder dataString = new StringBuilder();
				dataString.append(DataConverter.convertTemp(data.getMaxTemp().intValue(), unit));
				dataString.append('/');
				dataString.append(DataConverter.convertedTemperatureString(data.getMinTemp().intValue(), unit));
				temperature = dataString.toString();
			}
			result.add(temperature);
		}
		return result;
	}

	/**
	 * Calculate temperature range.
	 *
	 * @param data the data
	 * @param isDayHighValid the is day high valid
	 * @return the list
	 */
	private List<String> calculateTemperatureRange(final DailyForecastData data, final boolean isDayHighValid) {
		final List<String> result = new ArrayList<String>();

		for (final DataConverter.UnitType unit : DataConverter.UnitType.values()) {
			final Integer maxTemp = data.getMaxTemp();
			final Integer minTemp = data.getMinTemp();
			String temperature;
			String maxRange, minRange;

			// When today's high is not valid, the high side becomes "-", so the result reads "-/"
			// followed by the low. A null temperature leaves its side empty; for example a null
			// high gives "/" followed by the low.
			if (!isDayHighValid) {
				maxRange = "-";
			} else {
				maxRange = maxTemp != null ? DataConverter.convertedTemperatureString(maxTemp.intValue(), unit) : "";
			}
			minRange = minTemp != null ? DataConverter.convertedTemperatureString(minTemp.intValue(), unit) : "";
			temperature = maxRange + "/" + minRange;

			result.add(temperature);
		}
		return result;
	}

	private String calculateTimeStamp(final DailyForecastData dataBean, final SimpleDateFormat formatter) {
		// SimpleDateFormat.format accepts a Number as epoch milliseconds, so the long product
		// formats directly as the location-zone weekday abbreviation.
		return formatter.format(dataBean.getValidDate() * 1000);
	}

	private DailyForecastData.DayNight determineCorrectDayNight(final DailyForecastData dataBean, final int position,
	                                                 final boolean isDayHighValid) {
		// Every position other than 0 returns the day part, which may be null.
		DailyForecastData.DayNight result = dataBean.getDay();

		if (position == 0) {
			// Entry 0 falls back to night when the day part or its phrase is absent; otherwise
			// isDayHighValid chooses between day and night.
			if (dataBean.getDay() == null || dataBean.getDay().getPhrase() == null) {
				result = dataBean.getNight();
			} else {
				if (isDayHighValid) {
					result = dataBean.getDay();
				} else {
					result = dataBean.getNight();
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null ) {
			return false;
		}
		// instanceof is enough here because the class is final, so no subclass can break symmetry.
		if (!(obj instanceof DailyForecast)) {
			return false;
		}
		final DailyForecast other = (DailyForecast) obj;
		return hashCode == other.hashCode && isDayValid == other.isDayValid
		        && Objects.equal(calculatedFields, other.calculatedFields)
		        && Objects.equal(shortDayForToday, other.shortDayForToday)
		        && Objects.equal(shortDayForTomorrow, other.shortDayForTomorrow)
		        && Objects.equal(temperatureRangeForToday, other.temperatureRangeForToday)
		        && Objects.equal(temperatureRangeForTomorrow, other.temperatureRangeForTomorrow)
		        && Objects.equal(tomorrowNightPhrase, other.tomorrowNightPhrase)
		        && Objects.equal(tonightPhrase, other.tonightPhrase);
	}

	/**
	 * Gets the icon.
	 *
	 * @param position the position
	 * @return the icon
	 */
	public int getIcon(final int position) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getIcon");
		final CalculatedPeriod period = calculatedFields.get(position).correctPeriod;
		// A null period gives whatever icon DataConverter maps for -1.
		return period == null ? DataConverter.getSmallWeatherIcon(-1) : period.icon;
	}

	/**
	 * Gets the phrase.
	 *
	 * @param position the position
	 * @return the phrase
	 */
	public String getPhrase(final int position) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getPhrase");
		final CalculatedPeriod period = calculatedFields.get(position).correctPeriod;
		// Null when the entry had no chosen period.
		return period == null ? null : period.phrase;
	}

	/**
	 * Gets the pop.
	 *
	 * @param position the position
	 * @return the pop
	 */
	public String getPop(final int position) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getPop");
		final CalculatedPeriod period = calculatedFields.get(position).getCorrectPeriod();
		return period == null ? null : period.pop;
	}

	public String getShortDayForToday() {
		return shortDayForToday;
	}

	public String getShortDayForTomorrow() {
		return shortDayForTomorrow;
	}

	/**
	 * Gets the snow phrase.
	 *
	 * @param position the position
	 * @return the snow phrase
	 */
	public String getSnowPhrase(final int position) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getSnowPhrase");
		// The empty string when neither part had snow text.
		return calculatedFields.get(position).snowPhrase;
	}

	/**
	 * Gets the temperature.
	 *
	 * @param position the position
	 * @param unitType the unit type
	 * @return the temperature
	 */
	public String getTemperature(final int position, final DataConverter.UnitType unitType) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getTemperature");
		// Relies on unitType.getIndex() matching the unit's position in values() order, which is
		// the order calculateTemperature used to fill the list.
		return calculatedFields.get(position).temperature.get(unitType.getIndex());
	}

	/**
	 * Gets the temperature range for today.
	 *
	 * @param unitType the unit type
	 * @return the temperature range for today
	 */
	public String getTemperatureRangeForToday(final DataConverter.UnitType unitType) {
		// Not position-checked; the list holds one entry per unit, built from entry 0.
		return temperatureRangeForToday.get(unitType.getIndex());
	}

	/**
	 * Gets the temperature range for tomorrow.
	 *
	 * @param unitType the unit type
	 * @return the temperature range for tomorrow
	 */
	public String getTemperatureRangeForTomorrow(final DataConverter.UnitType unitType) {
		return temperatureRangeForTomorrow.get(unitType.getIndex());
	}

	public String getTimeStamp(final int position) {
		Preconditions.checkPositionIndex(position, calculatedFields.size(), "getTimeStamp");
		return calculatedFields.get(position).timeStamp;
	}

	public String getTomorrowNightPhrase() {
		return tomorrowNightPhrase;
	}

	public String getTonightPhrase() {
		return tonightPhrase;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public boolean isDayValid() {
		return isDayValid;
	}

	/**
	 * Equals the number of parsed entries passed to the constructor.
	 */
	public int size() {
		return calculatedFields.size();
	}

}
