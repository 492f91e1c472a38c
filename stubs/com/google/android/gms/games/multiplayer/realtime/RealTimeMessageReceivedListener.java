/*
 * Stand-in for Google Play games' real-time message listener (a game service, not rebuilt here).
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
	void onRealTimeMessageReceived(RealTimeMessage message);
}
