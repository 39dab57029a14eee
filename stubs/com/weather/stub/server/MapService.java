/*
 * Part of the local server stand-in (see LocalServer): the map services. The series list names
 * the frames of each layer (now, in steps back; forecast layers with frames ahead), tiles are
 * drawn from the quadkey's area at the frame's time from the places' weather, and the data points
 * of a tile are the data file's locations inside it.
 */
package com.weather.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.weather.stub.server.LocalServer.Reply;
import com.weather.stub.server.LocalServer.Req;
import com.weather.stub.server.Places.Day;
import com.weather.stub.server.Places.Loc;
import com.weather.stub.server.Places.Place;

final class MapService {

	/** Layers with past frames every 15 minutes (precipitation and clouds). */
	private static final List<String> PAST = Arrays.asList("radar", "sat", "satrad", "eurorad", "ussat", "clouds");
	/** Layers with hourly frames, and the forecast layers with frames ahead. */
	private static final List<String> HOURLY = Arrays.asList("temp", "rain", "snow", "windspeed", "dewpoint", "uv",
			"feelslike", "tempchange");
	private static final List<String> FUTURE = Arrays.asList("future_radar_ff", "future_rain_ff", "future_satrad_ff",
			"future_snow_ff", "clouds_ff", "dewpoint_ff", "feelslike_ff", "temp_ff", "uv_ff", "windspeed_ff");
	/** The search service's place-type words and their location types. */
	private static final List<String> WHAT = Arrays.asList("", "city", "", "", "zipcode", "golf", "", "", "", "airport",
			"", "ski", "", "recreation", "", "", "intersection", "school", "shopping", "outdoor", "event", "lakes");
	private static final int FRAMES = 8;

	private final Places places;

	MapService(Places places) {
		this.places = places;
	}

	Reply handle(Req req) {
		if (req.path.equals("/TileServer/serieslist.do")) {
			return seriesList();
		}
		if (req.path.startsWith("/TileServer/imgs/")) {
			return tile(req);
		}
		if (req.path.equals("/search/googletile")) {
			return points(req);
		}
		return Reply.notFound(req);
	}

