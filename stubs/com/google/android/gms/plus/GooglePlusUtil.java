/*
 * Stand-in for Google+'s app check (a sign-in service, not rebuilt here): the Google+ app is always
 * there (0).
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlusUtil {
	private GooglePlusUtil() {
	}

	public static int checkGooglePlusApp(Context context) {
		// Always 0 in this stub, whereas the real check reports when the Google+ app is missing or
		// out of date.
		return 0;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google+ is not available (" + errorCode + ").").create();
	}
}
