/*
 * Stand-in for a Google Play games real-time room (a game service, not rebuilt here).
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
	private final String roomId;
	private final String creatorId;
	private final ArrayList<Participant> participants;

	public Room(String roomId, String creatorId, ArrayList<Participant> participants) {
		this.roomId = roomId;
		this.creatorId = creatorId;
		this.participants = participants;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<Participant>(participants);
	}

	/** The participant id of a player in this room, or null. */
	public String getParticipantId(String playerId) {
		for (Participant participant : participants) {
			if (participant.getPlayer().getPlayerId().equals(playerId)) {
				return participant.getParticipantId();
			}
		}
		return null;
	}
}
