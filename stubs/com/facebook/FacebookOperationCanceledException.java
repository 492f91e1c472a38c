/*
 * Stand-in for Facebook SDK 3's cancel exception (a sign-in service, not rebuilt here): the user
 * cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
