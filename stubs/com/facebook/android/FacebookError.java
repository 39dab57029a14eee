// Stand-in for the sign-in SDK's FacebookError: an error the sign-in service reported.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
