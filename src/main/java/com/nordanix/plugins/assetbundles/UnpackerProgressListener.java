/*
 * Both callbacks name the reporting object as sender, so one listener can tell sources apart.
 */
package com.nordanix.plugins.assetbundles;

/**
 * Told of each unpacked asset bundle and of the progress within one (0 to 1).
 */
public interface UnpackerProgressListener {
	void onAssetBundleUnpacked(Object sender);

	void onAssetBundleProgressUpdate(Object sender, float progress);
}
