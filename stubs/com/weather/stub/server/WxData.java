/*
 * Part of the local server stand-in (see LocalServer): the weather data service ("wxdata":
 * locations, type-ahead, search, the aggregate weather document, tweets), the tropical bulletin
 * and the geocoder, all computed from the data file's places and the time of the request.
 */
package com.weather.stub.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.weather.stub.server.LocalServer.Reply;
import com.weather.stub.server.LocalServer.Req;
import com.weather.stub.server.Places.Day;
import com.weather.stub.server.Places.Loc;
import com.weather.stub.server.Places.Place;

final class WxData {

	/** The data server's own error reply for a key it does not know (sent with status 200). */
	static final String ERROR = "{\"class\":\"error\",\"type\":1,\"text\":\"requested data is invalid\"}";
	/** States with now-casts: the lower 48 and DC. */
	private static final List<String> HIRAD_STATES = Arrays.asList("AL", "AR", "AZ", "CA", "CO", "CT", "DC", "DE",
			"FL", "GA", "IA", "ID", "IL", "IN", "KS", "KY", "LA", "MA", "MD", "ME", "MI", "MN", "MO", "MS", "MT", "NC",
			"ND", "NE", "NH", "NJ", "NM", "NV", "NY", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT",
			"VA", "WA", "WI", "WV", "WY");
	static final String[] MARKERS = {"HiradObservation", "HourlyForecasts", "DailyForecasts", "NarrativeForecasts",
			"NowHirad", "WeatherAlerts", "SunriseSunset", "Pollen"};
	private static final String[] POLLEN_TYPES = {"tree", "grass", "weed", "mold"};

	private final Places places;

	WxData(Places places) {
		this.places = places;
	}

	/** /wxdata/<service>/<key or text>.js?... */
	Reply handle(Req req) {
		String rest = req.path.substring("/wxdata/".length());
		int slash = rest.lastIndexOf('/');
		if (slash < 0 || !rest.endsWith(".js")) {
			return Reply.notFound(req);
		}
		String service = rest.substring(0, slash);
		String arg = Req.decode(rest.substring(slash + 1, rest.length() - 3));
		long now = System.currentTimeMillis() / 1000;
		switch (service) {
			case "loc": {
				Loc loc = arg.equals("get") ? nearest(req) : places.find(arg);
				return Reply.json(loc == null ? ERROR : Places.toJson(loc, 0).toString());
			}
			case "locsearch":
				return Reply.json(list(places.search(arg), Integer.MAX_VALUE, null).toString());
			case "ta":
				return Reply.json(typeAhead(arg, req).toString());
			case "mobile/mobagg": {
				JsonArray docs = new JsonArray();
				for (String key : arg.split(",")) {
					Loc loc = places.find(key);
					if (loc == null) {
						return Reply.json(ERROR);
					}
					docs.add(aggregate(loc, now));
				}
				return Reply.json(docs.toString());
			}
			case "tweets_loc":
			case "tweets_dma":
				return tweets(service.equals("tweets_dma"), arg, req, now);
			default:
				// one marker alone: mobile/<Marker>/<key>.js
				if (service.startsWith("mobile/") && Arrays.asList(MARKERS).contains(service.substring(7))) {
					Loc loc = places.find(arg);
					if (loc == null) {
						return Reply.json(ERROR);
					}
					JsonElement value = aggregate(loc, now).get(service.substring(7));
					return Reply.json(value == null ? "[]" : value.toString());
				}
				return Reply.notFound(req);
		}
	}

