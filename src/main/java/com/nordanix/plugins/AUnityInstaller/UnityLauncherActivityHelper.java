package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Adding listeners for android activities (lifecycle etc.)
 * 
 * Assuming that UnityPlayer.currentActivity is instance of UnityLauncherActivity
 */
public class UnityLauncherActivityHelper {
	/**
	 * Add listener by java class name. Listener should contain static methods with strictly same argument list as
	 * methods of AndroidActivityListener.
	 * 
	 * Class methods may (but not required) accept Activity as first argument.
	 * 
	 * If listener does not contain some method - listener function does nothing.
	 */
	public static void addStaticListener(String className) throws ClassNotFoundException {
		// Checked here because Class.forName would otherwise fail with a NullPointerException.
		if (className == null) {
			throw new IllegalArgumentException("className == null");
		}

		// The class name doubles as the listener name, so that same string is what removeListener
		// needs.
		addListener(className, AndroidActivityListeners.createStaticListener(className));
	}

	/**
	 * Adds java listener with specified name.
	 * 
	 * @param name
	 *            - name of listener
	 */
	public static void addListener(String name, AndroidActivityListener listener) {
		if (name == null) {
			throw new IllegalArgumentException("name == null");
		} else if (listener == null) {
			throw new IllegalArgumentException("listener == null");
		}

		getUnityLauncherActivity().addListener(name, listener);
	}

	/**
	 * Remove java listener with specified name.
	 */
	public static void removeListener(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name == null");
		}

		getUnityLauncherActivity().removeListener(name);
	}

	@Deprecated
	public static void addActivityLifetimeListener(String name, ActivityLifetimeListener listener) {
		if (name == null) {
			throw new IllegalArgumentException("name == null");
		} else if (listener == null) {
			throw new IllegalArgumentException("listener == null");
		}

		getUnityLauncherActivity().addListener(name, new ActivityLifetimeListenerAdapter(listener));
	}

	private static UnityLauncherActivity getUnityLauncherActivity() {
		// Throws ClassCastException if the current activity is not a UnityLauncherActivity. A null
		// currentActivity passes the cast and fails at the caller's method call.
		return (UnityLauncherActivity) UnityPlayer.currentActivity;
	}

	/**
	 * Forwards lifecycle callbacks to a deprecated ActivityLifetimeListener.
	 */
	private static class ActivityLifetimeListenerAdapter extends AndroidActivityListener {
		private ActivityLifetimeListener listener;

		public ActivityLifetimeListenerAdapter(ActivityLifetimeListener listener) {
			this.listener = listener;
		}

		@Override
		public void onRestart(Activity activity) {
			listener.onRestart(activity);
		}

		@Override
		public void onStart(Activity activity) {
			listener.onStart(activity);
		}

		@Override
		public void onStop(Activity activity) {
			listener.onStop(activity);
		}

		@Override
		public void onPause(Activity activity) {
			listener.onPause(activity);
		}

		@Override
		public void onResume(Activity activity) {
			listener.onResume(activity);
		}
	}
}
