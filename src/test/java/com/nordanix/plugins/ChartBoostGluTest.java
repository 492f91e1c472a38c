/*
 * Checks the ChartBoostGlu bridge by reading the Chartboost SDK's log lines. An Init with an empty
 * second argument leaves the plug-in off, and an Init from another thread only takes effect once
 * the main looper runs. A shown interstitial takes the first back press. The expected log at the
 * end is the whole session in order.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChartBoostGluTest {
	private static List<String> chartboost() {
		return ShadowLog.getLogsForTag(Chartboost.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static boolean back(UnityLauncherActivity activity) {
		boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// True only if both the down and the up event were handled.
		return down && up;
	}

	@Test
	public void sessionEventsAndInterstitialClosedByTheBackKey() throws Exception {
		UnityLauncherActivity activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();

		ChartBoostGlu.Init("app", "");
		ChartBoostGlu.Show("disabled");
		// With an empty second argument Init does nothing, so Show is ignored too.
		assertEquals(List.of(), chartboost());

		// Unity calls from its own thread; the session starts on the UI thread
		Thread unity = new Thread(() -> ChartBoostGlu.Init("app", "secret"));
		unity.start();
		unity.join();
		assertEquals(List.of(), chartboost());
		// Nothing was logged after join, so both creating the SDK object and starting the session
		// wait for this idle.
		shadowOf(Looper.getMainLooper()).idle();

		ChartBoostGlu.SendEvent("level_up");
		ChartBoostGlu.Show("menu");
		// The first back press closes the interstitial and is consumed; the second one finishes
		// the activity.
		assertTrue(back(activity));
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
		ChartBoostGlu.OnDestroy();

		assertEquals(List.of("created for app in UnityLauncherActivity", "session started for app", "event level_up",
				"interstitial shown at menu", "interstitial closed at menu", "destroyed"), chartboost());
	}
}
