/*
 * Test helper that runs the social plug-ins inside a Robolectric Unity activity. launch first
 * clears the static state the plug-ins keep between tests, then builds the activity and registers
 * ASocial. initPlayGames drives Init from a background thread while idle drains the main looper it
 * waits on.
 */
package com.nordanix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.StandInGraph;
import com.google.android.gms.StandInService;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Runs the social plug-ins as the app joins them: Unity's activity with ASocial registered. */
final class Social {
	private Social() {
	}

	/** A new launch: the plug-ins' static state as in a new process, the stand-ins emptied. */
	static ActivityController<UnityLauncherActivity> launch() throws Exception {
		ReflectionHelpers.setStaticField(PlayGameServicesGlu.class, "pgsHandle", null);
		ReflectionHelpers.setStaticField(PlayGameServicesImpl.class, "instance", null);
		BaseGameImpl.instance = null;
		BaseGameImpl.mAutoSignIn = true;
		BaseGameImpl.mOnStopCalled = false;
		BaseGameImpl.mBeginSignIn = false;
		ReflectionHelpers.setStaticField(FacebookGlu.class, "instance", null);
		FacebookImpl.mInstance = null;
		FacebookImpl.currentState = FacebookImpl.States.Invalid;
		ASocial.DEBUG = false;
		ASocial.mSavedInstanceState = null;
		StandInService.reset();
		StandInGraph.reset();

		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
		// Registered after create, so the listener is in place before start and resume run.
		UnityLauncherActivityHelper.addStaticListener("com.nordanix.plugins.ASocial");
		return controller.start().resume();
	}

	/** Unity calls Init from its own thread, which waits until the UI thread has made the handle. */
	static void initPlayGames(int clients) throws InterruptedException {
		Thread unity = new Thread(() -> PlayGameServicesGlu.Init("PGS", clients, false));
		unity.start();
		// Each time the Init thread is seen WAITING, the main looper is drained so that thread can
		// go on; join(5) keeps polling until Init returns.
		while (unity.isAlive()) {
			if (unity.getState() == Thread.State.WAITING) {
				idle();
			}
			unity.join(5);
		}
		// A final drain runs any tasks that Init posted just before it returned.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
