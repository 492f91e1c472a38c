/*
 * Stand-in for a Google Play games leaderboard score (a game service, not rebuilt here).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
	private final Player scoreHolder;
	private final long rawScore;
	private final long rank;

	public LeaderboardScore(Player scoreHolder, long rawScore, long rank) {
		this.scoreHolder = scoreHolder;
		this.rawScore = rawScore;
		this.rank = rank;
	}

	public Player getScoreHolder() {
		return scoreHolder;
	}

	public String getDisplayScore() {
		// This stub gives the plain number, while the real score comes formatted the way the
		// leaderboard sets.
		return String.valueOf(rawScore);
	}

	public String getDisplayRank() {
		return String.valueOf(rank);
	}
}
