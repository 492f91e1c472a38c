/*
 * Static helpers over the billing service's Bundle, Intent and JSON answers; none of them keeps
 * state.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the billing service's answers: the response code under RESPONSE_CODE (0, OK, when absent),
 * its description, and values of JSON purchase data.
 */
public class IABUtils {
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private static final String[] RESPONSE_DESCRIPTIONS = {
		"0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable", "4:Item unavailable",
		"5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
	};

	public static int getResponseCodeFromBundle(Bundle bundle) {
		// Bundle.getInt yields 0, which is OK, both for a missing key and for a value that isn't
		// an int.
		return bundle.getInt(RESPONSE_CODE);
	}

	public static int getResponseCodeFromIntent(Intent intent) {
		return intent.getIntExtra(RESPONSE_CODE, 0);
	}

	public static String getResponseDesc(long code) {
		// Indexes the table only for 0 to 8: 3 gives "3:Billing Unavailable", while 9 gives
		// "9:Unknown" and -1 gives "-1:Unknown".
		return code >= 0 && code < RESPONSE_DESCRIPTIONS.length ? RESPONSE_DESCRIPTIONS[(int) code] : code + ":Unknown";
	}

	/**
	 * Returns null when the JSON can't be read or has no such key.
	 */
	public static String getValueFromJSON(String key, String json) {
		try {
			return new JSONObject(json).getString(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getString(JSONObject json, String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	public static int getInt(JSONObject json, String key, int defaultValue) {
		// optInt returns defaultValue when the key is missing or its value can't be read as a
		// number.
		return json.optInt(key, defaultValue);
	}
}
