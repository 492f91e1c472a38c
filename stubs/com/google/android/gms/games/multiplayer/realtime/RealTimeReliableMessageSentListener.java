/*
 * Stand-in for Google Play games' reliable message listener (a game service, not rebuilt here).
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeReliableMessageSentListener {
	void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
}