	private Loc nearest(Req req) {
		try {
			return places.nearest(Double.parseDouble(req.param("lat")), Double.parseDouble(req.param("lng")));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Cities, airports and zips whose name (or zip) starts with the text, up to max. */
	private JsonArray typeAhead(String text, Req req) {
		int max = Places.parseInt(String.valueOf(req.param("max")), 10);
		String types = req.param("locType");
		List<Loc> hits = new ArrayList<Loc>();
		String prefix = text.toLowerCase(Locale.US).trim();
		for (Loc loc : places.all()) {
			String name = loc.type == 4 ? loc.key : loc.name;
			if (!prefix.isEmpty() && name.toLowerCase(Locale.US).startsWith(prefix)) {
				hits.add(loc);
			}
		}
		return list(hits, max, types);
	}

	private static JsonArray list(List<Loc> locs, int max, String types) {
		JsonArray a = new JsonArray();
		for (Loc loc : locs) {
			if (a.size() < max && (types == null || Arrays.asList(types.split(",")).contains(String.valueOf(loc.type)))) {
				JsonObject o = Places.toJson(loc, a.size());
				o.addProperty("nickname", loc.nickname());
				a.add(o);
			}
		}
		return a;
	}

	/** The weather document of one location: one member per marker. */
	JsonObject aggregate(Loc loc, long now) {
		Place p = loc.place;
		ZoneId zone = ZoneId.of(p.zone);
		LocalDate today = LocalDate.now(zone);
		JsonObject doc = new JsonObject();
		doc.add("HiradObservation", observation(loc, now));

		JsonArray hourly = new JsonArray();
		long hour = now / 3600 * 3600;
		for (int k = 1; k <= 24; k++) {
			long t = hour + k * 3600L;
			int d = Places.dayIndex(p, t);
			Day day = Places.day(p, d);
			boolean night = Places.night(p, t);
			double temp = Places.temperature(p, t);
			int humid = humidity(p, temp, now);
			int wind = Math.max(0, day.wind + k % 3 - 1);
			JsonObject h = new JsonObject();
			h.addProperty("key", loc.key);
			h.addProperty("dateTime", t);
			h.addProperty("temp", Math.round(temp));
			h.addProperty("feelsLike", Places.feelsLike(temp, humid, wind));
			h.addProperty("humid", humid);
			h.addProperty("wSpeed", wind);
			h.addProperty("wDir", day.wdir);
			h.addProperty("wDirText", Places.compass(day.wdir));
			h.addProperty("wDesc", wind < 3 ? "Calm" : wind < 13 ? "Light" : wind < 25 ? "Moderate" : "Strong");
			h.addProperty("pop", night ? day.npop : day.pop);
			h.addProperty("uv", night ? 0 : uv(p, day, t));
			h.addProperty("dew", Places.dewPoint(temp, humid));
			h.addProperty("icon", night ? day.nicon : day.icon);
			hourly.add(h);
		}
		doc.add("HourlyForecasts", hourly);

		boolean dayOver = ZonedDateTime.now(zone).getHour() >= 15;
		JsonArray daily = new JsonArray();
		JsonArray sun = new JsonArray();
		for (int i = 0; i < 10; i++) {
			Day day = Places.day(p, i);
			long midnight = today.plusDays(i).atStartOfDay(zone).toEpochSecond();
			JsonObject o = new JsonObject();
			o.addProperty("key", loc.key);
			o.addProperty("validDate", midnight);
			o.addProperty("maxTemp", day.hi);
			o.addProperty("minTemp", day.lo);
			o.add("day", i == 0 && dayOver ? JsonNull.INSTANCE : half(day.icon, day.phrase, day.pop, day.wind, day.wdir, day.uv, p));
			o.add("night", half(day.nicon, day.nphrase, day.npop, Math.max(0, day.wind - 3), day.wdir, 0, p));
			daily.add(o);
			long[] rs = Places.sun(p.lat, p.lng, today.plusDays(i));
			JsonObject s = new JsonObject();
			s.addProperty("key", loc.key);
			s.addProperty("validDate", midnight);
			s.addProperty("rise", rs[0]);
			s.addProperty("set", rs[1]);
			sun.add(s);
		}
		doc.add("DailyForecasts", daily);
		doc.add("NarrativeForecasts", narrative(loc, today, dayOver));
		if (p.countryCode.equals("US") && HIRAD_STATES.contains(p.state)) {
			doc.add("NowHirad", nowcast(loc, now));
		}
		JsonArray alerts = new JsonArray();
		for (Places.Alert a : p.alerts) {
			JsonObject o = new JsonObject();
			long issued = hour - 2 * 3600;
			o.addProperty("key", loc.key);
			o.addProperty("textId", Math.abs((p.key + a.code + a.sig).hashCode()) % 1000000);
			o.addProperty("severity", a.severity);
			o.addProperty("headline", a.headline);
			o.addProperty("text", a.text);
			o.addProperty("phenomenaCode", a.code);
			o.addProperty("significance", a.sig);
			o.addProperty("issueTime", issued);
			o.addProperty("expireTime", issued + 24 * 3600);
			alerts.add(o);
		}
		doc.add("WeatherAlerts", alerts);
		doc.add("SunriseSunset", sun);
		JsonArray pollen = new JsonArray();
		for (String type : POLLEN_TYPES) {
			int[] values = p.pollen.get(type);
			for (int i = 0; values != null && i < values.length; i++) {
				JsonObject v = new JsonObject();
				v.addProperty("value", values[i]);
				v.addProperty("text", new String[] {"None", "Low", "Moderate", "High", "Very High", "Extreme"}[Math.min(5, values[i])]);
				JsonObject o = new JsonObject();
				o.addProperty("key", loc.key);
				o.addProperty("validDate", today.plusDays(i).atStartOfDay(zone).toEpochSecond());
				o.addProperty("type", type);
				o.add("day", v);
				pollen.add(o);
			}
		}
		doc.add("Pollen", pollen);
		return doc;
	}

	private JsonObject observation(Loc loc, long now) {
		Place p = loc.place;
		Day day = Places.day(p, 0);
		boolean night = Places.night(p, now);
		double temp = Places.temperature(p, now);
		int humid = humidity(p, temp, now);
		int uv = night ? 0 : uv(p, day, now);
		JsonObject o = new JsonObject();
		o.addProperty("key", loc.key);
		o.addProperty("date", now / 300 * 300);
		o.addProperty("temp", Math.round(temp));
		o.addProperty("feelsLike", Places.feelsLike(temp, humid, p.obs.wind));
		o.addProperty("dewPoint", Places.dewPoint(temp, humid));
		o.addProperty("humid", humid);
		o.addProperty("wSpeed", p.obs.wind);
		o.addProperty("wDir", p.obs.wdir);
		o.addProperty("wDirText", Places.compass(p.obs.wdir));
		o.addProperty("pressure", String.format(Locale.US, "%.2f", p.obs.pressure));
		o.addProperty("pressureDescription", new String[] {"Steady", "Rising", "Falling"}[p.obs.tend % 3]);
		o.addProperty("tend", p.obs.tend);
		o.addProperty("visibility", String.format(Locale.US, "%.1f", p.obs.vis));
		o.addProperty("uv", uv);
		o.addProperty("uvText", uv < 3 ? "Low" : uv < 6 ? "Moderate" : uv < 8 ? "High" : uv < 11 ? "Very High" : "Extreme");
		o.addProperty("obsName", p.station);
		o.addProperty("text", night ? day.nphrase : day.phrase);
		o.addProperty("wxIcon", String.valueOf(night ? day.nicon : day.icon));
		return o;
	}

	private static JsonObject half(int icon, String phrase, int pop, int wind, int wdir, int uv, Place p) {
		JsonObject o = new JsonObject();
		o.addProperty("humid", p.obs.humid);
		o.addProperty("wSpeed", wind);
		o.addProperty("wDir", wdir);
		o.addProperty("wDirText", Places.compass(wdir));
		o.addProperty("pop", pop);
		o.addProperty("uv", uv);
		o.addProperty("icon", icon);
		o.addProperty("phrase", phrase);
		o.addProperty("bluntPhrase", phrase);
		o.addProperty("snwAccumPhrase", "");
		return o;
	}

	/** Four day parts from the current one: Today/Tonight/Tomorrow/Tomorrow Night, or from Tonight. */
	private JsonArray narrative(Loc loc, LocalDate today, boolean dayOver) {
		Place p = loc.place;
		ZoneId zone = ZoneId.of(p.zone);
		JsonArray a = new JsonArray();
		for (int part = dayOver ? 1 : 0, n = 0; n < 4; part++, n++) {
			int i = part / 2;
			boolean night = part % 2 == 1;
			Day d = Places.day(p, i);
			String name = i == 0 ? (night ? "Tonight" : "Today") : i == 1 ? (night ? "Tomorrow Night" : "Tomorrow")
					: today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + (night ? " Night" : "");
			int wind = night ? Math.max(0, d.wind - 3) : d.wind;
			int pop = night ? d.npop : d.pop;
			String phrase = (night ? d.nphrase : d.phrase) + ". " + (night ? "Low " + d.lo : "High " + d.hi) + "F. Winds "
					+ Places.compass(d.wdir) + " at " + wind + " to " + (wind + 5) + " mph."
					+ (pop >= 20 ? " Chance of precipitation " + pop + "%." : "");
			JsonObject o = new JsonObject();
			o.addProperty("key", loc.key);
			o.addProperty("validDate", today.plusDays(i).atStartOfDay(zone).plusHours(night ? 19 : 7).toEpochSecond());
			o.addProperty("dayPart", name);
			o.addProperty("phrase", phrase);
			o.addProperty("icon", night ? d.nicon : d.icon);
			a.add(o);
		}
		return a;
	}

	private JsonObject nowcast(Loc loc, long now) {
		Place p = loc.place;
		Day d = Places.day(p, 0);
		boolean night = Places.night(p, now);
		int icon = night ? d.nicon : d.icon;
		int pop = night ? d.npop : d.pop;
		boolean storms = icon <= 4 || icon == 37 || icon == 38 || icon == 47;
		int severity = storms ? 3 : pop >= 60 ? 1 : 0;
		String cond = (night ? d.nphrase : d.phrase).toLowerCase(Locale.US);
		JsonObject o = new JsonObject();
		o.addProperty("key", loc.key);
		o.addProperty("date", now / 300 * 300);
		o.addProperty("wind", p.obs.wind);
		o.addProperty("peakWind", p.obs.wind + 6 + (storms ? 20 : 0));
		o.addProperty("snowfall", "0.0");
		o.addProperty("phrase", pop >= 50 ? "Expect " + cond + " within the hour." : "No precipitation expected in the next hour; " + cond + ".");
		o.addProperty("severity", severity);
		o.addProperty("peakSeverity", Math.min(4, severity + (pop >= 50 ? 1 : 0)));
		o.addProperty("vocalCD", "N" + icon);
		o.addProperty("icon", String.valueOf(icon));
		o.addProperty("qpf", String.format(Locale.US, "%.2f", pop >= 50 ? pop / 1000.0 : 0.0));
		return o;
	}

	/** Relative humidity falls as the day warms: the observation's value, 1.5 % per °F from the current temperature. */
	private static int humidity(Place p, double temp, long now) {
		double base = Places.temperature(p, now);
		return (int) Math.max(5, Math.min(100, Math.round(p.obs.humid + (base - temp) * 1.5)));
	}

	/** The day's UV peak scaled by the sun's height between sunrise and sunset. */
	private static int uv(Place p, Day day, long t) {
		long[] s = Places.sun(p.lat, p.lng, Instant.ofEpochSecond(t).atZone(ZoneId.of(p.zone)).toLocalDate());
		double f = (t - s[0]) / (double) Math.max(1, s[1] - s[0]);
		return f <= 0 || f >= 1 ? 0 : (int) Math.round(day.uv * Math.sin(Math.PI * f));
	}

	/**
	 * Tweets of the last 48 hours from the data's tweeters about the location's weather at the time
	 * (every other hour per location), newest first; tweetId=X continues after X.
	 */
	private Reply tweets(boolean byDma, String arg, Req req, long now) {
		List<Loc> about = new ArrayList<Loc>();
		if (byDma) {
			for (Loc loc : places.all()) {
				if (!arg.isEmpty() && loc.place.dma.equals(arg)) {
					about.add(loc);
				}
			}
		} else {
			Loc loc = places.find(arg);
			if (loc == null) {
				return Reply.json(ERROR);
			}
			about.add(loc);
		}
		int count = Places.parseInt(String.valueOf(req.param("numTweets")), 25);
		String after = req.param("tweetId");
		long before = Long.MAX_VALUE;
		try {
			before = after == null || after.isEmpty() ? before : Long.parseLong(after);
		} catch (NumberFormatException e) {
			return Reply.json(ERROR);
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		long hour = now / 3600;
		for (long h = hour; h > hour - 48; h--) {
			for (Loc loc : about) {
				int li = places.all().indexOf(loc);
				long id = h * 100 + li;
				if ((h + li) % 2 != 0 || id >= before) {
					continue;
				}
				Place p = loc.place;
				long t = Math.min(now, h * 3600 + (li * 7 % 60) * 60);
				Day d = Places.day(p, Places.dayIndex(p, t));
				boolean night = Places.night(p, t);
				Places.Tweeter who = places.tweeters.get((int) ((h / 2) % places.tweeters.size()));
				JsonObject tw = new JsonObject();
				tw.addProperty("date", t);
				tw.addProperty("dma", p.dma);
				tw.addProperty("klass", "weather");
				tw.addProperty("text", Math.round(Places.temperature(p, t)) + "\u00b0F and " + (night ? d.nphrase : d.phrase).toLowerCase(Locale.US)
						+ (loc.type == 1 || loc.type == 4 ? " in " : " at ") + loc.name + " #weather");
				tw.addProperty("tweetId", String.valueOf(id));
				JsonObject where = new JsonObject();
				where.addProperty("country", p.country);
				where.addProperty("id", loc.key);
				where.addProperty("state", p.state);
				where.addProperty("name", loc.name);
				where.addProperty("countryCode", p.countryCode);
				where.addProperty("type", loc.type);
				tw.add("location", where);
				JsonObject user = new JsonObject();
				user.addProperty("influence", who.influence);
				user.addProperty("screenName", who.screenName);
				user.addProperty("gender", who.gender);
				user.addProperty("profileImageURL", "http://img.cdn.example/web/multimedia/images/miscellaneous/" + who.screenName + "_48.jpg");
				tw.add("tweeter", user);
				found.add(tw);
			}
		}
		found.sort((x, y) -> Long.compare(y.get("tweetId").getAsLong(), x.get("tweetId").getAsLong()));
		JsonArray a = new JsonArray();
		for (int i = 0; i < found.size() && i < count; i++) {
			a.add(found.get(i));
		}
		return Reply.json(a.toString());
	}

	/**
	 * The tropical bulletin: per region an upper-case para, per storm a para with its name and
	 * "- " paras placing it from the nearest place, its motion and winds.
	 */
	Reply tropical(Req req) {
		if (!req.path.endsWith("/tropical_mobile.xml")) {
			return Reply.notFound(req);
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/New_York"));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tropical>\n");
		x.append("<date>").append(now.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US))).append("</date>\n");
		x.append("<time>").append(now.format(DateTimeFormatter.ofPattern("h:00 a z", Locale.US))).append("</time>\n");
		x.append("<headline>").append(places.storms.size()).append(" active tropical systems</headline>\n");
		StringBuilder synopsis = new StringBuilder();
		String region = null;
		StringBuilder paras = new StringBuilder();
		for (Places.Storm s : places.storms) {
			if (!s.region.equals(region)) {
				region = s.region;
				paras.append("<para>").append(xml(region)).append("</para>\n");
			}
			Loc near = places.nearest(s.lat, s.lng);
			double miles = Places.distance(near.lat, near.lng, s.lat, s.lng);
			String dir = Places.compass(Places.bearing(near.lat, near.lng, s.lat, s.lng));
			paras.append("<para>").append(xml(s.name)).append("</para>\n");
			paras.append("<para>- Located about ").append(Math.round(miles / 10) * 10).append(" miles ").append(dir)
					.append(" of ").append(xml(near.nickname())).append("</para>\n");
			paras.append("<para>- Moving ").append(s.move).append(" at ").append(s.speed).append(" mph</para>\n");
			paras.append("<para>- Maximum sustained winds ").append(s.wind).append(" mph, pressure ").append(s.pressure)
					.append(" mb</para>\n");
			synopsis.append(synopsis.length() > 0 ? " " : "").append(s.name).append(" is ").append(s.wind >= 74 ? "a hurricane" : "a tropical storm")
					.append(" in the ").append(s.region.toLowerCase(Locale.US)).append('.');
		}
		x.append("<synopsis>").append(xml(synopsis.toString())).append("</synopsis>\n").append(paras).append("</tropical>\n");
		return Reply.text(200, "text/xml", x.toString());
	}

	/** The geocoder: places matching all words of q (else any name or zip among them). */
	Reply geocode(Req req) {
		String q = req.param("q");
		q = q == null ? "" : q;
		if (q.matches(".*(%[0-9A-Fa-f]{2}|\\+).*")) {
			q = Req.decode(q);
		}
		List<Loc> hits = new ArrayList<Loc>();
		for (Loc loc : places.search(q)) {
			if (loc.type != 4) {
				hits.add(loc);
			}
		}
		if (hits.isEmpty()) {
			for (String w : q.toLowerCase(Locale.US).split("[\\s,]+")) {
				for (Loc loc : places.all()) {
					if (w.length() >= 3 && loc.type == 1 && (loc.name.toLowerCase(Locale.US).equals(w) || loc.place.zip.equals(w)) && !hits.contains(loc)) {
						hits.add(loc);
					}
				}
			}
		}
		JsonObject doc = new JsonObject();
		doc.addProperty("name", q);
		JsonObject status = new JsonObject();
		status.addProperty("code", hits.isEmpty() ? 602 : 200);
		status.addProperty("request", "geocode");
		doc.add("Status", status);
		if (!hits.isEmpty()) {
			JsonArray marks = new JsonArray();
			for (Loc loc : hits) {
				Place p = loc.place;
				JsonObject locality = new JsonObject();
				JsonArray lines = new JsonArray();
				lines.add(loc.type == 1 ? p.name : loc.name);
				locality.add("AddressLine", lines);
				JsonObject postal = new JsonObject();
				postal.addProperty("PostalCodeNumber", p.zip);
				locality.add("PostalCode", postal);
				if (loc.type != 1) {
					JsonObject premise = new JsonObject();
					premise.addProperty("PremiseName", loc.name);
					locality.add("premise", premise);
				}
				JsonObject country = new JsonObject();
				country.addProperty("CountryNameCode", p.countryCode);
				country.addProperty("CountryName", p.country);
				country.add("Locality", locality);
				JsonObject details = new JsonObject();
				details.addProperty("Accuracy", loc.type == 1 ? 4 : 9);
				details.add("Country", country);
				JsonObject box = new JsonObject();
				box.addProperty("north", loc.lat + 0.1);
				box.addProperty("south", loc.lat - 0.1);
				box.addProperty("east", loc.lng + 0.1);
				box.addProperty("west", loc.lng - 0.1);
				JsonObject extended = new JsonObject();
				extended.add("LatLonBox", box);
				JsonArray coords = new JsonArray();
				coords.add(loc.lng);
				coords.add(loc.lat);
				coords.add(0);
				JsonObject point = new JsonObject();
				point.add("coordinates", coords);
				JsonObject mark = new JsonObject();
				mark.addProperty("id", "p" + (marks.size() + 1));
				mark.addProperty("address", (loc.type == 1 ? "" : loc.name + ", ") + p.name + (p.state.isEmpty() ? "" : ", " + p.state)
						+ (p.zip.isEmpty() ? "" : " " + p.zip) + ", " + p.country);
				mark.add("AddressDetails", details);
				mark.add("ExtendedData", extended);
				mark.add("Point", point);
				marks.add(mark);
			}
			doc.add("Placemark", marks);
		}
		return Reply.json(doc.toString());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
