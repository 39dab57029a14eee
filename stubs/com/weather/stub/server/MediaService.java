/*
 * Part of the local server stand-in (see LocalServer): the media services. The media service's
 * sign-in (SOAP), registration page, user media list, upload and admin tags keep users, tokens and
 * uploads in memory; the public photo feed lists the data file's photos and the tagged uploads;
 * pictures are the stored uploads scaled, or placeholders; the video feeds list a clip per place.
 */
package com.weather.stub.server;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.weather.stub.server.LocalServer.Reply;
import com.weather.stub.server.LocalServer.Req;
import com.weather.stub.server.Places.Loc;
import com.weather.stub.server.Places.Place;

final class MediaService {

	private static final long TOKEN_LIFE_MS = 2 * 3600 * 1000L;
	private static final Pattern PARAM = Pattern.compile("paramName=['\"]([^'\"]*)['\"]\\s+paramValue=['\"]([^'\"]*)['\"]");
	private static final Pattern SIZE = Pattern.compile("_(\\d+)X(\\d+)\\.jpg$");

	static final class User {
		final String id, name, password, email;

		User(String id, String name, String password, String email) {
			this.id = id;
			this.name = name;
			this.password = password;
			this.email = email;
		}
	}

	/** One uploaded (or data-file) medium, with the media service's item fields. */
	static final class Media {
		String id, userId, user, type, name, category, description, city, state, tags, adminTags = "", near;
		long time;
		boolean featured;
		byte[] bytes;
	}

	private final Places places;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Object[]> tokens = new HashMap<String, Object[]>();
	private final List<Media> media = new ArrayList<Media>();
	private int nextUser = 1001, nextMedia = 5001;

	MediaService(Places places) {
		this.places = places;
		for (String admin : places.affiliate.admins) {
			users.put(admin, new User(String.valueOf(nextUser++), admin, null, null));
		}
		long now = System.currentTimeMillis();
		for (Places.Photo p : places.photos) {
			Place place = places.place(p.near);
			Media m = new Media();
			m.id = p.id;
			m.userId = "0";
			m.user = p.user;
			m.type = "photo";
			m.name = p.name;
			m.description = p.description;
			m.category = p.category;
			m.city = place.name;
			m.state = place.state;
			m.near = place.key;
			m.featured = p.featured;
			m.time = now - p.hoursAgo * 3600000L;
			media.add(m);
		}
	}

	Reply handle(Req req) {
		String host = req.host, path = req.path;
		if (host.equals("affiliate.kickapps.com") && path.equals("/soap/KaSoapSvc")) {
			return signIn(new String(req.body, StandardCharsets.UTF_8));
		}
		if (host.equals("login.example") && path.equals("/register.php")) {
			return register(req);
		}
		if (host.equals("api.kickapps.com") && path.startsWith("/rest/")) {
			return rest(req, path.substring(6).split("/"));
		}
		if (host.equals("media.kickstatic.com") && path.startsWith("/kickapps/images/")) {
			return image(req, path.substring("/kickapps/images/".length()));
		}
		if (path.startsWith("/multimedia/syndication/news/MRSS")) {
			return mrss(req, path.endsWith("3gp.xml"));
		}
		if (path.matches("/v/(mrss/forecasts|mobile-3gp/google)/[A-Za-z0-9_]+\\.(mp4|3gp)")) {
			return new Reply(200, path.endsWith(".3gp") ? "video/3gpp" : "video/mp4", Draw.video(path.endsWith(".3gp")));
		}
		if (path.matches("/web/multimedia/images/(miscellaneous|headers)/[A-Za-z0-9_]+\\.jpg")) {
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
			Matcher size = Pattern.compile("_(\\d+)$").matcher(name);
			int w = path.contains("/headers/") ? 480 : size.find() ? Integer.parseInt(size.group(1)) : 160;
			int h = path.contains("/headers/") ? 320 : w * 3 / 4;
			return new Reply(200, "image/jpeg", Draw.jpeg(Draw.placeholder(name.replaceAll("_\\d+$", ""), w, Math.max(1, h))));
		}
		return Reply.notFound(req);
	}

