/*
 * Stand-in for Google Play game services (a sign-in and game service, not rebuilt here): the
 * in-memory service behind the stand-in games, plus and appstate clients. What the real service
 * would hold (the player, achievements, leaderboards, friends, another device's saved state) is
 * set by a test or the run; the clients keep steps, scores and saved state here. A connection,
 * a people load or a room's connection fails only when a failure is set, and then only once.
 */
package com.google.android.gms;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInService {
	public static final Player PEER = new Player("peer", "Stand-in peer");

	public static ConnectionResult nextConnectionFailure;
	public static ConnectionResult nextPeopleLoadFailure;
	/** The status the next room connects with: 0 (OK) unless a test sets another. */
	public static int nextRoomStatus;
	public static Player player;
	public static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	public static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();
	/** Best score of each player, per leaderboard id. */
	public static final Map<String, Map<Player, Long>> scores = new HashMap<String, Map<Player, Long>>();
	public static final List<Person> people = new ArrayList<Person>();
	/** Saved state per key, and the copy another device saved (a conflict until resolved). */
	public static final Map<Integer, byte[]> appState = new HashMap<Integer, byte[]>();
	public static final Map<Integer, byte[]> serverCopies = new HashMap<Integer, byte[]>();

	private StandInService() {
	}

	public static void reset() {
		nextConnectionFailure = null;
		nextPeopleLoadFailure = null;
		nextRoomStatus = 0;
		player = null;
		achievements.clear();
		leaderboards.clear();
		scores.clear();
		people.clear();
		appState.clear();
		serverCopies.clear();
	}

	/** Keeps the player's best score by the board's order. */
	public static void submitScore(String leaderboardId, Player holder, long score) {
		Leaderboard board = leaderboards.get(leaderboardId);
		if (board == null || holder == null) {
			return;
		}
		if (!scores.containsKey(leaderboardId)) {
			scores.put(leaderboardId, new LinkedHashMap<Player, Long>());
		}
		Long best = scores.get(leaderboardId).get(holder);
		if (best == null || board.compare(score, best) < 0) {
			scores.get(leaderboardId).put(holder, score);
		}
	}

	/** Callbacks come later on the main thread, as the real service's do. */
	public static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
