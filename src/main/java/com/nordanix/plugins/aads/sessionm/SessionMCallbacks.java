/*
 * SessionMGluImpl calls these from its SessionM listener; statuses arrive as SessionM.State
 * ordinals, and activity status arrives as 1 or 0.
 */
package com.nordanix.plugins.aads.sessionm;

/** SessionM events, with the statuses described at SessionMGlu. */
public interface SessionMCallbacks {
  void onActivityStatusChanged(int activityStatus);

  void onUnclaimedAchievementReceived(AchievementInfo achievement);

  void onSessionStatusChanged(int sessionStatus);

  void onSessionFailed(int sessionStatus);
}
