/*
 * Stand-in for the service half of Google Play's expansion-file downloader (outside code, not
 * rebuilt here): the client's requests, sent as messages to the download service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	static final int MSG_REQUEST_CONTINUE = 1;
	static final int MSG_REQUEST_PAUSE = 2;
	static final int MSG_SET_FLAGS = 3;
	static final int MSG_CLIENT_UPDATED = 4;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			private void send(int what, int arg, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					Helpers.Log.w("DownloaderService", "service gone: " + e);
				}
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE, 0, null);
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}
