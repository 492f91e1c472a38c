/*
 * Static entry point holding one shared AssetBundlesManager: init creates it for a context, fixup
 * forwards a URL string and version to it, and destroy closes and clears it. A fixup call before
 * init or after destroy only logs a warning. URI parse errors and database errors are logged
 * rather than thrown. The cache root lies under external storage at
 * Android/data/<package>/files/UnityCache.
 */
package com.nordanix.plugins.assetbundles;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

public class UnityUnpacker {
	
	private static AssetBundlesManager abm;
	
	public static void init(Context context) {
		logger().finest(String.format("init(context=%s)", context));
		UnityUnpacker.abm = new AssetBundlesManager(context, cachePath(context));	
	}
	
	public static void destroy() {
		final Logger log = logger();
		log.finest("destroy");
		if (abm != null) {
			try {
				abm.close();
			} catch (IOException e) {
				log.throwing(AssetBundlesManager.class.getName(), "destroy", e);
			}
			// Cleared so that later fixup calls are ignored until init runs again.
			abm = null;
		}
	}
	
	public static void fixup(String url, int version) {
		final Logger log = logger();
		log.finest(String.format("fixup(%s, %d)", url, version));
		if (abm == null) {
			log.warning("Not initialized - ignore");
		} else {
			try {
				abm.fixup(new URI(url), version);
			} catch (BadDatabaseDataException e) {
				log.throwing(UnityUnpacker.class.toString(), "fixup", e);
			} catch (URISyntaxException e) {
				log.throwing(UnityUnpacker.class.toString(), "fixup", e);
			}
    	}
	}
	
	public static File cachePath(Context context) {
		// For package "com.example.app", this gives <external
		// storage>/Android/data/com.example.app/files/UnityCache.
		return new File(new File(new File(Environment.getExternalStorageDirectory(), "Android/data"), context.getPackageName()),"files/UnityCache");
	}
	
	private static Logger logger() {
    	return Logger.getLogger(UnityUnpacker.class.getName());
    }
}
