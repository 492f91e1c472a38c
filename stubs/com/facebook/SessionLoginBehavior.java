/*
 * Stand-in for Facebook SDK 3's login behaviour (a sign-in service, not rebuilt here).
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
