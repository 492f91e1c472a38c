/*
 * Stand-in for Google Play games' leaderboard buffer (a game service, not rebuilt here).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class LeaderboardBuffer extends DataBuffer<Leaderboard> {
	public LeaderboardBuffer(List<Leaderboard> leaderboards) {
		super(leaderboards);
	}
}
