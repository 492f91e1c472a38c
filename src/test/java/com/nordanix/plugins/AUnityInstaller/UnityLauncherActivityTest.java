/*
 * Checks how UnityLauncherActivity hands its lifecycle, key and result callbacks to listeners
 * registered through UnityLauncherActivityHelper. Listeners are kept by name. A static one is a
 * class name whose static methods are looked up; an object one implements ActivityLifetimeListener
 * or AndroidActivityListener. Every listener appends to the shared events list, so a test asserts
 * the exact order in which listeners were called. Removing or replacing a name changes who hears
 * the next events.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest {
	/**
	 * Static because StaticListener's methods are static; setUp clears it so one test never sees
	 * another's events.
	 */
	static final List<String> events = new ArrayList<>();

	/** Registered by name, as Unity does: some methods take the activity, some don't, one throws. */
	public static class StaticListener {
		public static void onStart(Activity activity) {
			events.add("static start " + activity.getClass().getSimpleName());
		}

		public static void onPause() {
			events.add("static pause");
		}

		/**
		 * The expected order below shows that this throw neither stops the activity nor keeps the
		 * object listener's onResume from running.
		 */
		public static void onResume() {
			throw new IllegalStateException("listener failure");
		}

		public static boolean onKeyDown(int keyCode, KeyEvent event) {
			events.add("static key " + keyCode);
			// The activity's onKeyDown returns this answer: true only for volume up, as the two
			// asserts in the first test show.
			return keyCode == KeyEvent.KEYCODE_VOLUME_UP;
		}

		public static void onActivityResult(int requestCode, int resultCode, Intent data) {
			events.add("static result " + requestCode + " " + resultCode + " " + data.getStringExtra("x"));
		}
	}

	/**
	 * Implements only lifetime callbacks, so it never hears key or result events.
	 */
	static class LifetimeListener implements ActivityLifetimeListener {
		public void onRestart(Activity activity) {
			events.add("object restart");
		}

		public void onStart(Activity activity) {
			events.add("object start");
		}

		public void onStop(Activity activity) {
			events.add("object stop");
		}

		public void onPause(Activity activity) {
			events.add("object pause");
		}

		public void onResume(Activity activity) {
			events.add("object resume");
		}
	}

	private ActivityController<UnityLauncherActivity> controller;

	@Before
	public void setUp() {
		events.clear();
		// create() runs before any listener is registered, so no create event is expected and
		// start is the first one.
		controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
	}

	@Test
	public void listenersGetLifecycleKeyAndResultEventsUntilRemoved() throws Exception {
		UnityLauncherActivityHelper.addStaticListener(StaticListener.class.getName());
		UnityLauncherActivityHelper.addActivityLifetimeListener("object", new LifetimeListener());
		UnityLauncherActivity activity = controller.start().resume().get();

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("x", "data"));
		controller.pause().stop().restart();

		// The static listener was registered first and hears each shared event first. Restart
		// reaches only the object listener. The static listener's throwing onResume leaves no
		// entry, yet the object's resume still follows.
		assertEquals(List.of("static start UnityLauncherActivity", "object start", "object resume",
				"static key " + KeyEvent.KEYCODE_VOLUME_UP, "static key " + KeyEvent.KEYCODE_A,
				"static result 7 -1 data", "static pause", "object pause", "object stop", "object restart",
				"static start UnityLauncherActivity", "object start"), events);

		events.clear();
		// Removal uses the name given at registration, which for a static listener is its class
		// name.
		UnityLauncherActivityHelper.removeListener(StaticListener.class.getName());
		UnityLauncherActivityHelper.removeListener("object");
		controller.resume().pause();
		assertEquals(List.of(), events);
	}

	@Test
	public void secondListenerUnderANameReplacesTheFirst() {
		UnityLauncherActivityHelper.addActivityLifetimeListener("object", new LifetimeListener());
		// Same name as the listener above; only the replacement's onStart runs, so the first
		// listener is dropped rather than kept beside it.
		UnityLauncherActivityHelper.addListener("object", new AndroidActivityListener() {
			@Override
			public void onStart(Activity activity) {
				events.add("replacement start");
			}
		});
		controller.start();
		assertEquals(List.of("replacement start"), events);
	}

	@Test
	public void nullNamesAndListenersAreRefused() {
		// Each null is refused with IllegalArgumentException at the call itself, before any event
		// is dispatched.
		assertThrows(IllegalArgumentException.class, () -> UnityLauncherActivityHelper.addStaticListener(null));
		assertThrows(IllegalArgumentException.class, () -> UnityLauncherActivityHelper.addListener("x", null));
		assertThrows(IllegalArgumentException.class,
				() -> UnityLauncherActivityHelper.addActivityLifetimeListener(null, new LifetimeListener()));
		assertThrows(IllegalArgumentException.class, () -> UnityLauncherActivityHelper.removeListener(null));
	}
}
