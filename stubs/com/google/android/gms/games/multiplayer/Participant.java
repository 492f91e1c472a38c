/*
 * Stand-in for a Google Play games room participant (a game service, not rebuilt here): a player
 * who has joined the room.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
	public static final int STATUS_JOINED = 2;

	private final String participantId;
	private final Player player;

	public Participant(String participantId, Player player) {
		this.participantId = participantId;
		this.player = player;
	}

	public String getParticipantId() {
		return participantId;
	}

	public Player getPlayer() {
		return player;
	}

	public String getDisplayName() {
		return player.getDisplayName();
	}

	public Uri getHiResImageUri() {
		return null;
	}

	public Uri getIconImageUri() {
		return null;
	}

	public int getStatus() {
		// Always joined in this stub, while a real participant may also be invited, declined or
		// gone.
		return STATUS_JOINED;
	}
}
