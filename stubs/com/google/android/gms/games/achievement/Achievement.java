/*
 * Stand-in for a Google Play games achievement (a game service, not rebuilt here): a definition set
 * by a test or the run, which keeps its steps. An incremental one unlocks at its total.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String achievementId;
	private final int type;
	private final int totalSteps;
	private int currentSteps;
	private int state = STATE_REVEALED;

	public Achievement(String achievementId, int type, int totalSteps) {
		this.achievementId = achievementId;
		this.type = type;
		this.totalSteps = totalSteps;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public int getType() {
		return type;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getState() {
		return state;
	}

	/**
	 * Unlike the real Achievement, which is read-only, this stub keeps its own steps, capped at
	 * the total: adding 3 to 4 of 5 gives 5 and unlocks.
	 */
	public void increment(int steps) {
		currentSteps = Math.min(totalSteps, currentSteps + steps);
		if (currentSteps == totalSteps) {
			state = STATE_UNLOCKED;
		}
	}

	public void unlock() {
		currentSteps = totalSteps;
		state = STATE_UNLOCKED;
	}
}
