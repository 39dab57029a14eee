package com.weather.Weather.util;

import java.util.regex.Pattern;

/**
 * URL helpers for ad request strings, whose fields are ';'-separated (";sz=320x50;ord=123") or
 * query fields ('?' and '&').
 */
public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * Drops every "field=value" item of the given name, whole names only: removing "u" keeps
	 * "menu=1".
	 */
	public static String removeField(String url, String field) {
		if (url == null) {
			return null;
		}
		String name = Pattern.quote(field);
		String ret = url.replaceAll("[;&]" + name + "=[^;&?#]*", "");
		return ret.replaceAll("\\?" + name + "=[^;&?#]*&?", "?");
	}
}
