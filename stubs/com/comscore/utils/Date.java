// Stand-in for the analytics SDK's Date: the clock its events are stamped with.
package com.comscore.utils;

public class Date {
	private static Date instance = null;

	private Date() {
	}

	public static Date getInstance() {
		if (Date.instance == null) {
			Date.instance = new Date();
		}

		return Date.instance;
	}

	/** Seconds since the epoch. */
	public long unixTime() {
		return System.currentTimeMillis() / 1000;
	}
}
