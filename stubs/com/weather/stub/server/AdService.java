/*
 * Part of the local server stand-in (see LocalServer): the app's configuration and ad host
 * (dynamic config, remote properties, ad calls with a plain placeholder creative, the default
 * creative, metrics and analytics beacons, which are recorded) and the web pages the properties point at
 * (pollen, On TV, Weather Ready), made from the places' data.
 */
package com.weather.stub.server;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import com.weather.stub.server.LocalServer.Reply;
import com.weather.stub.server.LocalServer.Req;
import com.weather.stub.server.Places.Loc;
import com.weather.stub.server.Places.Place;

final class AdService {

	static final String BASE = "http://adconfig.example/mobile/adconfig/android/";
	private static final String PAGES = "http://www.provider.example/mobile/android/";
	/** The app's page names (its pagename_* strings), one ad section each. */
	private static final List<String> SECTIONS = Arrays.asList("rightnow", "hourly", "36hour", "10day", "summary",
			"warning", "maps", "pollen", "ontv", "video", "iwitness", "social", "social_bottom", "settings", "hurricane", "nl");
	private static final String[] BEACONS = {"mtrcsvr_url", "pageview", "mtrcsvr_url_startup", "startup",
			"mtrcsvr_url_install", "install", "mtrcsvr_url_install_type", "installtype", "mtrcsvr_distsrc_ftl", "dist",
			"mtrcsvr_url_crash", "crash", "mtrcsvr_url_wx_ready", "wxready", "mtrcsvr_url_video_start", "videostart",
			"mtrcsvr_url_video_mid", "videomid", "mtrcsvr_url_video_end", "videoend"};

	private final Places places;
	private final List<String> beacons;

	AdService(Places places, List<String> beacons) {
		this.places = places;
		this.beacons = beacons;
	}

