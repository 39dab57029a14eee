package com.weather.kickapps.android;

import android.os.Bundle;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * HTTP and XML helpers of the Kick Apps client. Every call blocks; the runner calls them from
 * its own threads.
 */
final class Util {
	private static final String BOUNDARY = "----KickAppsFormBoundary7d93b2";

	private Util() {
	}

	/**
	 * One KickAppsAsset per element.
	 */
	static Object buildObject(JSONArray media) throws JSONException {
		KickAppsAsset[] assets = new KickAppsAsset[media.length()];
		for (int i = 0; i < media.length(); i++) {
			assets[i] = KickAppsAsset.newInstance(media.getJSONObject(i));
		}
		return assets;
	}

	/**
	 * The values land in a quoted attribute of an XML request that itself travels as escaped text
	 * inside the SOAP body, so they are escaped twice: "&" becomes "&amp;amp;".
	 */
	static String escapeXMLCharacters(String value) {
		return escape(escape(value));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * POSTs content, already in "a=b&c=d" form, and returns the reply body.
	 */
	static String openUrl(String url, String content) throws IOException {
		return post(url, "application/x-www-form-urlencoded", content.getBytes("UTF-8"));
	}

	/**
	 * POSTs a SOAP envelope and returns the reply body, faults included.
	 */
	static String openSoapUrl(String url, String body) throws IOException {
		return post(url, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
	}

	/**
	 * POSTs a multipart form: every string of params as a field, and the input (if any) as the
	 * file part "media", image/jpeg for a photo, video/3gpp for a video.
	 */
	static String openUploadUrl(String url, String mediaType, Bundle params, InputStream input) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof String) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value
						+ "\r\n").getBytes("UTF-8"));
			}
		}
		if (input != null) {
			boolean photo = "photo".equals(mediaType);
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\""
					+ (photo ? "upload.jpg" : "upload.3gp") + "\"\r\nContent-Type: "
					+ (photo ? "image/jpeg" : "video/3gpp") + "\r\n\r\n").getBytes("UTF-8"));
			ByteStreams.copy(input, body);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	private static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = (conn.getResponseCode() >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				ByteStreams.copy(in, reply);
				in.close();
			}
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
