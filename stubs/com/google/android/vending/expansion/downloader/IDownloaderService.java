/*
 * Stand-in for the requests a client of Google Play's expansion-file downloader (outside code,
 * not rebuilt here) sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestContinueDownload();

	void requestPauseDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);
}
