/*
 * Bridges a Unity game to a SessionMGlu instance: Unity calls the public methods, which forward to
 * the wrapped SessionMGluImpl, and events from that implementation come back through
 * SessionMCallbacksImpl as UnitySendMessage calls. The constructor supplies the implementation
 * with an environment that reports Unity's current activity and with callbacks bound to a
 * GameObject name and an instance ID. Structured results are flattened into int or String arrays
 * for Unity. Activity lifecycle events arrive through ActivityLifetimeListener and are passed on,
 * except restart.
 */
package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.AUnityInstaller.ActivityLifetimeListener;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionMCallbacks;
import com.nordanix.plugins.aads.sessionm.SessionMGlu;
import com.nordanix.plugins.aads.sessionm.SessionMGluImpl;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.unity3d.player.UnityPlayer;

public class SessionMGluUnity implements ActivityLifetimeListener {
  /**
   * Set in the constructor and cleared by destroy; every method except destroy dereferences it, so
   * none of them may be called after destroy.
   */
  private SessionMGlu inst;

  public SessionMGluUnity(String appId, String className, String instanceID) {
    // UnityPlayer.currentActivity is read on each call rather than captured here, so the
    // implementation always sees whichever activity Unity holds at that moment.
    AAdsPlatformEnvironment env = new AAdsPlatformEnvironment() {
      public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
      }
    };
    SessionMCallbacks callbacks = new SessionMCallbacksImpl(className, instanceID);
    inst = new SessionMGluImpl(appId, env, callbacks);
  }

  /**
   * Nulling the field after the first call means a second call finds it null and does nothing.
   */
  public void destroy() {
    if (inst != null) {
      inst.destroy();
      inst = null;
    }
  }

  public boolean isAutoPresentModeEnabled() {
    return inst.isAutoPresentModeEnabled();
  }

  public void setAutoPresentModeEnabled(boolean enabled) {
    inst.setAutoPresentModeEnabled(enabled);
  }

  public void launchPortal() {
    inst.launchPortal();
  }

  public void logAction(String event) {
    inst.logAction(event);
  }

  public void showAchievement() {
    inst.showAchievement();
  }

  public String[] getLastUnclaimedAchievement() {
    return convertToArray(inst.getLastUnclaimedAchievement());
  }

  public int getSessionStatus() {
    return inst.getSessionStatus();
  }

  /**
   * Order is fixed: point balance, unclaimed achievement count, unclaimed achievement value, then
   * opted-out as 1 or 0; an empty array means no user info is available.
   */
  public int[] getUserInfo() {
    UserInfo userInfo = inst.getUserInfo();
    if (userInfo == null) {
      return new int[0];
    }
    return new int[] {
        userInfo.getPointBalance(),
        userInfo.getUnclaimedAchievementCount(),
        userInfo.getUnclaimedAchievementValue(),
        userInfo.isOptedOut() ? 1 : 0
    };
  }

  public void onPause(Activity activity) {
    inst.onPause(activity);
  }

  /**
   * Restart is not forwarded; start and resume still reach the implementation.
   */
  public void onRestart(Activity activity) {
  }

  public void onResume(Activity activity) {
    inst.onResume(activity);
  }

  public void onStart(Activity activity) {
    inst.onStart(activity);
  }

  public void onStop(Activity activity) {
    inst.onStop(activity);
  }

  /**
   * Produces five strings in the order action, message, name, custom flag, point value; for
   * example a custom achievement worth 50 ends in "1", "50". A null achievement yields an empty
   * array.
   */
  private static String[] convertToArray(AchievementInfo info) {
    if (info == null) {
      return new String[0];
    }
    return new String[] {
        info.getAction(),
        info.getMessage(),
        info.getName(),
        Integer.toString(info.isCustom() ? 1 : 0),
        Integer.toString(info.getMPointValue())
    };
  }

  /**
   * Each callback becomes a message to the GameObject named className, with the escaped instanceID
   * always as the first field.
   */
  private class SessionMCallbacksImpl implements SessionMCallbacks {
    private final String className;
    private final String instanceID;

    public SessionMCallbacksImpl(String className, String instanceID) {
      this.className = className;
      this.instanceID = instanceID;
    }

    @Override
    public void onActivityStatusChanged(int activityStatus) {
      unitySendMessage("HandleActivityStatusChanged", Integer.toString(activityStatus));
    }

    @Override
    public void onUnclaimedAchievementReceived(AchievementInfo achievement) {
      // A null achievement gives an empty array, so the message then carries only the instance ID.
      unitySendMessage("HandleUnclaimedAchievementReceived", convertToArray(achievement));
    }

    @Override
    public void onSessionStatusChanged(int sessionStatus) {
      unitySendMessage("HandleSessionStatusChanged", Integer.toString(sessionStatus));
    }

    @Override
    public void onSessionFailed(int sessionStatus) {
      unitySendMessage("HandleSessionFailed", Integer.toString(sessionStatus));
    }

    private void unitySendMessage(String method, String... args) {
      UnityPlayer.UnitySendMessage(className, method, packArguments(args));
    }

    /**
     * With instanceID "7" and one argument "2" the result is "7|2"; with instanceID "a|b" it is
     * "a\|b|2".
     */
    private String packArguments(String[] args) {
      String result = escapeString(instanceID);
      for (String arg : args) {
        result += "|" + escapeString(arg);
      }
      return result;
    }

    private String escapeString(String str) {
      // Backslashes are doubled before pipes are escaped, so the backslash added in front of a
      // pipe is not doubled as well; "a|b" becomes "a\|b", not "a\\|b".
      return str.replace("\\", "\\\\").replace("|", "\\|");
    }
  }
}
