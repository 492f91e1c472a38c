/*
 * Sends debug and error messages to Android's log under the tag AAds.
 */
package com.nordanix.plugins;

import android.util.Log;

public class AAds
{
	public static void Log(String msg)
	{
		Log.d("AAds", msg);
	}
	
	public static void LogError(String errMsg)
	{
		Log.e("AAds", errMsg);
	}
}
