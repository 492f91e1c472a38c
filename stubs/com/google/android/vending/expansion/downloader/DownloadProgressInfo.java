/*
 * Stand-in for the download progress that Google Play's expansion-file downloader (outside code,
 * not rebuilt here) reports: bytes in all and so far, milliseconds left, bytes per millisecond.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
