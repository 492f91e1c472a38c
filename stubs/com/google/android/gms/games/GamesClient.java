/*
 * Stand-in for Google Play games' client (a sign-in and game service, not rebuilt here): it answers
 * from StandInService. The current player is StandInService.player; achievements keep their steps;
 * submitted scores are what loadTopScores returns, ranked by the board's order; a room is made of
 * the current player and one stand-in peer that sends back each message it receives, and connects
 * with StandInService.nextRoomStatus; the games screens are intents.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.StandInService;
import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesClient extends StandInClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_INTERNAL_ERROR = 1;
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SELECT_PLAYERS = "com.google.android.gms.games.SELECT_PLAYERS";
	public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

	private final Map<String, RoomConfig> rooms = new HashMap<String, RoomConfig>();
	private int nextRoom = 1;
	private int nextToken = 1;

	GamesClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
		super(connectionCallbacks, failedListener);
	}

	public Player getCurrentPlayer() {
		return StandInService.player;
	}

	/**
	 * There is no connection check in this stub. With no player set, this throws
	 * NullPointerException, while Google Play games throws IllegalStateException when the client
	 * is not connected.
	 */
	public String getCurrentPlayerId() {
		return StandInService.player.getPlayerId();
	}

	public void signOut(final OnSignOutCompleteListener listener) {
		StandInService.post(new Runnable() {
			public void run() {
				listener.onSignOutComplete();
			}
		});
	}

	public void unlockAchievement(String id) {
		Achievement achievement = StandInService.achievements.get(id);
		if (achievement != null) {
			achievement.unlock();
		}
	}

	public void incrementAchievement(String id, int numSteps) {
		Achievement achievement = StandInService.achievements.get(id);
		if (achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL) {
			achievement.increment(numSteps);
		}
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener) {
		final List<Achievement> achievements = new ArrayList<Achievement>(StandInService.achievements.values());
		StandInService.post(new Runnable() {
			public void run() {
				listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(achievements));
			}
		});
	}

	public void submitScore(String leaderboardId, long score) {
		StandInService.submitScore(leaderboardId, StandInService.player, score);
	}

	/**
	 * Span, collection and forceReload are ignored in this stub; Google Play games filters scores
	 * by time span and by public or social collection.
	 */
	public void loadTopScores(final OnLeaderboardScoresLoadedListener listener, final String leaderboardId, int span,
			int leaderboardCollection, final int maxResults, boolean forceReload) {
		StandInService.post(new Runnable() {
			public void run() {
				final Leaderboard board = StandInService.leaderboards.get(leaderboardId);
				List<Leaderboard> boards = new ArrayList<Leaderboard>();
				List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
				if (board == null) {
					listener.onLeaderboardScoresLoaded(STATUS_INTERNAL_ERROR, new LeaderboardBuffer(boards), new LeaderboardScoreBuffer(top));
					return;
				}
				List<Map.Entry<Player, Long>> entries = new ArrayList<Map.Entry<Player, Long>>();
				if (StandInService.scores.containsKey(leaderboardId)) {
					entries.addAll(StandInService.scores.get(leaderboardId).entrySet());
				}
				Collections.sort(entries, new Comparator<Map.Entry<Player, Long>>() {
					public int compare(Map.Entry<Player, Long> a, Map.Entry<Player, Long> b) {
						return board.compare(a.getValue(), b.getValue());
					}
				});
				for (int i = 0; i < entries.size() && i < maxResults; i++) {
					top.add(new LeaderboardScore(entries.get(i).getKey(), entries.get(i).getValue(), i + 1));
				}
				boards.add(board);
				listener.onLeaderboardScoresLoaded(STATUS_OK, new LeaderboardBuffer(boards), new LeaderboardScoreBuffer(top));
			}
		});
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}

	public Intent getSelectPlayersIntent(int minPlayers, int maxPlayers) {
		return new Intent(ACTION_SELECT_PLAYERS).putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
	}

	public Intent getInvitationInboxIntent() {
		return new Intent(ACTION_SHOW_INVITATIONS);
	}

	/** Creates a room with the current player as its creator. */
	public void createRoom(RoomConfig config) {
		enterRoom(config, true);
	}

	/** Joins the peer's room. */
	public void joinRoom(RoomConfig config) {
		enterRoom(config, false);
	}

	private void enterRoom(final RoomConfig config, final boolean created) {
		String me = "p_" + StandInService.player.getPlayerId();
		String peer = "p_" + StandInService.PEER.getPlayerId();
		ArrayList<Participant> participants = new ArrayList<Participant>();
		participants.add(new Participant(me, StandInService.player));
		participants.add(new Participant(peer, StandInService.PEER));
		final Room room = new Room("room" + nextRoom++, created ? me : peer, participants);
		final List<String> peers = Collections.singletonList(peer);
		rooms.put(room.getRoomId(), config);
		final int status = StandInService.nextRoomStatus;
		StandInService.nextRoomStatus = STATUS_OK;
		StandInService.post(new Runnable() {
			public void run() {
				if (created) {
					config.roomUpdateListener.onRoomCreated(STATUS_OK, room);
				} else {
					config.roomUpdateListener.onJoinedRoom(STATUS_OK, room);
				}
				if (config.autoMatchCriteria != null) {
					config.roomStatusUpdateListener.onRoomAutoMatching(room);
				}
				config.roomStatusUpdateListener.onRoomConnecting(room);
				config.roomStatusUpdateListener.onPeerJoined(room, peers);
				config.roomStatusUpdateListener.onPeersConnected(room, peers);
				config.roomStatusUpdateListener.onConnectedToRoom(room);
				config.roomUpdateListener.onRoomConnected(status, room);
			}
		});
	}

	public void leaveRoom(final RoomUpdateListener listener, final String roomId) {
		rooms.remove(roomId);
		StandInService.post(new Runnable() {
			public void run() {
				listener.onLeftRoom(STATUS_OK, roomId);
			}
		});
	}

	public int sendReliableRealTimeMessage(final RealTimeReliableMessageSentListener listener, byte[] messageData,
			String roomId, final String recipientParticipantId) {
		final int token = nextToken++;
		echo(messageData, roomId, recipientParticipantId);
		StandInService.post(new Runnable() {
			public void run() {
				listener.onRealTimeMessageSent(STATUS_OK, token, recipientParticipantId);
			}
		});
		return token;
	}

	public int sendUnreliableRealTimeMessage(byte[] messageData, String roomId, String recipientParticipantId) {
		echo(messageData, roomId, recipientParticipantId);
		return STATUS_OK;
	}

	/** The stand-in peer sends each message it receives back to the sender. */
	private void echo(final byte[] messageData, String roomId, final String recipientParticipantId) {
		final RoomConfig config = rooms.get(roomId);
		if (config == null || !recipientParticipantId.equals("p_" + StandInService.PEER.getPlayerId())) {
			return;
		}
		StandInService.post(new Runnable() {
			public void run() {
				config.messageReceivedListener.onRealTimeMessageReceived(new RealTimeMessage(recipientParticipantId, messageData));
			}
		});
	}

	public static class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
			this.connectionCallbacks = connectionCallbacks;
			this.failedListener = failedListener;
		}

		/**
		 * Ignored in this stub; Google Play games places its popups by this gravity.
		 */
		public Builder setGravityForPopups(int gravity) {
			return this;
		}

		/**
		 * Scopes are ignored in this stub; Google Play games requests them at sign-in.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(connectionCallbacks, failedListener);
		}
	}
}
