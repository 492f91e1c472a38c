/*
 * Read-only view of a SessionM user: each getter reads the wrapped object's field on each call,
 * and only this package can construct one.
 */
package com.nordanix.plugins.aads.sessionm;

import com.sessionm.api.SessionM;

public class UserInfo {
  private final SessionM.User user;

  UserInfo(SessionM.User user) {
    this.user = user;
  }

  public int getPointBalance() {
    return user.points;
  }

  public int getUnclaimedAchievementCount() {
    return user.unclaimedCount;
  }

  public int getUnclaimedAchievementValue() {
    return user.unclaimedValue;
  }

  public boolean isOptedOut() {
    return user.optedOut;
  }
}
