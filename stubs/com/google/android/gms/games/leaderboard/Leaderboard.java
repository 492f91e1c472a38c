/*
 * Stand-in for a Google Play games leaderboard (a game service, not rebuilt here): a definition set
 * by a test or the run.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
	public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
	public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

	private final String leaderboardId;
	private final String displayName;
	private final int scoreOrder;

	public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
		this.leaderboardId = leaderboardId;
		this.displayName = displayName;
		this.scoreOrder = scoreOrder;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}

	/** Negative when score a ranks above score b. */
	public int compare(long a, long b) {
		// With larger-is-better, compare(10, 5) turns into Long.compare(5, 10), which is negative,
		// so 10 ranks above 5.
		return scoreOrder == SCORE_ORDER_LARGER_IS_BETTER ? Long.compare(b, a) : Long.compare(a, b);
	}
}
