/*
 * Each of the five callbacks receives the activity whose lifecycle step occurred, so one listener
 * can serve whichever activity reports to it.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;

/**
 * Lifecycle callbacks of the Unity activity, for listeners added with
 * UnityLauncherActivityHelper.addActivityLifetimeListener.
 */
public interface ActivityLifetimeListener {
	public void onRestart(Activity activity);

	public void onStart(Activity activity);

	public void onStop(Activity activity);

	public void onPause(Activity activity);

	public void onResume(Activity activity);
}
