// Stand-in for the sign-in SDK's DialogError: the sign-in dialog could not be shown or completed.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
