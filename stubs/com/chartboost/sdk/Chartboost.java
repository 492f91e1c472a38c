/*
 * Stand-in for the Chartboost SDK (an outside ad service, not rebuilt here): a session needs the
 * app's credentials, an interstitial shows only in a session and stays until the back key closes
 * it. What it does is logged under the tag "Chartboost".
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	public static final String TAG = "Chartboost";

	private static final Chartboost shared = new Chartboost();

	private String appId;
	private boolean sessionStarted;
	private String interstitialLocation;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		this.appId = appId;
		Log.i(TAG, "created for " + appId + " in " + activity.getClass().getSimpleName());
	}

	public void onStart(Activity activity) {
	}

	public void startSession() {
		if (appId == null) {
			Log.e(TAG, "no session before onCreate");
			return;
		}
		sessionStarted = true;
		Log.i(TAG, "session started for " + appId);
	}

	/**
	 * Nothing is drawn here: the location is only recorded and logged, where the SDK loads and
	 * shows an ad.
	 */
	public void showInterstitial(String location) {
		if (!sessionStarted) {
			Log.e(TAG, "no session: no interstitial at " + location);
			return;
		}
		interstitialLocation = location;
		Log.i(TAG, "interstitial shown at " + location);
	}

	/** True, and closes it, while an interstitial shows. */
	public boolean onBackPressed() {
		if (interstitialLocation == null) {
			return false;
		}
		Log.i(TAG, "interstitial closed at " + interstitialLocation);
		interstitialLocation = null;
		return true;
	}

	public void onDestroy(Activity activity) {
		appId = null;
		sessionStarted = false;
		interstitialLocation = null;
		Log.i(TAG, "destroyed");
	}
}
