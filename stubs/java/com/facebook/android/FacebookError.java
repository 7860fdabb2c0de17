/*
 * Stand-in for the Facebook Android SDK's FacebookError: an error answer from the API.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's FacebookError also has a form that carries an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
