/*
 * Writes warnings to Android's log under the fixed tag AGlucnTools.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.util.Log;

/** Log output of the AGlucnTools plug-ins. */
public class Debug
{
	public static final String TAG = "AGlucnTools";

	public static void w(String message)
	{
		Log.w(TAG, message);
	}
}
