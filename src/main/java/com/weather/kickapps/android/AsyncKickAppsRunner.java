/*
 * Runs each KickApps call on a new background thread and reports the outcome through a
 * RequestListener, so callers never block on network work. Every method starts its own Thread,
 * calls the matching synchronous KickApps method on the shared instance, then calls onComplete or
 * onError. The caller's state object is passed back unchanged. Callbacks run on that worker
 * thread, so listeners that update Android views must hand the work to the main thread themselves.
 */
package com.weather.kickapps.android;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;

/**
 * Contains methods to run any Kick Apps API method asynchronously.
 * 
 */
public class AsyncKickAppsRunner {

	/**
	 * Kick Apps instance
	 */
	KickApps kickapps;

	/**
	 * Constructor
	 * 
	 * @param kickapps the Kick Apps instance the requests are run on
	 */
	public AsyncKickAppsRunner(KickApps kickapps) {
		this.kickapps = kickapps;
	}

	/**
	 * Reports the literal "success" rather than the boolean from createToken, because that method
	 * either returns true or throws.
	 */
	public void createToken(final String userName, final String userPassword, final String userEmail, final boolean isAdmin, final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				try {
					kickapps.createToken(userName, userPassword, userEmail, isAdmin);
					listener.onComplete("success", state);
				} catch (Exception e) {
					listener.onError(e.getMessage(), state);
				} catch (KickAppsError e) {
					// KickAppsError extends Throwable, not Exception, so it needs its own catch;
					// the same pair of catches repeats in the methods below.
					listener.onError(e.getMessage(), state);
				}
			}
		}.start();

	}
	
	public void getUserMedia(final String mediaType, 
							 final RequestListener listener, 
							 final Object state) {		
		new Thread() {

			@Override
			public void run() {
				try {
					// The result is either an empty KickAppsAsset array or whatever
					// Util.buildObject returns, and it is passed to onComplete as is.
					Object objects = kickapps.getUserMedia(mediaType);
					listener.onComplete(objects, state);
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(e.getMessage(), state);
				} catch (KickAppsError e) {
					listener.onError(e.getMessage(), state);
				}
			}
			
		}.start();
	}
	
	

	public void logout(final Context context, final RequestListener listener,
			final Object state) {		
		new Thread() {

			@Override
			public void run() {
				// KickApps.logout only clears the user token and its expiry, so this path calls
				// onComplete without an error branch.
				kickapps.logout(context);
				listener.onComplete("success", state);
			}
			
		}.start();
	}

	public void tagUserMedia(final String mediaType, final String mediaID, final String adminTags, final RequestListener listener,
			final Object state) {		
		new Thread() {

			@Override
			public void run() {
				try {
					kickapps.tagUserMedia(mediaType, mediaID, adminTags);
					listener.onComplete("success", state);
				} catch (Exception e) {
					listener.onError(e.getMessage(), state);
				} catch (KickAppsError e) {
					listener.onError(e.getMessage(), state);
				}
			}
			
		}.start();
	}

	public void uploadUserMedia(final String mediaType, final Bundle params, final InputStream mediaInputStream, final String adminTags, final RequestListener listener,
			final Object state) {
		new Thread() {

			@Override
			public void run() {
				try {
					// Calls KickApps.uploadMedia; an InterruptedException from its one-second wait
					// before tagging lands in the Exception branch.
					kickapps.uploadMedia(mediaType, params, mediaInputStream, adminTags);
					listener.onComplete("success", state);
				} catch (Exception e) {
					listener.onError(e.getMessage(), state);
				} catch (KickAppsError e) {
					listener.onError(e.getMessage(), state);
				}
			}

		}.start();
	}

	/**
	 * Callback interface for Kick Apps API requests.
	 * 
	 */
	public interface RequestListener {

		public void onComplete(Object objects, final Object state);

		public void onError(String errorMsg, final Object state);

	}

}
