/*
 * Stand-in for Chartboost's analytics (an outside ad service, not rebuilt here): each tracked event
 * is logged under the tag "Chartboost".
 */
package com.chartboost.sdk.Analytics;

import android.util.Log;

import com.chartboost.sdk.Chartboost;

public class CBAnalytics {
	private static final CBAnalytics shared = new CBAnalytics();

	public static CBAnalytics sharedAnalytics() {
		return shared;
	}

	/**
	 * Only logs here, where the SDK sends the event to Chartboost.
	 */
	public void trackEvent(String eventName) {
		Log.i(Chartboost.TAG, "event " + eventName);
	}
}
