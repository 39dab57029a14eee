/*
 * Stand-in for the remote services the app calls (weather data, maps, media, ads, beacons and the
 * rest): one small HTTP proxy on this machine. Not part of the app; written for running it here.
 *
 * It listens on localhost:8888, the port of the app's debug proxy setting. Requests arrive in
 * absolute form (GET http://host/path) or, for https, as CONNECT host:443 followed by TLS under a
 * certificate made at start for the https hosts served (trusted by the run's JVM through
 * javax.net.ssl.trustStore). Each request is dispatched on host and path to a service that computes
 * its reply from the request and the data file places.json; the web map page that the app's
 * web-view map tab loads is the file webmaps.html beside it. Requests straight to the server
 * (origin form, Host localhost) read back what it recorded (GET /beacons) and its certificate
 * (GET /certificate, which clients add to their trust store).
 */
package com.weather.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class LocalServer {

	public static final int PORT = 8888;
	static final String PASSWORD = "localserver";
	/** The page that the app's web-view map tab loads: a stand-in for the remote map page. */
	static final File WEB_MAP_PAGE = new File("stubs/com/weather/stub/server/webmaps.html");
	/** The https hosts the app names; the certificate covers exactly these. */
	static final List<String> TLS_HOSTS = Arrays.asList("api.forecast-data.example", "data.forecast-service.example",
			"affiliate.kickapps.com", "api.kickapps.com", "login.example", "www.forecast-maps.example");

	/** Tests' side: the server process this JVM started (kept so that its input stays open). */
	private static Process child;
	private static String testTrustStore;

	final Places places;
	final WxData wx;
	final MapService maps;
	final MediaService media;
	final AdService ads;
	/** Every beacon request received, as "METHOD url", in arrival order. */
	final List<String> beacons = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket serverSocket;
	private final SSLSocketFactory tls;
	private final Certificate certificate;
	private final File trustStore;
	private volatile long lastRequest = System.currentTimeMillis();

	LocalServer(int port, File dataFile, File dir) throws Exception {
		places = Places.load(dataFile);
		wx = new WxData(places);
		maps = new MapService(places);
		media = new MediaService(places);
		ads = new AdService(places, beacons);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		File keyStore = makeKeyStore(dir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		certificate = ks.getCertificate("localserver");
		trustStore = writeTrustStore(new File(dir, "truststore.p12"), certificate);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		// Every class is read now: a test JVM that started this server may delete its class folder
		// (a test snapshot) while the server still serves others.
		for (Class<?> c : new Class<?>[] {Req.class, Reply.class, Draw.class, MediaService.Media.class,
				MediaService.User.class}) {
			Class.forName(c.getName());
		}
		Thread accept = new Thread(this::acceptLoop, "localserver-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Starts the server: java com.weather.stub.server.LocalServer [port [--until-idle]]. With
	 * --until-idle it ends once its standard input has closed and no request came for 30 seconds.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		LocalServer server = new LocalServer(port, defaultDataFile(), defaultDir());
		System.out.println("Local server: proxy on localhost:" + port + ", trust store " + server.trustStore
				+ " (type PKCS12, password " + PASSWORD + ")");
		if (args.length > 1 && args[1].equals("--until-idle")) {
			while (System.in.read() != -1) {
				// the starting JVM holds the other end; it closes when that JVM ends
			}
			while (System.currentTimeMillis() - server.lastRequest < 30000) {
				Thread.sleep(1000);
			}
			System.exit(0);
		}
		Thread.currentThread().join();
	}

	/**
	 * For tests: makes sure a server runs on PORT, in a JVM of its own (Robolectric's sandbox
	 * installs Conscrypt as the first security provider JVM-wide, which breaks the JDK's own
	 * server-side TLS), and returns the path of a trust store holding its certificate. The first
	 * call starts it unless this machine runs one already; the server outlives this JVM by 30
	 * idle seconds, so that other test JVMs using it meanwhile keep it.
	 */
	public static synchronized String startOnce() throws Exception {
		if (testTrustStore == null) {
			Certificate cert = runningCertificate();
			File dir = defaultDir();
			dir.mkdirs();
			if (cert == null) {
				child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx256m",
						"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), LocalServer.class.getName(),
						String.valueOf(PORT), "--until-idle").redirectErrorStream(true)
						.redirectOutput(new File(dir, "server.log")).start();
				for (int i = 0; cert == null && i < 300; i++) {
					Thread.sleep(100);
					cert = runningCertificate();
				}
				if (cert == null) {
					throw new IOException("the local server did not start; see " + new File(dir, "server.log"));
				}
			}
			testTrustStore = writeTrustStore(new File(dir, "truststore-test.p12"), cert).getAbsolutePath();
		}
		return testTrustStore;
	}

	/** The certificate of the server running on PORT, or null when none answers. */
	private static Certificate runningCertificate() throws Exception {
		URL url = new URL("http://localhost:" + PORT + "/certificate");
		try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException none) {
			return null;
		}
	}

	private static File writeTrustStore(File file, Certificate cert) throws Exception {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("localserver", cert);
		try (OutputStream out = new FileOutputStream(file)) {
			ts.store(out, PASSWORD.toCharArray());
		}
		return file;
	}

	static File defaultDataFile() {
		return new File(System.getProperty("localserver.data", "stubs/com/weather/stub/server/places.json"));
	}

	static File defaultDir() {
		return new File(System.getProperty("localserver.dir", "target/localserver"));
	}

	/** A self-signed certificate for TLS_HOSTS, made once by the JDK's keytool and kept in dir. */
	private static File makeKeyStore(File dir) throws IOException, InterruptedException {
		dir.mkdirs();
		File file = new File(dir, "localserver-" + Integer.toHexString(TLS_HOSTS.hashCode()) + ".p12");
		if (file.isFile()) {
			return file;
		}
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : TLS_HOSTS) {
			san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
		}
		File tmp = new File(dir, file.getName() + ".tmp");
		tmp.delete();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localserver", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=Local server stand-in", "-ext", san.toString(),
				"-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0 || !tmp.renameTo(file)) {
			throw new IOException("keytool failed: " + log);
		}
		return file;
	}

	private void acceptLoop() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "localserver-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One request per connection (replies say Connection: close); CONNECT opens a TLS tunnel first. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			String[] parts = line.split(" ");
			if (parts[0].equals("CONNECT")) {
				readHeaders(in);
				String host = parts[1].split(":")[0].toLowerCase(Locale.US);
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				InputStream sin = ssl.getInputStream();
				String inner = readLine(sin);
				if (inner != null && !inner.isEmpty()) {
					exchange(inner.split(" "), sin, ssl.getOutputStream(), "https", host);
				}
				ssl.close();
			} else {
				exchange(parts, in, out, "http", null);
			}
		} catch (Exception e) {
			// the client went away or sent no proper request; nothing to answer
		}
	}

	private void exchange(String[] requestLine, InputStream in, OutputStream out, String scheme, String tunnelHost)
			throws IOException {
		Req req = new Req();
		req.method = requestLine[0];
		req.scheme = scheme;
		req.headers = readHeaders(in);
		// The target as sent, split by hand: absolute form (scheme://host[:port]/path?query) or
		// origin form (/path?query), taken raw so that odd characters pass through.
		String target = requestLine[1];
		int colon = target.indexOf("://");
		String host = tunnelHost;
		if (colon > 0) {
			req.scheme = target.substring(0, colon);
			int slash = target.indexOf('/', colon + 3);
			host = target.substring(colon + 3, slash < 0 ? target.length() : slash);
			target = slash < 0 ? "/" : target.substring(slash);
		} else if (host == null) {
			host = req.headers.containsKey("host") ? req.headers.get("host") : "localhost";
		}
		req.host = host.split(":")[0].toLowerCase(Locale.US);
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		req.query = q < 0 ? "" : target.substring(q + 1);
		if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		req.body = readBody(in, req.headers);
		Reply reply;
		try {
			reply = dispatch(req);
		} catch (RuntimeException e) {
			reply = Reply.text(500, "text/plain", "server error: " + e);
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
				.append(reply.status < 300 ? "OK" : reply.status < 400 ? "Found" : "Error").append("\r\n");
		head.append("Content-Type: ").append(reply.type).append("\r\n");
		head.append("Content-Length: ").append(reply.body.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (!req.method.equals("HEAD")) {
			out.write(reply.body);
		}
		out.flush();
	}

	Reply dispatch(Req req) {
		lastRequest = System.currentTimeMillis();
		String host = req.host;
		if (host.equals("localhost") || host.equals("127.0.0.1")) {
			if (req.path.equals("/certificate")) {
				try {
					return new Reply(200, "application/pkix-cert", certificate.getEncoded());
				} catch (java.security.cert.CertificateEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			if (req.path.equals("/beacons")) {
				synchronized (beacons) {
					return Reply.text(200, "text/plain", String.join("\n", beacons) + (beacons.isEmpty() ? "" : "\n"));
				}
			}
			return Reply.text(req.path.equals("/") ? 200 : 404, "text/plain", "local server stand-in\n");
		}
		if (host.equals("api.forecast-data.example") || host.equals("api.forecast-feed.example")) {
			return req.path.startsWith("/wxdata/photo/") ? media.photoFeed(req) : wx.handle(req);
		}
		if (host.equals("data.example")) {
			return wx.tropical(req);
		}
		if (host.equals("geocode.example")) {
			return wx.geocode(req);
		}
		if (host.endsWith("tileserver.example") || host.endsWith("tiles.example")
				|| host.equals("data.provider.example") || host.equals("data.forecast-service.example")) {
			return maps.handle(req);
		}
		if (host.endsWith("kickapps.com") || host.equals("media.kickstatic.com") || host.equals("login.example")
				|| host.equals("video.cdn.example") || host.equals("v.media.example")
				|| host.equals("img.cdn.example") || host.equals("i.media.example") || host.equals("www.newsfeed.example")
				|| host.equals("www.provider.example") && req.path.startsWith("/multimedia/syndication/")) {
			return media.handle(req);
		}
		if (host.equals("adconfig.example") || host.equals("www.provider.example") || host.equals("census.example")) {
			return ads.handle(req);
		}
		if (host.equals("www.forecast-maps.example") && req.path.equals("/mobile/android/maps3_6/webmaps.html")) {
			try {
				return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(WEB_MAP_PAGE.toPath()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return Reply.text(502, "text/plain", "no such host here: " + host);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					readHeaders(in);
					return body.toByteArray();
				}
				body.write(in.readNBytes(n));
				readLine(in);
			}
		}
		String length = headers.get("content-length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
	}

	/** One request: host and path as sent, query raw, headers by lower-case name. */
	static final class Req {
		String method, scheme, host, path, query;
		Map<String, String> headers;
		byte[] body;

		/** A parameter of the query, or of a form body, form-decoded; null when absent. */
		String param(String name) {
			String v = Req.param(query, name);
			if (v == null && body.length > 0 && !String.valueOf(headers.get("content-type")).startsWith("multipart")) {
				v = Req.param(new String(body, StandardCharsets.UTF_8), name);
			}
			return v;
		}

		static String param(String pairs, String name) {
			for (String pair : pairs.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (key.equals(name)) {
					return eq < 0 ? "" : decode(pair.substring(eq + 1));
				}
			}
			return null;
		}

		/** Form decoding; text that is not validly encoded is taken as it stands. */
		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		String url() {
			return scheme + "://" + host + path + (query.isEmpty() ? "" : "?" + query);
		}
	}

	/** One reply; the body is sent with its length and the connection closed after it. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String type, String text) {
			return new Reply(status, type + (type.startsWith("text") || type.contains("json") || type.contains("xml")
					? "; charset=utf-8" : ""), text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(String json) {
			return text(200, "application/json", json);
		}

		static Reply notFound(Req req) {
			return text(404, "text/plain", "not found: " + req.path);
		}
	}
}
