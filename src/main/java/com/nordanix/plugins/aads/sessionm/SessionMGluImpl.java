/*
 * Wraps the SessionM singleton. A listener set at construction turns each SessionM event into a
 * SessionMCallbacks call, and every other method forwards to SessionM, taking the activity from
 * env when the caller passes none. The activity lifecycle calls start and stop the session with
 * the activity they receive.
 */
package com.nordanix.plugins.aads.sessionm;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.sessionm.api.SessionM;

/**
 * Runs the bridge's calls against the SessionM service and turns its events into the callbacks.
 * The session starts when this is created, over the current activity, and again with the activity
 * after it stopped with it.
 */
public class SessionMGluImpl implements SessionMGlu {
  private final String appId;
  private final AAdsPlatformEnvironment env;
  /**
   * Fetched once when this object is built, and every call below uses this instance.
   */
  private final SessionM sessionM = SessionM.getInstance();

  public SessionMGluImpl(String appId, AAdsPlatformEnvironment env, final SessionMCallbacks callbacks) {
    this.appId = appId;
    this.env = env;
    sessionM.setListener(new SessionM.Listener() {
      public void onStateChanged(SessionM.State state) {
        // Statuses are enum ordinals, so reordering SessionM.State would change the numbers Unity
        // receives.
        callbacks.onSessionStatusChanged(state.ordinal());
      }

      public void onSessionFailed(SessionM.State state) {
        callbacks.onSessionFailed(state.ordinal());
      }

      public void onUnclaimedAchievement(SessionM.Achievement achievement) {
        callbacks.onUnclaimedAchievementReceived(new AchievementInfo(achievement));
      }

      public void onPresentationChanged(boolean presented) {
        callbacks.onActivityStatusChanged(presented ? 1 : 0);
      }
    });
    // Without an activity no session starts here; it starts at the next onStart or onResume.
    if (env.getCurrentActivity() != null) {
      sessionM.startSession(env.getCurrentActivity(), appId);
    }
  }

  public void destroy() {
    // The listener is cleared before the stop, so callbacks receive no SessionM events from here
    // on.
    sessionM.setListener(null);
    sessionM.stopSession(env.getCurrentActivity());
  }

  public boolean isAutoPresentModeEnabled() {
    return sessionM.isAutoPresentMode();
  }

  public void setAutoPresentModeEnabled(boolean enabled) {
    sessionM.setAutoPresentMode(enabled);
  }

  public void launchPortal() {
    sessionM.presentPortal(env.getCurrentActivity());
  }

  public void logAction(String event) {
    sessionM.logAction(event);
  }

  public void showAchievement() {
    sessionM.presentAchievement(env.getCurrentActivity());
  }

  public AchievementInfo getLastUnclaimedAchievement() {
    SessionM.Achievement achievement = sessionM.getUnclaimedAchievement();
    return achievement == null ? null : new AchievementInfo(achievement);
  }

  public int getSessionStatus() {
    // Uses the same ordinal mapping as the listener's status events.
    return sessionM.getState().ordinal();
  }

  public UserInfo getUserInfo() {
    SessionM.User user = sessionM.getUser();
    return user == null ? null : new UserInfo(user);
  }

  public void onPause(Activity activity) {
    // the session goes on while the activity is paused
  }

  public void onResume(Activity activity) {
    // Starts the session again with the resumed activity, the same call onStart makes.
    sessionM.startSession(activity, appId);
  }

  public void onStart(Activity activity) {
    sessionM.startSession(activity, appId);
  }

  public void onStop(Activity activity) {
    sessionM.stopSession(activity);
  }
}
