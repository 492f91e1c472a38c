package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base for activity listeners. Every callback defaults to doing nothing, so a subclass overrides
 * only the callbacks it needs.
 */
public abstract class AndroidActivityListener {
	/**
	 * Returning false reports the key as not handled.
	 */
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
		return false;
	}

	public void onRestart(Activity activity) {
		/*
		 * This callback is invoked after onStop when the activity is being restarted from stopped state.
		 */
	}

	public void onStart(Activity activity) {
		/*
		 * This callback is invoked when the Activity instance becomes visible for a user. It is called both when
		 * starting fresh and when restarting an already active activity.
		 */
	}

	public void onStop(Activity activity) {
		/*
		 * Called when you are no longer visible to the user. You will next receive either onRestart(), onDestroy(), or
		 * nothing, depending on later user activity.
		 */
	}

	public void onPause(Activity activity) {
		/*
		 * When an activity does not have input focus (is not on top) it pauses. onStop method is invoked afterwards.
		 * 
		 * Note that the activity is still visible.
		 */
	}

	public void onResume(Activity activity) {
		/*
		 * onResume is called when the activity resumes, e.g. after a switch to another app.
		 */
	}

	/**
	 * Anything to keep across a restart must be written to outState here.
	 */
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		/*
		 * onSaveInstanceState is called before the Activity may be killed. Bundle is the key-value storage for the
		 * state, which can be used when the Activity returns.
		 */
	}
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		/*
		 * If you called startActivityForResult to start another Activity and retrieve result, then that result is
		 * retrieved through implementing this Callback.
		 */
	}
}
