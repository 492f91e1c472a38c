/*
 * Stand-in for the client half of Google Play's expansion-file downloader (outside code, not
 * rebuilt here): starts the download service and binds to it; the stub's Messenger hands the
 * service's state reports on to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 1;

	static final int MSG_STATE_CHANGED = 1;

	/**
	 * Called once the expansion files were found missing: starts the download service, which
	 * reports its states to the clients that connect to it.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		// The stub ignores notificationClient and always starts the service, whereas the real call
		// first checks the stored download state and may report that no download is required.
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});
			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean bound;

			@Override
			public void connect(Context c) {
				if (!bound) {
					bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
				}
			}

			@Override
			public void disconnect(Context c) {
				if (bound) {
					c.unbindService(connection);
					bound = false;
				}
			}

			@Override
			public Messenger getMessenger() {
				return messenger;
			}
		};
	}
}