	private static SimpleDateFormat stamp() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/** Frames newest first; times in GMT, unixDate in milliseconds. */
	private Reply seriesList() {
		SimpleDateFormat f = stamp();
		long now = System.currentTimeMillis();
		long quarter = now / 900000 * 900000;
		long hour = now / 3600000 * 3600000;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<tiles timestamp=\"").append(f.format(new Date(quarter))).append("\" localZone=\"GMT\" offset=\"0\">\n<seriesInfo>\n");
		for (String layer : PAST) {
			layer(x, f, layer, quarter, 900000, FRAMES, null);
		}
		for (String layer : HOURLY) {
			layer(x, f, layer, hour, 3600000, FRAMES, null);
		}
		for (String layer : FUTURE) {
			layer(x, f, layer, hour, 3600000, 1, hour);
		}
		layer(x, f, "traffic", quarter, 900000, 1, null);
		x.append("</seriesInfo>\n</tiles>\n");
		return Reply.text(200, "text/xml", x.toString());
	}

	private static void layer(StringBuilder x, SimpleDateFormat f, String name, long newest, long step, int frames, Long ahead) {
		x.append("<").append(name).append(" maxZoom=\"").append(name.equals("eurorad") ? 9 : 12)
				.append("\" native=\"7\" nativeZoom=\"7\">\n");
		for (int i = 0; i < frames; i++) {
			long t = newest - i * step;
			x.append("<series date=\"").append(f.format(new Date(t))).append("\" unixDate=\"").append(t).append('"');
			if (ahead == null) {
				x.append("/>\n");
				continue;
			}
			x.append(">\n");
			for (int k = 0; k < 6; k++) {
				long ff = ahead + k * 3600000L;
				x.append("<ff date=\"").append(f.format(new Date(ff))).append("\" unixDate=\"").append(ff)
						.append("\" offset=\"").append(k * 60).append("\" isPast=\"false\"/>\n");
			}
			x.append("</series>\n");
		}
		x.append("</").append(name).append(">\n");
	}

	/** /TileServer/imgs/<layer>/<yyyyMMddHHmm>/<quadkey>.png: a 256-pixel transparent PNG. */
	private Reply tile(Req req) {
		String[] parts = req.path.substring("/TileServer/imgs/".length()).split("/");
		if (parts.length != 3 || !parts[2].matches("[0-3]{1,23}\\.png")) {
			return Reply.notFound(req);
		}
		String layer = parts[0];
		if (!PAST.contains(layer) && !HOURLY.contains(layer) && !FUTURE.contains(layer)) {
			return Reply.notFound(req);
		}
		long t;
		try {
			t = stamp().parse(parts[1]).getTime() / 1000;
		} catch (Exception e) {
			return Reply.notFound(req);
		}
		int[] xyz = tileOf(parts[2].substring(0, parts[2].length() - 4));
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int cell = 4;
		for (int py = 0; py < 256; py += cell) {
			for (int px = 0; px < 256; px += cell) {
				double[] ll = latLng(xyz, px + cell / 2.0, py + cell / 2.0);
				Color c = colour(layer, ll[0], ll[1], t);
				if (c != null) {
					g.setColor(c);
					g.fillRect(px, py, cell, cell);
				}
			}
		}
		g.dispose();
		return new Reply(200, "image/png", Draw.png(img));
	}

	/** Tile x, y and zoom of a quadkey: one digit a level, x bit + 2 * y bit. */
	static int[] tileOf(String quadkey) {
		int x = 0, y = 0;
		for (char c : quadkey.toCharArray()) {
			int d = c - '0';
			x = x * 2 + (d & 1);
			y = y * 2 + (d >> 1);
		}
		return new int[] {x, y, quadkey.length()};
	}

	/** Latitude and longitude of a pixel of a tile (Web Mercator). */
	static double[] latLng(int[] xyz, double px, double py) {
		double n = 256.0 * (1 << xyz[2]);
		double mx = (xyz[0] * 256 + px) / n, my = (xyz[1] * 256 + py) / n;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new double[] {lat, mx * 360 - 180};
	}

	/**
	 * A layer's colour at a point and time. Precipitation and clouds are blobs around each place
	 * (size from its chance of rain / cloudiness), carried downwind with time; the other layers
	 * are inverse-distance blends of the places' values.
	 */
	private Color colour(String layer, double lat, double lng, long t) {
		String kind = layer.replace("future_", "").replace("_ff", "");
		if (kind.equals("radar") || kind.equals("satrad") || kind.equals("eurorad") || kind.equals("rain") || kind.equals("snow")
				|| kind.equals("sat") || kind.equals("ussat") || kind.equals("clouds")) {
			boolean clouds = kind.equals("sat") || kind.equals("ussat") || kind.equals("clouds");
			double v = 0;
			for (Place p : places.places) {
				Day d = Places.day(p, 0);
				double hours = (t - System.currentTimeMillis() / 1000) / 3600.0;
				double miles = d.wind * hours;
				double heading = Math.toRadians(d.wdir + 180);
				double clat = p.lat + miles * Math.cos(heading) / 69.0;
				double clng = p.lng + miles * Math.sin(heading) / (69.0 * Math.cos(Math.toRadians(p.lat)));
				double amount = clouds ? cloudiness(d.icon) : Math.max(d.pop, d.npop) / 100.0;
				double r = Places.distance(lat, lng, clat, clng) / 150.0;
				v += amount * Math.exp(-r * r);
			}
			if (v < 0.2) {
				return null;
			}
			if (clouds) {
				return new Color(255, 255, 255, (int) Math.min(200, v * 200));
			}
			if (kind.equals("snow")) {
				return new Color(60, 120, 255, (int) Math.min(220, v * 220));
			}
			return v < 0.45 ? new Color(40, 180, 40, 170) : v < 0.7 ? new Color(240, 220, 30, 190) : new Color(220, 30, 30, 200);
		}
		double sum = 0, weight = 0;
		for (Place p : places.places) {
			Day d = Places.day(p, 0);
			double temp = Places.temperature(p, t);
			double v = kind.equals("windspeed") ? d.wind : kind.equals("uv") ? d.uv * 10
					: kind.equals("dewpoint") ? Places.dewPoint(temp, p.obs.humid)
					: kind.equals("feelslike") ? Places.feelsLike(temp, p.obs.humid, d.wind)
					: kind.equals("tempchange") ? temp - Places.temperature(p, t - 86400) + 50 : temp;
			double w = 1 / Math.pow(Places.distance(lat, lng, p.lat, p.lng) + 1, 2);
			sum += v * w;
			weight += w;
		}
		float hue = (float) Math.max(0, Math.min(0.7, 0.7 - (sum / weight) / 100 * 0.7));
		Color c = Color.getHSBColor(hue, 0.8f, 0.9f);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 120);
	}

	private static double cloudiness(int icon) {
		return icon == 32 || icon == 36 || icon == 31 ? 0.05 : icon == 34 || icon == 33 ? 0.3 : icon == 30 || icon == 29 ? 0.55 : 0.9;
	}

	/** JSONP d([...]); of the data file's locations of the asked type inside the quadkey's tile. */
	private Reply points(Req req) {
		String what = String.valueOf(req.param("what"));
		String where = String.valueOf(req.param("where"));
		int type = WHAT.indexOf(what);
		JsonArray a = new JsonArray();
		if (type > 0 && where.matches("[0-3]{1,23}")) {
			int[] xyz = tileOf(where);
			double[] nw = latLng(xyz, 0, 0), se = latLng(xyz, 256, 256);
			SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.US);
			long now = System.currentTimeMillis() / 1000;
			for (Loc loc : places.all()) {
				if (loc.type != type || loc.lat > nw[0] || loc.lat <= se[0] || loc.lng < nw[1] || loc.lng >= se[1]) {
					continue;
				}
				Place p = loc.place;
				Day d = Places.day(p, 0);
				f.setTimeZone(TimeZone.getTimeZone(p.zone));
				JsonObject o = new JsonObject();
				o.addProperty("locid", loc.key);
				o.addProperty("dnam", loc.nickname());
				o.addProperty("lat", loc.lat);
				o.addProperty("lon", loc.lng);
				o.addProperty("wx_icon", String.valueOf(Places.night(p, now) ? d.nicon : d.icon));
				o.addProperty("severe", !p.alerts.isEmpty());
				o.addProperty("tmp", Math.round(Places.temperature(p, now)));
				o.addProperty("lsup", f.format(new Date(now / 300 * 300 * 1000)));
				a.add(o);
			}
		}
		return Reply.text(200, "application/javascript", "d(" + a + ");");
	}
}