	/** signInRegisterUser: by email alone, by name and password, or by name alone (the affiliate vouches). */
	private synchronized Reply signIn(String body) {
		Matcher key = Pattern.compile("<[^>]*Key>([^<]*)</").matcher(body);
		if (!key.find() || !key.group(1).trim().equals(places.affiliate.key)) {
			return fault("Invalid affiliate authentication key");
		}
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = PARAM.matcher(unescape(body));
		while (m.find()) {
			params.put(m.group(1), unescape(m.group(2)));
		}
		User user = null;
		String email = params.get("email"), name = params.get("userName"), password = params.get("password");
		if (email != null) {
			for (User u : users.values()) {
				if (email.equalsIgnoreCase(u.email)) {
					user = u;
				}
			}
			if (user == null) {
				return fault("Unable to set user: no user with email " + email);
			}
		} else {
			user = name == null ? null : users.get(name);
			if (user == null) {
				return fault("Unable to set user: no user named " + name);
			}
			if (password != null && !password.equals(user.password)) {
				return fault("Invalid password for user " + name);
			}
		}
		byte[] raw = new byte[16];
		random.nextBytes(raw);
		StringBuilder token = new StringBuilder();
		for (byte b : raw) {
			token.append(String.format("%02x", b));
		}
		tokens.put(token.toString(), new Object[] {user, System.currentTimeMillis() + TOKEN_LIFE_MS});
		return Reply.text(200, "text/xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<ns1:processRequestResponse xmlns:ns1=\"http://soap.services.kickapps.com\">"
				+ "<KassoResponse requestName=\"signInRegisterUser\">"
				+ "<Param paramName=\"userId\" paramValue=\"" + user.id + "\"/>"
				+ "<Param paramName=\"restApiToken\" paramValue=\"" + token + "\"/>"
				+ "</KassoResponse></ns1:processRequestResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	/** A SOAP fault; sent with status 200 so that clients reading only successful bodies still see it. */
	private static Reply fault(String text) {
		return Reply.text(200, "text/xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + WxData.xml(text)
				+ "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** The registration page: GET shows the form, POST userName, password, email creates the user. */
	private synchronized Reply register(Req req) {
		String name = req.param("userName"), password = req.param("password"), email = req.param("email");
		String message;
		if (!req.method.equals("POST")) {
			message = "";
		} else if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
			message = "A user name and a password are needed.";
		} else if (users.containsKey(name.trim())) {
			message = "The user name " + name.trim() + " is taken.";
		} else {
			User u = new User(String.valueOf(nextUser++), name.trim(), password, email == null || email.isEmpty() ? null : email.trim());
			users.put(u.name, u);
			return Reply.text(200, "text/html", "<html><body><p>Registered " + WxData.xml(u.name) + ".</p></body></html>");
		}
		return Reply.text(200, "text/html", "<html><body><p>" + WxData.xml(message) + "</p>"
				+ "<form method=\"post\" action=\"/register.php\">User name <input name=\"userName\"/> "
				+ "Password <input type=\"password\" name=\"password\"/> E-mail <input name=\"email\"/> "
				+ "<input type=\"submit\" value=\"Register\"/></form></body></html>");
	}

	private User user(String token) {
		Object[] t = token == null ? null : tokens.get(token);
		return t == null || (Long) t[1] < System.currentTimeMillis() ? null : (User) t[0];
	}

	private static Reply error(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		return Reply.json(o.toString());
	}

	/** user/media/{userId}/{site}, upload/{type}/{site}, admintags/add/{type}/{mediaId}/{site}, and media paths. */
	private synchronized Reply rest(Req req, String[] p) {
		String site = p[p.length - 1];
		if (p[0].equals("media") && p.length == 3) {
			Media m = find(p[2]);
			return m == null || m.bytes == null ? Reply.notFound(req)
					: new Reply(200, m.type.equals("video") ? "video/mp4" : "image/jpeg", m.bytes);
		}
		if (!site.equals(places.affiliate.siteId)) {
			return error("Unknown site " + site);
		}
		if (p[0].equals("user") && p.length == 4 && p[1].equals("media")) {
			User u = user(req.param("t"));
			if (u == null || !u.id.equals(p[2])) {
				return error("Invalid or expired token");
			}
			JsonArray list = new JsonArray();
			for (Media m : media) {
				if (m.userId.equals(u.id) && m.type.equals(req.param("mediaType"))) {
					list.add(item(m));
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("error", "");
			o.addProperty("totSize", list.size());
			o.add("media", list);
			return Reply.json(o.toString());
		}
		if (p[0].equals("upload") && p.length == 3) {
			return upload(req, p[1]);
		}
		if (p[0].equals("admintags") && p.length == 5 && p[1].equals("add")) {
			User u = user(req.param("t"));
			if (u == null || !places.affiliate.admins.contains(u.name)) {
				return error("Admin token needed");
			}
			Media m = find(p[3]);
			if (m == null || !m.type.equals(p[2])) {
				return error("No " + p[2] + " " + p[3]);
			}
			String tags = req.param("tags");
			m.adminTags = tags == null ? "" : tags;
			return error("");
		}
		return Reply.notFound(req);
	}

	private Media find(String id) {
		for (Media m : media) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** A multipart form: the text fields of the item, the token t, and a part with a filename as the medium. */
	private Reply upload(Req req, String type) {
		String contentType = String.valueOf(req.headers.get("content-type"));
		int b = contentType.indexOf("boundary=");
		if (!type.equals("photo") && !type.equals("video") || b < 0) {
			return error("Expected a multipart photo or video upload");
		}
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file = null;
		String body = new String(req.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (head.contains("filename=")) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name.find()) {
				fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		User u = user(fields.get("t"));
		if (u == null) {
			return error("Invalid or expired token");
		}
		if (file == null || fields.get("name") == null) {
			return error("A name and a media file are needed");
		}
		Media m = new Media();
		m.id = String.valueOf(nextMedia++);
		m.userId = u.id;
		m.user = u.name;
		m.type = type;
		m.name = fields.get("name");
		m.category = fields.get("category");
		m.description = fields.get("description");
		m.city = fields.get("city");
		m.state = fields.get("state");
		m.tags = fields.get("tags");
		m.time = System.currentTimeMillis();
		m.bytes = file;
		media.add(m);
		JsonObject o = new JsonObject();
		o.addProperty("error", "");
		o.addProperty("mediaId", Long.parseLong(m.id));
		return Reply.json(o.toString());
	}

	private static JsonObject item(Media m) {
		String preview = (m.userId.equals("0") ? "p" : "u/" + m.userId) + "/" + m.id + "_48X48.jpg";
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("name", m.name);
		o.addProperty("categories", m.category);
		o.addProperty("description", m.description == null ? "" : m.description);
		o.addProperty("city", m.city == null ? "" : m.city);
		o.addProperty("stateOrProvinceName", m.state == null ? "" : m.state);
		o.addProperty("updatedAt", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(m.time)));
		o.addProperty("uploadTime", m.time / 1000);
		o.addProperty("uploadedByName", m.user);
		o.addProperty("userID", m.userId);
		o.addProperty("type", m.type);
		o.addProperty("adminTags", m.adminTags);
		o.addProperty("pathToPreview48X48", preview);
		o.addProperty("pathToMedia", "media/" + m.type + "/" + m.id);
		o.addProperty("link", "http://media.kickstatic.com/kickapps/images/" + preview.replace("_48X48", ""));
		o.addProperty("featured", m.featured);
		return o;
	}

	/** kickapps/images/{p|u/userId}/{id}[_WxH].jpg: the upload (or a placeholder) at that size. */
	private synchronized Reply image(Req req, String path) {
		Matcher id = Pattern.compile("(\\d+)(_\\d+X\\d+)?\\.jpg$").matcher(path);
		Media m = id.find() ? find(id.group(1)) : null;
		if (m == null) {
			return Reply.notFound(req);
		}
		Matcher size = SIZE.matcher(path);
		int w = size.find() ? Integer.parseInt(size.group(1)) : 0, h = w > 0 ? Integer.parseInt(size.group(2)) : 0;
		BufferedImage img = m.bytes == null ? null : Draw.scaled(m.bytes, w, h);
		if (img == null) {
			img = Draw.placeholder(m.type + m.category + m.id, w > 0 ? w : 640, h > 0 ? h : 480);
		}
		return new Reply(200, "image/jpeg", Draw.jpeg(img));
	}

	/**
	 * The public photo feed (wxdata photo/...): photo/{key[:type]}.js lists the media near the
	 * location (same DMA, or same place), photo/get.js?featured=true the featured ones,
	 * photo/get.js?category=NAME one category; items start..end, newest first.
	 */
	synchronized Reply photoFeed(Req req) {
		String arg = Req.decode(req.path.substring("/wxdata/photo/".length()).replaceAll("\\.js$", ""));
		Loc loc = null;
		if (!arg.equals("get")) {
			loc = places.find(arg);
			if (loc == null) {
				return Reply.json(WxData.ERROR);
			}
		}
		String category = req.param("category");
		boolean featured = "true".equals(req.param("featured"));
		List<Media> hits = new ArrayList<Media>();
		for (Media m : media) {
			boolean public_ = m.near != null || !m.adminTags.isEmpty();
			boolean match;
			if (loc != null) {
				Place p = loc.place;
				match = m.near != null ? (p.dma.isEmpty() ? m.near.equals(p.key) : p.dma.equals(places.place(m.near).dma))
						: (!p.dma.isEmpty() && m.adminTags.contains("dma" + p.dma + ","))
								|| m.adminTags.contains(("locid" + p.countryCode + p.state + p.zip).toLowerCase(Locale.US));
			} else if (category != null) {
				match = category.equals(m.category);
			} else {
				match = featured && m.featured;
			}
			if (public_ && match) {
				hits.add(m);
			}
		}
		hits.sort((a, b) -> Long.compare(b.time, a.time));
		int start = Places.parseInt(String.valueOf(req.param("start")), 0);
		int end = Places.parseInt(String.valueOf(req.param("end")), 100);
		JsonArray a = new JsonArray();
		for (int i = Math.max(0, start); i < hits.size() && i <= end; i++) {
			a.add(item(hits.get(i)));
		}
		return Reply.json(a.toString());
	}

	/** The must-see video feed: a forecast clip per place of the data file, in mp4 or 3gp. */
	private Reply mrss(Req req, boolean threeGp) {
		if (!req.path.endsWith("MRSSmp4.xml") && !threeGp) {
			return Reply.notFound(req);
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>\n<title>Must-see videos</title>\n");
		for (Place p : places.places) {
			String name = p.name.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
			String link = threeGp ? "http://video.cdn.example/v/mobile-3gp/google/" + name + ".3gp"
					: "http://video.cdn.example/v/mrss/forecasts/" + name + ".mp4";
			x.append("<item><title>").append(WxData.xml(p.name + " forecast: " + Places.day(p, 0).phrase)).append("</title>")
					.append("<description>").append(WxData.xml("High " + Places.day(p, 0).hi + "F, low " + Places.day(p, 0).lo + "F."))
					.append("</description><link>").append(link).append("</link>")
					.append("<media:thumbnail url=\"http://img.cdn.example/web/multimedia/images/miscellaneous/").append(name)
					.append("_122.jpg\"/></item>\n");
		}
		x.append("</channel></rss>\n");
		return Reply.text(200, "application/rss+xml", x.toString());
	}
}
