/*
 * Part of the local server stand-in (see LocalServer): the places of its data file, their lookup by
 * key, zip, text and position, and the sky over them (sun times, the day's temperature curve).
 */
package com.weather.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

final class Places {

	/** A city of the data file, with its observation defaults, forecast days, alerts and pollen. */
	static final class Place {
		String key, name, state, country, countryCode, zip, dma, rgn4, rgn9, zone, station;
		double lat, lng;
		int elv;
		Obs obs;
		List<Day> days;
		List<Alert> alerts;
		Map<String, int[]> pollen;
	}

	static final class Obs {
		int humid, wind, wdir, tend;
		double pressure, vis;
	}

	static final class Day {
		int hi, lo, icon, nicon, pop, npop, wind, wdir, uv;
		String phrase, nphrase;
	}

	static final class Alert {
		String code, sig, headline, text;
		int severity;
	}

	/** An airport, park, lake etc.; its weather is that of the place it is near. */
	static final class Poi {
		String key, name, near;
		int type;
		double lat, lng;
	}

	static final class Photo {
		String id, near, name, description, category, user;
		boolean featured;
		int hoursAgo;
	}

	static final class Storm {
		String region, name, move;
		double lat, lng;
		int wind, speed, pressure;
	}

	static final class Tweeter {
		String screenName, influence, gender;
	}

	static final class Affiliate {
		String key, siteId;
		List<String> admins;
	}

	/** A location as the app knows it: a key, a type, and the place whose weather it has. */
	static final class Loc {
		final String key;
		final int type;
		final String name;
		final double lat, lng;
		final Place place;

		Loc(String key, int type, String name, double lat, double lng, Place place) {
			this.key = key;
			this.type = type;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.place = place;
		}

		String nickname() {
			String region = place.countryCode.equals("US") ? place.state : place.country;
			return (type == 1 || type == 4 ? place.name : name) + ", " + region;
		}
	}

	List<Place> places;
	List<Poi> pois;
	List<Photo> photos;
	List<Storm> storms;
	List<Tweeter> tweeters;
	Affiliate affiliate;
	private transient List<Loc> locs;

