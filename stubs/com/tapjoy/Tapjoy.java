/*
 * Stand-in for the Tapjoy offer wall (an outside ad service, not rebuilt here): showing it is
 * recorded in the log under the tag "Tapjoy".
 */
package com.tapjoy;

import android.app.Activity;
import android.util.Log;

public class Tapjoy {
	public static final String TAG = "Tapjoy";

	public static void showOffers(Activity activity) {
		Log.i(TAG, "offer wall shown over " + activity.getClass().getSimpleName());
	}
}
