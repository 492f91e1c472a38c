/*
 * Stand-in for Google Play services' app state (cloud save) client (a game service, not rebuilt
 * here): it keeps the saved data per key in StandInService. Loading a key for which another device
 * saved a copy (set by a test) reports a conflict, until it is resolved.
 */
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.StandInService;
import com.google.android.gms.common.StandInClient;

import java.util.Arrays;

public class AppStateClient extends StandInClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	AppStateClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		super(connectionCallbacks, failedListener);
	}

	public void loadState(final OnStateLoadedListener listener, final int stateKey) {
		StandInService.post(new Runnable() {
			public void run() {
				byte[] local = StandInService.appState.get(stateKey);
				byte[] server = StandInService.serverCopies.get(stateKey);
				if (server != null) {
					listener.onStateConflict(stateKey, version(server), local, server);
				} else if (local != null) {
					listener.onStateLoaded(STATUS_OK, stateKey, local);
				} else {
					listener.onStateLoaded(STATUS_STATE_KEY_NOT_FOUND, stateKey, null);
				}
			}
		});
	}

	/**
	 * Saves only in memory and at once in this stub; Google Play services also uploads the data to
	 * the cloud later.
	 */
	public void updateState(int stateKey, byte[] data) {
		StandInService.appState.put(stateKey, data);
	}

	public void resolveState(final OnStateLoadedListener listener, final int stateKey, final String resolvedVersion,
			final byte[] resolvedData) {
		StandInService.post(new Runnable() {
			public void run() {
				byte[] server = StandInService.serverCopies.get(stateKey);
				if (server != null && !version(server).equals(resolvedVersion)) {
					listener.onStateConflict(stateKey, version(server), StandInService.appState.get(stateKey), server);
					return;
				}
				StandInService.serverCopies.remove(stateKey);
				StandInService.appState.put(stateKey, resolvedData);
				listener.onStateLoaded(STATUS_OK, stateKey, resolvedData);
			}
		});
	}

	private static String version(byte[] data) {
		return Integer.toHexString(Arrays.hashCode(data));
	}

	public static class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
			this.connectionCallbacks = connectionCallbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Scopes are ignored in this stub; Google Play services requests them at sign-in.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public AppStateClient create() {
			return new AppStateClient(connectionCallbacks, failedListener);
		}
	}
}
