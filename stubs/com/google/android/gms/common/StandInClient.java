/*
 * Stand-in for Google Play services' clients (a sign-in service, not rebuilt here): what the games,
 * plus and appstate clients share. Connecting calls back later on the main thread: connected, or
 * failed when StandInService holds a failure for the next connection.
 */
package com.google.android.gms.common;

import com.google.android.gms.StandInService;

public abstract class StandInClient implements GooglePlayServicesClient {
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;

	protected StandInClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.failedListener = failedListener;
	}

	@Override
	public void connect() {
		final ConnectionResult failure = StandInService.nextConnectionFailure;
		StandInService.nextConnectionFailure = null;
		StandInService.post(new Runnable() {
			public void run() {
				if (failure != null) {
					failedListener.onConnectionFailed(failure);
				} else {
					connected = true;
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}
