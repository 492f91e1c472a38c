/*
 * Stand-in for Facebook SDK 3's request method (a sign-in service, not rebuilt here).
 */
package com.facebook;

/**
 * The SDK's enum also has DELETE, which is missing here.
 */
public enum HttpMethod {
	GET, POST
}
