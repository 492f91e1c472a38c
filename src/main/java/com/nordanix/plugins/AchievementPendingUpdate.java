/*
 * Pairs an achievement ID with a progress percentage that is waiting to be applied.
 */
package com.nordanix.plugins;

public class AchievementPendingUpdate
{
	public String mAchievementID = "";
	public float mProgressPercent = 0;

	AchievementPendingUpdate(String arg_AchievementID, float arg_Progress)
	{
		mAchievementID = arg_AchievementID;
		mProgressPercent = arg_Progress;
	}
}
