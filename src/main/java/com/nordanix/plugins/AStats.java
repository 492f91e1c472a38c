/*
 * Holds the stats module's debug switch and version, and writes to android.util.Log only while
 * DEBUG is set.
 */
package com.nordanix.plugins;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AStats
{
	public static boolean DEBUG = false;
	private static final String VERSION = "2.4.2";
	
	public static void Init(boolean arg_DEBUG)
	{
		// Like ASocial, debug turns on from the argument or from a .gludebug file at the external
		// storage root.
		DEBUG = arg_DEBUG || (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists());
		Log("AStats Version: " + VERSION);
	}
	
	public static void Log(String msg)
	{
		if (DEBUG)
		{
			Log.d("AStats", msg);
		}
	}
	
	public static void LogError(String errMsg)
	{
		if (DEBUG) {
			Log.e("AStats", errMsg);
		}
	}
}
