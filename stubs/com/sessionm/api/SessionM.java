/*
 * Stand-in for the SessionM rewards service (an outside service, not rebuilt here): one session,
 * started with an activity and stopped with it. Actions and the presentation of the portal and of
 * achievements are recorded in the log under the tag "SessionM". There is no unclaimed achievement
 * and no user until a test or the run gives them (giveAchievement, setUser).
 */
package com.sessionm.api;

import android.app.Activity;
import android.util.Log;

public class SessionM {
	public static final String TAG = "SessionM";

	public enum State { STOPPED, STARTED }

	public interface Listener {
		void onStateChanged(State state);

		void onSessionFailed(State state);

		void onUnclaimedAchievement(Achievement achievement);

		void onPresentationChanged(boolean presented);
	}

	public static class Achievement {
		public final String action, message, name;
		public final boolean custom;
		public final int points;

		public Achievement(String action, String message, String name, boolean custom, int points) {
			this.action = action;
			this.message = message;
			this.name = name;
			this.custom = custom;
			this.points = points;
		}
	}

	public static class User {
		public final int points, unclaimedCount, unclaimedValue;
		public final boolean optedOut;

		User(int points, int unclaimedCount, int unclaimedValue, boolean optedOut) {
			this.points = points;
			this.unclaimedCount = unclaimedCount;
			this.unclaimedValue = unclaimedValue;
			this.optedOut = optedOut;
		}
	}

	private static final SessionM instance = new SessionM();

	private Listener listener;
	private State state = State.STOPPED;
	private Activity activity;
	private boolean autoPresent;
	private Achievement unclaimed;
	private Integer points; // null until a user is given
	private boolean optedOut;

	public static SessionM getInstance() {
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	/** Fails without an app ID; a started session goes on. */
	public void startSession(Activity activity, String appId) {
		if (state == State.STARTED) {
			return;
		}
		if (appId == null || appId.length() == 0) {
			Log.e(TAG, "session failed: no app ID");
			if (listener != null) {
				listener.onSessionFailed(state);
			}
			return;
		}
		this.activity = activity;
		setState(State.STARTED);
	}

	/** Only the activity that started the session stops it. */
	public void stopSession(Activity activity) {
		if (state == State.STARTED && activity == this.activity) {
			this.activity = null;
			setState(State.STOPPED);
		}
	}

	private void setState(State state) {
		this.state = state;
		Log.i(TAG, "session " + state);
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	public void logAction(String action) {
		Log.i(TAG, state == State.STARTED ? "action " + action : "no session, action dropped: " + action);
	}

	public boolean isAutoPresentMode() {
		return autoPresent;
	}

	/** In auto-present mode an achievement is presented as soon as it is earned. */
	public void setAutoPresentMode(boolean autoPresent) {
		this.autoPresent = autoPresent;
	}

	/** The service's part: the user earned an achievement (tests and the run call this). */
	public void giveAchievement(Achievement achievement) {
		unclaimed = achievement;
		if (listener != null) {
			listener.onUnclaimedAchievement(achievement);
		}
		if (autoPresent) {
			presentAchievement(activity);
		}
	}

	public Achievement getUnclaimedAchievement() {
		return unclaimed;
	}

	/** The service's part: the user's account (tests and the run call this). */
	public void setUser(int points, boolean optedOut) {
		this.points = points;
		this.optedOut = optedOut;
	}

	public User getUser() {
		if (points == null) {
			return null;
		}
		return new User(points, unclaimed == null ? 0 : 1, unclaimed == null ? 0 : unclaimed.points, optedOut);
	}

	public boolean presentPortal(Activity activity) {
		return present(activity, "portal");
	}

	/** Presenting the unclaimed achievement claims it: its points go to the user. */
	public boolean presentAchievement(Activity activity) {
		if (unclaimed == null || !present(activity, "achievement " + unclaimed.name)) {
			return false;
		}
		if (points != null) {
			points += unclaimed.points;
		}
		unclaimed = null;
		return true;
	}

	// The screen is shown and closed by the user at once.
	private boolean present(Activity activity, String what) {
		if (state != State.STARTED || activity == null) {
			return false;
		}
		Log.i(TAG, what + " presented over " + activity.getClass().getSimpleName());
		if (listener != null) {
			listener.onPresentationChanged(true);
			listener.onPresentationChanged(false);
		}
		return true;
	}
}