	static Places load(File file) throws IOException {
		Places p = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Places.class);
		p.locs = new ArrayList<Loc>();
		for (Place place : p.places) {
			p.locs.add(new Loc(place.key, 1, place.name, place.lat, place.lng, place));
			if (!place.zip.isEmpty()) {
				p.locs.add(new Loc(place.zip, 4, place.name, place.lat, place.lng, place));
			}
		}
		for (Poi poi : p.pois) {
			p.locs.add(new Loc(poi.key, poi.type, poi.name, poi.lat, poi.lng, place(p, poi.near)));
		}
		return p;
	}

	private static Place place(Places p, String key) {
		for (Place place : p.places) {
			if (place.key.equals(key)) {
				return place;
			}
		}
		throw new IllegalArgumentException("no place " + key);
	}

	Place place(String key) {
		return place(this, key);
	}

	List<Loc> all() {
		return locs;
	}

	/** "KEY" or "KEY:TYPE" as the app sends them; a key alone is a zip when it has five digits. */
	Loc find(String keyAndType) {
		String[] kt = keyAndType.split(":");
		int type = kt.length > 1 ? parseInt(kt[1], -1) : -1;
		for (Loc loc : locs) {
			if (loc.key.equalsIgnoreCase(kt[0]) && (type == loc.type || type <= 0)) {
				return loc;
			}
		}
		return null;
	}

	Loc nearest(double lat, double lng) {
		Loc best = null;
		for (Loc loc : locs) {
			if (loc.type == 1 && (best == null || distance(lat, lng, loc.lat, loc.lng) < distance(lat, lng, best.lat, best.lng))) {
				best = loc;
			}
		}
		return best;
	}

	/** Every location whose words hold all words of the text (case-insensitive; commas ignored). */
	List<Loc> search(String text) {
		List<Loc> hits = new ArrayList<Loc>();
		String[] words = text.toLowerCase(Locale.US).replace(',', ' ').trim().split("\\s+");
		for (Loc loc : locs) {
			String hay = (" " + loc.name + " " + loc.place.name + " " + loc.place.state + " " + loc.place.country + " "
					+ loc.place.zip + " " + loc.key + " ").toLowerCase(Locale.US);
			boolean all = words.length > 0 && !words[0].isEmpty();
			for (String w : words) {
				all &= hay.contains(" " + w);
			}
			if (all) {
				hits.add(loc);
			}
		}
		return hits;
	}

	/** The location object of the wxdata service; its names are the app's location columns. */
	static JsonObject toJson(Loc loc, int idx) {
		Place p = loc.place;
		JsonObject o = new JsonObject();
		o.addProperty("key", loc.key);
		o.addProperty("type", loc.type);
		o.addProperty("name", loc.name);
		o.addProperty("city", p.name);
		o.addProperty("state", p.state);
		o.addProperty("country", p.country);
		o.addProperty("countryCode", p.countryCode);
		o.addProperty("zip", p.zip);
		o.addProperty("lat", loc.lat);
		o.addProperty("lng", loc.lng);
		o.addProperty("dma", p.dma);
		o.addProperty("rgn4", p.rgn4);
		o.addProperty("rgn9", p.rgn9);
		o.addProperty("cID", p.key);
		o.addProperty("elv", p.elv);
		o.addProperty("forecastID", p.key);
		o.addProperty("idx", idx);
		o.addProperty("obsID", p.station);
		o.addProperty("parentLoc", loc.type == 1 ? "" : p.key);
		o.addProperty("score", 1.0);
		ZoneId zone = ZoneId.of(p.zone);
		o.addProperty("tz", zone.getRules().getOffset(Instant.now()).getTotalSeconds() / 3600.0);
		o.addProperty("zoneInfo", p.zone);
		return o;
	}

	static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** Great-circle distance in miles. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Initial bearing from the first point to the second, in degrees clockwise from north. */
	static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dl) * Math.cos(p2);
		double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	static String compass(double degrees) {
		String[] names = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
		return names[(int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16];
	}

	/**
	 * Sunrise and sunset (epoch seconds) of a local date at a position, by the NOAA solar equations;
	 * in polar day or night both fall at solar noon.
	 */
	static long[] sun(double lat, double lng, LocalDate date) {
		double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 0.5);
		double eqtime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		double phi = Math.toRadians(lat);
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
		double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
		long midnight = date.toEpochDay() * 86400;
		long rise = midnight + Math.round((720 - 4 * (lng + ha) - eqtime) * 60);
		long set = midnight + Math.round((720 - 4 * (lng - ha) - eqtime) * 60);
		return new long[] {rise, set};
	}

	/** The forecast day i days after today; the data's days repeat when it has fewer. */
	static Day day(Place p, int i) {
		return p.days.get(Math.floorMod(i, p.days.size()));
	}

	/** Days from the place's today to a moment's local date. */
	static int dayIndex(Place p, long epochSeconds) {
		ZoneId zone = ZoneId.of(p.zone);
		return (int) (Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate().toEpochDay() - LocalDate.now(zone).toEpochDay());
	}

	/**
	 * Temperature at a moment: lowest at 6:00 and highest at 15:00 local time, between the day's
	 * low and high, falling after 15:00 towards the next day's low.
	 */
	static double temperature(Place p, long epochSeconds) {
		ZonedDateTime t = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.of(p.zone));
		int i = dayIndex(p, epochSeconds);
		double h = t.getHour() + t.getMinute() / 60.0;
		if (h < 6) {
			i--;
			h += 24;
		}
		Day d = day(p, i);
		if (h <= 15) {
			return d.lo + (d.hi - d.lo) * (1 - Math.cos(Math.PI * (h - 6) / 9)) / 2;
		}
		int nextLo = day(p, i + 1).lo;
		return nextLo + (d.hi - nextLo) * (1 + Math.cos(Math.PI * (h - 15) / 15)) / 2;
	}

	/** Whether the sun is down at a moment, at the place. */
	static boolean night(Place p, long epochSeconds) {
		LocalDate date = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.of(p.zone)).toLocalDate();
		long[] sun = sun(p.lat, p.lng, date);
		return epochSeconds < sun[0] || epochSeconds >= sun[1];
	}

	/** Dew point (°F) from temperature (°F) and relative humidity, by the Magnus formula. */
	static int dewPoint(double tempF, int humid) {
		double c = (tempF - 32) * 5 / 9;
		double gamma = Math.log(Math.max(1, humid) / 100.0) + 17.62 * c / (243.12 + c);
		return (int) Math.round((243.12 * gamma / (17.62 - gamma)) * 9 / 5 + 32);
	}

	/** Heat index when hot, wind chill when cold and windy, else the temperature itself. */
	static int feelsLike(double t, int humid, int wind) {
		if (t >= 80) {
			return (int) Math.round(-42.379 + 2.04901523 * t + 10.14333127 * humid - 0.22475541 * t * humid
					- 0.00683783 * t * t - 0.05481717 * humid * humid + 0.00122874 * t * t * humid
					+ 0.00085282 * t * humid * humid - 0.00000199 * t * t * humid * humid);
		}
		if (t <= 50 && wind > 3) {
			double v = Math.pow(wind, 0.16);
			return (int) Math.round(35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v);
		}
		return (int) Math.round(t);
	}
}
