/*
 * Stand-in for the helpers of Google Play's expansion-file downloader (outside code, not rebuilt
 * here): where expansion files are kept, the texts of the download states and progress, and the
 * debug log switch. GetProperty reads the app's build properties through PropertiesHelper.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;

import java.io.File;
import java.util.Locale;

public class Helpers {
	public static boolean DEBUG;
	public static boolean TRUE_DEBUG;

	// the names of the state strings, indexed by the IDownloaderClient.STATE_* values
	private static final String[] STATES = { "unknown", "idle", "fetching_url", "connecting", "downloading",
			"completed", "paused_by_request", "paused_need_cellular_permission",
			"paused_wifi_disabled_need_cellular_permission", "paused_wifi_disabled", "paused_roaming",
			"paused_network_setup_failure", "paused_sdcard_unavailable", "failed_fetching_url",
			"failed_sdcard_full", "failed_unlicensed" };

	/** Logs through android.util.Log while DEBUG is set. */
	public static class Log {
		public static void d(String tag, String msg) {
			if (DEBUG) {
				android.util.Log.d(tag, msg);
			}
		}

		public static void e(String tag, String msg) {
			if (DEBUG) {
				android.util.Log.e(tag, msg);
			}
		}

		public static void w(String tag, String msg) {
			if (DEBUG) {
				android.util.Log.w(tag, msg);
			}
		}
	}

	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(getSaveFilePath(c), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state, Context c) {
		// The real helper maps each state to a fixed string resource, but here the id is found by
		// name. State 15 gives state_failed_unlicensed, 0 or 16 gives state_unknown, and a name
		// with no such string gives 0.
		String name = state > 0 && state < STATES.length ? STATES[state] : STATES[0];
		return c.getResources().getIdentifier("state_" + name, "string", c.getPackageName());
	}

	/** Kilobytes per second, from bytes per millisecond. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** h:mm:ss */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}

	/**
	 * A build property: from the dynamic properties file that the launcher downloads for this
	 * version, else from the raw/properties resource; null when neither has it.
	 */
	public static String GetProperty(Context context, String key) {
		File dynamic = null;
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			dynamic = new File(context.getFilesDir(), "properties-" + versionCode + ".dat");
		} catch (PackageManager.NameNotFoundException e) {
			// no version, no dynamic properties
		}
		return new PropertiesHelper(context, dynamic).getProperty(key);
	}
}
