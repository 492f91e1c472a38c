/*
 * Holds one leaderboard score entry as display strings, copied from a Leaderboard and a
 * LeaderboardScore at construction, together with the caller-supplied leaderboard ID.
 */
package com.nordanix.plugins;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

public class RetrievedLeaderboard
{
	String mLeaderboardID;
	String mLeaderboardDisplayName;
	int mLeaderboardSortOrder;
	
	String mLeaderboardScore;
	String mLeaderboardRank;	
	String mPlayerID;
	String mPlayerDisplayName;
	
	RetrievedLeaderboard(String LeaderboardID, Leaderboard lb, LeaderboardScore ls)
	{
		mLeaderboardID = LeaderboardID;
		mLeaderboardDisplayName = lb.getDisplayName();
		// Score order constant from the Leaderboard, telling whether larger or smaller scores rank
		// higher.
		mLeaderboardSortOrder = lb.getScoreOrder();
		mLeaderboardScore = ls.getDisplayScore();
		mLeaderboardRank = ls.getDisplayRank();
		mPlayerDisplayName = ls.getScoreHolder().getDisplayName();
		mPlayerID = ls.getScoreHolder().getPlayerId();
	}

}
