/*
 * Immutable holder for a parsed tropical weather report: headline, synopsis, date, time and an
 * ordered list of regions. Each region holds named events and each event holds phrases. getStory
 * walks that tree in order and runs each region name, event name and phrase through its own array
 * of StringModifier steps before appending it. The public static modifiers are ready-made steps
 * for building those arrays.
 */
package com.weather.requests;

import com.weather.dal.util.StringModifier;

import java.util.ArrayList;

public final class TropicalWeather {
	private final String date;
	private final String headline;
	private final ArrayList<TropicalWeatherRegion> regions;
	private final String synopsis;
	private final String time;

	public static final StringModifier ADD_B_TAG = new StringModifier() {
		@Override
		public String modify(String original) {
			return "<b>" + original + "</b>";
		}
	};

	public static final StringModifier ADD_P_TAG = new StringModifier() {
		@Override
		public String modify(String original) {
			return "<p>" + original + "</p>";
		}
	};

	public static final StringModifier PREPEND_4_SPACES = new StringModifier() {
		@Override
		public String modify(String original) {
			return "    " + original;
		}
	};

	public static final StringModifier ADD_CRLF = new StringModifier() {
		@Override
		public String modify(String original) {
			return original + "\r\n";
		}
	};

	/**
	 * Only a dash followed by a space is removed; "-x" or "-- x" come back unchanged.
	 */
	public static final StringModifier REMOVE_DASH = new StringModifier() {
		@Override
		public String modify(String original) {
			if (original.startsWith("- ")) {
				return original.substring(2);
			}
			return original;
		}
	};

	/**
	 * Modifiers run in array order, each on the previous result. For example, {ADD_B_TAG,
	 * ADD_CRLF} turns "ATLANTIC" into "<b>ATLANTIC</b>\r\n", while the reverse order puts the line
	 * break inside the bold tag.
	 */
	private String applyModifiers(String original, StringModifier[] modifiers) {
		String result = original;
		for (StringModifier mod : modifiers) {
			result = mod.modify(result);
		}
		return result;
	}

	/**
	 * The regions list is copied, so later changes to r by the caller do not affect this object; a
	 * null r throws NullPointerException in addAll.
	 */
	TropicalWeather(String h, String s, String da, String ti, ArrayList<TropicalWeatherRegion> r) {
		date = da;
		time = ti;
		synopsis = s;
		headline = h;
		regions = new ArrayList<TropicalWeatherRegion>();
		regions.addAll(r);
	}

	public String getDate() {
		return date;
	}

	public String getHeadline() {
		return headline;
	}

	public TropicalWeatherRegion getRegion(int i) {
		return regions.get(i);
	}

	public int getRegionsCount() {
		return regions.size();
	}

	/**
	 * Default layout: bold region and event names, each followed by CRLF, and plain phrases each
	 * followed by CRLF.
	 */
	public String getStory() {
		StringModifier[] regionMods = { ADD_B_TAG, ADD_CRLF };
		StringModifier[] eventNameMods = { ADD_B_TAG, ADD_CRLF };
		StringModifier[] phraseMods = { ADD_CRLF };
		return getStory(regionMods, eventNameMods, phraseMods);
	}

	public String getStory(StringModifier[] regionMods, StringModifier[] eventNameMods,
			StringModifier[] phraseMods) {
		StringBuilder sb = new StringBuilder();
		for (TropicalWeatherRegion r : regions) {
			String regionName = applyModifiers(r.getName(), regionMods);
			sb.append(regionName);
			// The private events and phrases lists of the nested classes are read directly, which
			// Java allows inside the enclosing class.
			for (TropicalWeatherEvent e : r.events) {
				String eventName = applyModifiers(e.getName(), eventNameMods);
				sb.append(eventName);
				for (String ph : e.phrases) {
					String phrase = applyModifiers(ph, phraseMods);
					sb.append(phrase);
				}
			}
		}
		return sb.toString();
	}

	public String getSynopsis() {
		return synopsis;
	}

	public String getTime() {
		return time;
	}

	/**
	 * Like the regions list, the phrases list is copied in the constructor, so the parser can keep
	 * or replace its own list.
	 */
	public static class TropicalWeatherEvent {
		private final String name;
		private final ArrayList<String> phrases;

		TropicalWeatherEvent(String n, ArrayList<String> p) {
			name = n;
			phrases = new ArrayList<String>();
			phrases.addAll(p);
		}

		public String getName() {
			return name;
		}

		public String getPhrase(int i) {
			return phrases.get(i);
		}

		public int getPhraseCount() {
			return phrases.size();
		}
	}

	public static class TropicalWeatherRegion {
		private final ArrayList<TropicalWeatherEvent> events;
		private final String name;

		TropicalWeatherRegion(String n, ArrayList<TropicalWeatherEvent> e) {
			name = n;
			events = new ArrayList<TropicalWeather.TropicalWeatherEvent>();
			events.addAll(e);
		}

		public TropicalWeatherEvent getEvent(int i) {
			return events.get(i);
		}

		public int getEventCount() {
			return events.size();
		}

		public String getName() {
			return name;
		}
	}
}
