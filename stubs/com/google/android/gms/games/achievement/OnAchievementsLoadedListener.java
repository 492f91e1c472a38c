/*
 * Stand-in for Google Play games' achievements listener (a game service, not rebuilt here).
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
