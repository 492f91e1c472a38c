/*
 * Stand-in for Google Play's expansion-file download service (outside code, not rebuilt here),
 * the base of the app's own download service. It keeps the download state, takes the client's
 * requests and reports every state to the connected client. Over a mobile network it waits for
 * the user's approval. The file's address would come from Google Play's licence server; the
 * stand-in for that server always refuses, so a download ends in STATE_FAILED_UNLICENSED and
 * nothing is fetched.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderService extends Service {
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
				client = msg.replyTo;
				report();
				break;
			case DownloaderServiceMarshaller.MSG_SET_FLAGS:
				flags = msg.arg1;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
				download();
				break;
			}
		}
	});
	private Messenger client;
	private int flags;
	private int state = IDownloaderClient.STATE_IDLE;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		download();
		return START_NOT_STICKY;
	}

	/**
	 * Only the mobile-network pause is checked, reading the cellular bit of flags that
	 * MSG_SET_FLAGS set. The real service also pauses for roaming or a lost connection, and
	 * reports progress while it downloads.
	 */
	private void download() {
		NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE
				&& (flags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
			setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
			return;
		}
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// the licence server's stand-in refuses every request: there is no address to fetch from
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int newState) {
		state = newState;
		report();
	}

	private void report() {
		if (client != null) {
			try {
				client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				client = null;
			}
		}
	}
}
