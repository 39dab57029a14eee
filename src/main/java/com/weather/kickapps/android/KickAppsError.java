/*
 * Checked error carrying a service or sign-in message; because it extends Throwable, catch
 * (Exception) does not catch it.
 */
package com.weather.kickapps.android;

public class KickAppsError extends Throwable {

	private static final long serialVersionUID = 1L;
	
	public KickAppsError(String msg) {
		super(msg);
	}

}
