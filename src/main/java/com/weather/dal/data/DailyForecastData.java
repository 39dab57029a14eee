package com.weather.dal.data;

import com.weather.dal.JsonObjectHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One forecast entry: key, validDate in seconds, high and low, an optional day part and a required
 * night part.
 */
public class DailyForecastData implements WeatherData {

	/**
	 * Weather for the day or night half of an entry, read from its JSON object.
	 */
	public static class DayNight {
		private final String bluntPhrase;

		private final int hashCode;

		private final Integer humid;

		private final Integer icon;

		private final String phrase;

		private final Integer pop;

		private final String snwAccumPhrase;

		private final Integer uv;

		private final Integer wDir;

		private final String wDirText;

		private final Integer wSpeed;

		DayNight(final JSONObject json) {
			final JsonObjectHelper jsonHelper = new JsonObjectHelper(json);
			humid = jsonHelper.getInt("humid");
			wSpeed = jsonHelper.getInt("wSpeed");
			wDir = jsonHelper.getInt("wDir");
			pop = jsonHelper.getInt("pop");

			uv = jsonHelper.getInt("uv");
			icon = jsonHelper.getInt("icon");
			wDirText = jsonHelper.getString("wDirText");
			phrase = jsonHelper.getString("phrase");
			bluntPhrase = jsonHelper.getString("bluntPhrase");
			snwAccumPhrase = jsonHelper.getString("snwAccumPhrase");
			// Computed after all fields are assigned, because equals and hashCode rely on it.
			hashCode = buildHashCode();

		}

		private int buildHashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (bluntPhrase == null ? 0 : bluntPhrase.hashCode());
			result = prime * result + (humid == null ? 0 : humid.hashCode());
			result = prime * result + (icon == null ? 0 : icon.hashCode());
			result = prime * result + (phrase == null ? 0 : phrase.hashCode());
			result = prime * result + (pop == null ? 0 : pop.hashCode());
			result = prime * result + (snwAccumPhrase == null ? 0 : snwAccumPhrase.hashCode());
			result = prime * result + (uv == null ? 0 : uv.hashCode());
			result = prime * result + (wDir == null ? 0 : wDir.hashCode());
			result = prime * result + (wDirText == null ? 0 : wDirText.hashCode());
			result = prime * result + (wSpeed == null ? 0 : wSpeed.hashCode());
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
			final DayNight other = (DayNight) obj;
			// The cached hash is a quick check; all ten fields are then compared.
			return hashCode() == other.hashCode() && eq(bluntPhrase, other.bluntPhrase) && eq(humid, other.humid)
					&& eq(icon, other.icon) && eq(phrase, other.phrase) && eq(pop, other.pop)
					&& eq(snwAccumPhrase, other.snwAccumPhrase) && eq(uv, other.uv) && eq(wDir, other.wDir)
					&& eq(wDirText, other.wDirText) && eq(wSpeed, other.wSpeed);
		}

		/**
		 * Gets the blunt phrase.
		 *
		 * @return the blunt phrase
		 */
		public String getBluntPhrase() {
			return bluntPhrase;
		}

		/**
		 * Gets the humid.
		 *
		 * @return the humid
		 */
		public Integer getHumid() {
			return humid;
		}

		/**
		 * Gets the icon.
		 *
		 * @return the icon
		 */
		public Integer getIcon() {
			return icon;
		}

		/**
		 * Gets the phrase.
		 *
		 * @return the phrase
		 */
		public String getPhrase() {
			return phrase;
		}

		/**
		 * Gets the pop.
		 *
		 * @return the pop
		 */
		public Integer getPop() {
			return pop;
		}

		/**
		 * Gets the snw accum phrase.
		 *
		 * @return the snw accum phrase
		 */
		public String getSnwAccumPhrase() {
			return snwAccumPhrase;
		}

		/**
		 * Gets the uv.
		 *
		 * @return the uv
		 */
		public Integer getUv() {
			return uv;
		}

		/**
		 * Gets the w dir.
		 *
		 * @return the w dir
		 */
		public Integer getwDir() {
			return wDir;
		}

		/**
		 * Gets the w dir text.
		 *
		 * @return the w dir text
		 */
		public String getwDirText() {
			return wDirText;
		}

