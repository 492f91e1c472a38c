/*
 * Stand-in for Google Play games' room configuration (a game service, not rebuilt here): what a
 * room is created or joined with.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
	public final RoomUpdateListener roomUpdateListener;
	public final RealTimeMessageReceivedListener messageReceivedListener;
	public final RoomStatusUpdateListener roomStatusUpdateListener;
	public final Bundle autoMatchCriteria;

	private RoomConfig(Builder builder) {
		roomUpdateListener = builder.roomUpdateListener;
		messageReceivedListener = builder.messageReceivedListener;
		roomStatusUpdateListener = builder.roomStatusUpdateListener;
		autoMatchCriteria = builder.autoMatchCriteria;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static final class Builder {
		private final RoomUpdateListener roomUpdateListener;
		private RealTimeMessageReceivedListener messageReceivedListener;
		private RoomStatusUpdateListener roomStatusUpdateListener;
		private Bundle autoMatchCriteria;

		private Builder(RoomUpdateListener listener) {
			roomUpdateListener = listener;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			roomStatusUpdateListener = listener;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			// The stub ignores this, but the real builder keeps the invitation to accept, so no
			// room config here records one.
			return this;
		}

		/**
		 * The stub drops these ids, whereas the real builder adds them as the players to invite.
		 */
		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			this.autoMatchCriteria = autoMatchCriteria;
			return this;
		}

		/**
		 * The stub ignores the variant, and the socket setting below, while the real builder keeps
		 * both.
		 */
		public Builder setVariant(int variant) {
			return this;
		}

		public Builder setSocketCommunicationEnabled(boolean enableSockets) {
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
