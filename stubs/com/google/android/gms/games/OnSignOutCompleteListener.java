/*
 * Stand-in for Google Play games' sign-out listener (a sign-in service, not rebuilt here).
 */
package com.google.android.gms.games;

public interface OnSignOutCompleteListener {
	void onSignOutComplete();
}