		/**
		 * Gets the w speed.
		 *
		 * @return the w speed
		 */
		public Integer getwSpeed() {
			return wSpeed;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("DayNight [humid=");
			sb.append(humid);
			sb.append(", wSpeed=");
			sb.append(wSpeed);
			sb.append(", wDir=");
			sb.append(wDir);
			sb.append(", pop=");
			sb.append(pop);
			sb.append(", uv=");
			sb.append(uv);
			sb.append(", icon=");
			sb.append(icon);
			sb.append(", wDirText=");
			sb.append(wDirText);
			sb.append(", phrase=");
			sb.append(phrase);
			sb.append(", bluntPhrase=");
			sb.append(bluntPhrase);
			sb.append(", snwAccumPhrase=");
			sb.append(snwAccumPhrase);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Creates the new instance.
	 *
	 * @param json the json
	 * @return the data
	 */
	public static DailyForecastData newInstance(final JSONObject json) throws JSONException {

		return new DailyForecastData(json);
	}

	private final DayNight day;
	private final int hashCode;
	private final String key;
	private final Integer maxTemp;
	private final Integer minTemp;
	private final DayNight night;

	private final Long validDate;

	/**
	 * Throws JSONException when "night" is missing. Callers such as DailyForecastConnection.parse
	 * let it propagate.
	 */
	private DailyForecastData(final JSONObject json) throws JSONException {
		final JsonObjectHelper jsonHelper = new JsonObjectHelper(json);
		key = jsonHelper.getString("key");
		validDate = jsonHelper.getLong("validDate");

		maxTemp = jsonHelper.getInt("maxTemp");
		minTemp = jsonHelper.getInt("minTemp");
		// isNull is true both for a missing key and for JSON null, and either leaves day null.
		if (!json.isNull("day")) {
			day = new DayNight(json.getJSONObject("day"));
		} else {
			day = null;
		}
		// Unlike day, the night part is required, so downstream code reads it without null checks.
		night = new DayNight(json.getJSONObject("night"));

		// Must follow every assignment above.
		hashCode = buildHashCode();
	}

	private int buildHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (day == null ? 0 : day.hashCode());
		result = prime * result + (key == null ? 0 : key.hashCode());
		result = prime * result + (maxTemp == null ? 0 : maxTemp.hashCode());
		result = prime * result + (minTemp == null ? 0 : minTemp.hashCode());
		result = prime * result + (night == null ? 0 : night.hashCode());
		result = prime * result + (validDate == null ? 0 : validDate.hashCode());
		return result;
	}

	private static boolean eq(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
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
		final DailyForecastData other = (DailyForecastData) obj;
		// day and night are compared null-safely first. The final comparison then covers key,
		// temperatures and validDate.
		if (day == null) {
			if (other.day != null) {
				return false;
			}
		} else if (!day.equals(other.day)) {
			return false;
		}
		if (night == null) {
			if (other.night != null) {
				return false;
			}
		} else if (!night.equals(other.night)) {
			return false;
		}
		return hashCode() == other.hashCode() && eq(key, other.key) && eq(maxTemp, other.maxTemp)
				&& eq(minTemp, other.minTemp) && eq(validDate, other.validDate);
	}

	/**
	 * Gets the day.
	 *
	 * @return the day
	 */
	public DayNight getDay() {
		return day;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Gets the max temp.
	 *
	 * @return the max temp
	 */
	public Integer getMaxTemp() {
		return maxTemp;
	}

	/**
	 * Gets the min temp.
	 *
	 * @return the min temp
	 */
	public Integer getMinTemp() {
		return minTemp;
	}

	/**
	 * Gets the night.
	 *
	 * @return the night
	 */
	public DayNight getNight() {
		return night;
	}

	/**
	 * Gets the valid date.
	 *
	 * @return the valid date
	 */
	public Long getValidDate() {
		return validDate;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("DailyForecast [key=");
		sb.append(key);
		sb.append(", validDate=");
		sb.append(validDate);
		sb.append(", maxTemp=");
		sb.append(maxTemp);
		sb.append(", minTemp=");
		sb.append(minTemp);
		sb.append(", day=");
		sb.append(day);
		sb.append(", night=");
		sb.append(night);
		sb.append("]");
		return sb.toString();
	}

}
