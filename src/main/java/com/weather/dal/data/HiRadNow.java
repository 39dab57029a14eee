package com.weather.dal.data;

import com.weather.dal.TwcLocations;

/**
 * Snapshot of a HiRadNowData value, copied field by field at construction.
 */
public final class HiRadNow {

	private final long date;
	private final int hashCode;
	private final String key;
	private final int peakSeverity;
	private final int peakWind;
	private final String phrase;
	private final int severity;
	private final String vocalCd;
	private final int wind;

	public HiRadNow(final HiRadNowData hiRadNow, final TwcLocations.TwcLocation location) {
		key = hiRadNow.getKey();
		date = hiRadNow.getDate();
		wind = hiRadNow.getWind();
		peakWind = hiRadNow.getPeakWind();
		phrase = hiRadNow.getPhrase();
		severity = hiRadNow.getSeverity();
		peakSeverity = hiRadNow.getPeakSeverity();
		vocalCd = hiRadNow.getVocalCD();
		hashCode = buildHashCode();
	}

	/**
	 * Hash covers key, the low 15 bits of date, wind and severity. peakWind, peakSeverity, phrase
	 * and vocalCd do not affect it.
	 */
	private int buildHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (key == null ? 0 : key.hashCode());
		// Masking keeps only the low 15 bits. For example, dates 0 and 32768 both contribute 0.
		result = prime * result + (int) (date & 0x7fffL);
		result = prime * result + wind;
		result = prime * result + severity;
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
		final HiRadNow other = (HiRadNow) obj;
		// Two instances are equal when all copied fields match.
		return date == other.date && wind == other.wind && severity == other.severity
				&& peakWind == other.peakWind && peakSeverity == other.peakSeverity
				&& (key == null ? other.key == null : key.equals(other.key))
				&& (phrase == null ? other.phrase == null : phrase.equals(other.phrase))
				&& (vocalCd == null ? other.vocalCd == null : vocalCd.equals(other.vocalCd));
	}

	/**
	 * Gets the date.
	 *
	 * @return the date
	 */
	public long getDate() {
		return date;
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
	 * Gets the peak severity.
	 *
	 * @return the peak severity
	 */
	public int getPeakSeverity() {
		return peakSeverity;
	}

	/**
	 * Gets the peak wind.
	 *
	 * @return the peak wind
	 */
	public int getPeakWind() {
		return peakWind;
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
	 * Gets the severity.
	 *
	 * @return the severity
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * Gets the vocal cd.
	 *
	 * @return the vocal cd
	 */
	public String getVocalCd() {
		return vocalCd;
	}

	/**
	 * Gets the wind.
	 *
	 * @return the wind
	 */
	public int getWind() {
		return wind;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		// Prints key, phrase, wind and severity. The other fields are left out.
		final StringBuilder sb = new StringBuilder();
		sb.append("HiRadNow");
		sb.append(":{");
		sb.append("key=");
		sb.append(key);
		sb.append(", phrase=");
		sb.append(phrase);
		sb.append(", wind=");
		sb.append(wind);
		sb.append(", severity=");
		sb.append(severity);
		sb.append("}");
		return sb.toString();
	}

}
