/*
 * Stand-in for the client's end of the connection to Google Play's expansion-file download
 * service (outside code, not rebuilt here).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	void connect(Context c);

	void disconnect(Context c);

	Messenger getMessenger();
}
