// Stand-in for the ad SDK's AdRequest: one request for an ad, and why a request went unserved.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		/** No ad was had for the request. */
		NO_FILL
	}

	public AdRequest() {
	}
}
