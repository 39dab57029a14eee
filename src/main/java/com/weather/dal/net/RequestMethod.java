package com.weather.dal.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HTTP request methods, each able to build its request object for a url.
 */
public enum RequestMethod {
	GET(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpGet(url);
		}
	}), POST(new Builder() {
		public HttpRequestBase buildNew(String url) {
			// POST moves the url's query into a form-encoded body: "path?a=1&b=2" is posted to
			// "path" with the body "a=1&b=2".
			HttpPost request = new HttpPost(dropQueryParams(url));
			request.setEntity(buildPostEntity(url));
			return request;
		}
	}), HEAD(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpHead(url);
		}
	}), DELETE(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpDelete(url);
		}
	}), OPTIONS(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpOptions(url);
		}
	}), TRACE(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpTrace(url);
		}
	}), PUT(new Builder() {
		public HttpRequestBase buildNew(String url) {
			return new HttpPut(url);
		}
	});

	private Builder builder;

	private RequestMethod(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Builds a form entity from the query parameters of the url.
	 * 
	 * @param url
	 * @return the form entity, or null if the url has no query
	 */
	private static UrlEncodedFormEntity buildPostEntity(String url) {
		int queryIndex = url.indexOf('?');
		if (queryIndex != -1) {
			// URI.create throws IllegalArgumentException for a url that is not a valid URI; values
			// are decoded as UTF-8.
			List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url),
					"UTF-8");
			try {
				return new UrlEncodedFormEntity(params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Null when there is no '?' or the entity could not be built; setEntity then leaves the
		// POST without a body.
		return null;
	}

	/**
	 * Removes the query part of the url.
	 * 
	 * @param url
	 * @return the url without its query
	 */
	private static String dropQueryParams(String url) {
		String cleanUrl = url;
		int queryIndex = url.indexOf('?');
		if (queryIndex != -1) {
			// Cuts at the first '?', dropping everything after it.
			cleanUrl = url.substring(0, queryIndex);
		}
		return cleanUrl;
	}

	HttpRequestBase newRequestObject(String url) {
		return builder.buildNew(url);
	}

	/**
	 * Creates the request object for a method.
	 */
	interface Builder {
		public HttpRequestBase buildNew(String url);
	}
}
