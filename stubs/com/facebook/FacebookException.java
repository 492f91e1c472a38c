/*
 * Stand-in for Facebook SDK 3's exception (a sign-in service, not rebuilt here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
