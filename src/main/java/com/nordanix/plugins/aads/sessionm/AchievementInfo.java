/*
 * Read-only view of a SessionM achievement: each getter reads the wrapped object's field on every
 * call, and only this package can create one.
 */
package com.nordanix.plugins.aads.sessionm;

import com.sessionm.api.SessionM;

public class AchievementInfo {
  private final SessionM.Achievement achievement;

  AchievementInfo(SessionM.Achievement achievement) {
    this.achievement = achievement;
  }

  public String getAction() {
    return achievement.action;
  }

  public String getMessage() {
    return achievement.message;
  }

  public String getName() {
    return achievement.name;
  }

  public boolean isCustom() {
    return achievement.custom;
  }

  public int getMPointValue() {
    return achievement.points;
  }
}
