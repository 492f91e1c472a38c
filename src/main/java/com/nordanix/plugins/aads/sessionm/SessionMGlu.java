/*
 * Callers forward the activity's start, resume, pause and stop, and call destroy when done. In
 * SessionMGluImpl, start and resume start the session, stop ends it, and destroy detaches the
 * listener before stopping.
 */
package com.nordanix.plugins.aads.sessionm;

import android.app.Activity;

/**
 * The SessionM calls of the Unity bridge. Statuses are ints for Unity: session status 0 stopped,
 * 1 started; activity status 1 while a SessionM screen is presented, 0 when it is closed.
 */
public interface SessionMGlu {
  void destroy();

  boolean isAutoPresentModeEnabled();

  void setAutoPresentModeEnabled(boolean enabled);

  void launchPortal();

  void logAction(String event);

  void showAchievement();

  /** null when there is no unclaimed achievement */
  AchievementInfo getLastUnclaimedAchievement();

  int getSessionStatus();

  /** null when no user info is available */
  UserInfo getUserInfo();

  void onPause(Activity activity);

  void onResume(Activity activity);

  void onStart(Activity activity);

  void onStop(Activity activity);
}