	Reply handle(Req req) {
		String path = req.path;
		if (req.host.equals("www.provider.example")) {
			return page(req);
		}
		if (path.equals("/mobile/adconfig/android/android_dyn_cfg_355.xml")) {
			return Reply.text(200, "text/xml", config());
		}
		if (path.equals("/mobile/adconfig/android/properties_map_001")) {
			return Reply.text(200, "text/plain", "tabs.on_tv.display=true\ntabs.on_tv.url=" + PAGES + "ontv.html\n"
					+ "tabs.on_tv.icon=icon_ontv_graphic\ntabs.pollen.url=" + PAGES + "pollen.html?zip=%s\n"
					+ "wxready.url=" + PAGES + "weatherready.html\nheader_image_version=1\n");
		}
		if (path.equals("/mobile/adconfig/android/WUWA_072409.jpg")) {
			return new Reply(200, "image/jpeg", Draw.jpeg(Draw.placeholder("default creative", 320, 50)));
		}
		if (path.startsWith("/mobile/ad/img/") && path.matches(".*_\\d+x\\d+\\.png")) {
			String[] size = path.substring(path.lastIndexOf('_') + 1, path.length() - 4).split("x");
			BufferedImage img = Draw.placeholder(path, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			return new Reply(200, "image/png", Draw.png(img));
		}
		if (path.startsWith("/mobile/ad/")) {
			return creative(req);
		}
		if (path.startsWith("/beacon/") || req.host.equals("census.example")) {
			beacons.add(req.method + " " + req.url());
			return Reply.text(200, "text/plain", "ok\n");
		}
		return Reply.notFound(req);
	}

	/**
	 * The ad call /mobile/ad/SECTION;sz=WxH;...: a page of that size holding one placeholder
	 * picture that links to the app screen nearest the section.
	 */
	private Reply creative(Req req) {
		String[] fields = Req.decode(req.path.substring("/mobile/ad/".length())).split(";");
		String section = fields[0];
		String size = "320x50";
		for (String f : fields) {
			if (f.startsWith("sz=") && f.matches("sz=\\d+x\\d+")) {
				size = f.substring(3);
			}
			// The app's forced test ad (adstest=NAME): that section's creative, or no ad (the grey
			// placeholder the app takes for "no fill") for a name no section has.
			if (f.startsWith("adstest=")) {
				section = f.substring(8);
				if (!SECTIONS.contains(section)) {
					return Reply.text(200, "text/html", "<html><body><img src=\"http://adconfig.example/mobile/ad/img/grey.gif\""
							+ " width=\"1\" height=\"1\"/></body></html>\n");
				}
			}
		}
		String link = section.equals("rightnow") ? "weather://weather/10days" : section.equals("warning") ? "weather://severe"
				: section.equals("maps") ? "weather://weather/now" : "weather://map";
		String[] wh = size.split("x");
		String img = "http://adconfig.example/mobile/ad/img/" + section.replaceAll("[^A-Za-z0-9]", "") + "_" + size + ".png";
		return Reply.text(200, "text/html", "<html><head><meta name=\"viewport\" content=\"width=" + wh[0] + "\"/></head>"
				+ "<body style=\"margin:0\"><a href=\"" + link + "\"><img src=\"" + img + "\" width=\"" + wh[0] + "\" height=\""
				+ wh[1] + "\" alt=\"Advertisement\"/></a></body></html>\n");
	}

	/** The dynamic config: this host's ad and beacon URLs (test ones marked test=1), a section per page name. */
	private static String config() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<androiddyncfg name=\"local server\">\n");
		x.append("<title>Local server</title>\n<version>355</version>\n<ds2_key><key id=\"YOUR_DS2_KEY\"/></ds2_key>\n");
		x.append("<ad_server_map><map locale=\"default\" server=\"US\"/></ad_server_map>\n<sz_section_map>\n");
		for (String s : SECTIONS) {
			x.append("<map name=\"").append(s).append("\" omniture_name=\"").append(s).append("\" content_type=\"weather\" level1=\"weather\" level2=\"")
					.append(s).append("\" section=\"").append(s).append("\" sz=\"320x50\" tile=\"1\" pos=\"top\" type=\"banner\" def_ad=\"")
					.append(BASE).append("WUWA_072409.jpg\"/>\n");
		}
		String ad = "http://adconfig.example/mobile/ad/%%SECTION%%;sz=%%SIZE%%;tile=%%TILE%%;pos=%%POSITION%%;loc=%%LOCID%%;u=%%LOCID%%;ord=%%DFP RANDOM NUMBER%%";
		String beacon = "http://adconfig.example/beacon/%s?pageName=%%%%PAGE%%%%&amp;from=%%%%FROM_STRING%%%%&amp;loc=%%%%LOCID%%%%"
				+ "&amp;vid=%%%%VISITOR_ID%%%%&amp;entry=%%%%ENTRY%%%%&amp;src=%%%%DISTSRC%%%%&amp;type=%%%%INSTALL_TYPE%%%%&amp;r=%%%%RAND%%%%%s";
		x.append("</sz_section_map>\n<ad_servers><ad_server title=\"US\">\n<ad_url>").append(ad).append("</ad_url>\n<test_ad_url>")
				.append(ad).append(";test=1</test_ad_url>\n<hadoop_url>").append(String.format(beacon, "hadoop", ""))
				.append("</hadoop_url>\n<test_hadoop_url>").append(String.format(beacon, "hadoop", "&amp;test=1"))
				.append("</test_hadoop_url>\n</ad_server></ad_servers>\n<metrics_info>\n");
		for (int i = 0; i < BEACONS.length; i += 2) {
			String prod = BEACONS[i];
			String test = prod.equals("mtrcsvr_distsrc_ftl") ? "mtrcsvr_test_distsrc_ftl"
					: prod.startsWith("mtrcsvr_url_video") ? prod.replace("mtrcsvr_url_", "mtrcsvr_url_test_") : prod + "_test";
			x.append('<').append(prod).append('>').append(String.format(beacon, BEACONS[i + 1], "")).append("</").append(prod).append(">\n");
			x.append('<').append(test).append('>').append(String.format(beacon, BEACONS[i + 1], "&amp;test=1")).append("</").append(test).append(">\n");
		}
		x.append("</metrics_info>\n</androiddyncfg>\n");
		return x.toString();
	}

	/** pollen.html?zip=Z (the place's pollen for four days), ontv.html and weatherready.html. */
	private Reply page(Req req) {
		StringBuilder h = new StringBuilder("<html><body>");
		if (req.path.equals("/mobile/android/pollen.html")) {
			Loc loc = places.find(String.valueOf(req.param("zip")) + ":4");
			if (loc == null || loc.type != 4 || loc.place.pollen.isEmpty()) {
				h.append("<p>No pollen forecast for ").append(WxData.xml(String.valueOf(req.param("zip")))).append(".</p>");
			} else {
				Place p = loc.place;
				h.append("<h3>Pollen for ").append(WxData.xml(loc.nickname())).append("</h3><table><tr><th></th>");
				LocalDate today = LocalDate.now(ZoneId.of(p.zone));
				for (int i = 0; i < 4; i++) {
					h.append("<th>").append(today.plusDays(i).getDayOfWeek().toString().substring(0, 3)).append("</th>");
				}
				h.append("</tr>");
				for (String type : p.pollen.keySet()) {
					h.append("<tr><td>").append(type).append("</td>");
					for (int v : p.pollen.get(type)) {
						h.append("<td>").append(v).append("</td>");
					}
					h.append("</tr>");
				}
				h.append("</table>");
			}
		} else if (req.path.equals("/mobile/android/ontv.html")) {
			h.append("<h3>On TV: today's forecast</h3><ul>");
			for (Place p : places.places) {
				h.append("<li>").append(WxData.xml(p.name)).append(": ").append(WxData.xml(Places.day(p, 0).phrase)).append(", high ")
						.append(Places.day(p, 0).hi).append("F</li>");
			}
			h.append("</ul>");
		} else if (req.path.equals("/mobile/android/weatherready.html")) {
			h.append("<h3>Weather Ready</h3><ul>");
			for (Place p : places.places) {
				for (Places.Alert a : p.alerts) {
					h.append("<li>").append(WxData.xml(p.name + ": " + a.headline)).append("</li>");
				}
			}
			h.append("</ul><p>Have a plan, a kit and a way to get alerts.</p>");
		} else {
			return Reply.notFound(req);
		}
		return Reply.text(200, "text/html", h.append("</body></html>\n").toString());
	}
}
