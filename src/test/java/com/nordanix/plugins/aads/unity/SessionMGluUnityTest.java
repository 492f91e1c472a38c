/*
 * Robolectric tests of the SessionM bridge for Unity. register brings the Unity activity up and
 * then adds a SessionMGluUnity as a lifetime listener, so lifecycle calls after that reach it.
 * Each test drives the SessionM library's singleton and the bridge's own methods, then checks two
 * logs: the messages sent to the "SessionM" Unity object, each prefixed with the instance id, and
 * the SessionM library's own log.
 */
package com.nordanix.plugins.aads.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.UnityMessages;
import com.sessionm.api.SessionM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SessionMGluUnityTest {
	/**
	 * The controller only gets as far as create here; register carries it on to resume.
	 */
	private final ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();

	/** As Unity does: its scripts run once the activity is up. */
	private SessionMGluUnity register(String appId, String instanceID) {
		controller.start().resume();
		SessionMGluUnity sessionM = new SessionMGluUnity(appId, "SessionM", instanceID);
		// The listener is added only after resume, just as Unity scripts run once the activity is
		// up.
		UnityLauncherActivityHelper.addActivityLifetimeListener("sessionm", sessionM);
		return sessionM;
	}

	@Test
	public void sessionActionsAchievementsUserInfoAndPortal() {
		SessionMGluUnity sessionM = register("app", "7");
		assertEquals(1, sessionM.getSessionStatus());
		sessionM.logAction("level_up");
		// Before a user is set, the user info is an empty array.
		assertArrayEquals(new int[0], sessionM.getUserInfo());

		SessionM.getInstance().setUser(100, false);
		SessionM.getInstance().giveAchievement(new SessionM.Achievement("level_up", "Well done", "Climber", false, 20));
		assertArrayEquals(new String[] {"level_up", "Well done", "Climber", "0", "20"}, sessionM.getLastUnclaimedAchievement());
		// After the 20-point achievement, the info reads 100 points and one unclaimed achievement
		// worth 20.
		assertArrayEquals(new int[] {100, 1, 20, 0}, sessionM.getUserInfo());
		sessionM.showAchievement();
		assertArrayEquals(new String[0], sessionM.getLastUnclaimedAchievement());
		// Showing the achievement claims it: 100 + 20 gives 120 points, and the unclaimed fields
		// drop to 0.
		assertArrayEquals(new int[] {120, 0, 0, 0}, sessionM.getUserInfo());

		sessionM.launchPortal();
		sessionM.setAutoPresentModeEnabled(true);
		// With auto-present on, this achievement is presented as soon as it is given, which
		// produces the third 1/0 pair of activity-status messages.
		SessionM.getInstance().giveAchievement(new SessionM.Achievement("boss", "Brave", "Hero", true, 50));
		sessionM.setAutoPresentModeEnabled(false);
		sessionM.destroy();
		// The listener is removed before stop, so no status-0 session message follows; only the
		// library log records "session STOPPED".
		UnityLauncherActivityHelper.removeListener("sessionm");
		controller.pause().stop();

		assertEquals(List.of("SessionM.HandleSessionStatusChanged: 7|1",
				"SessionM.HandleUnclaimedAchievementReceived: 7|level_up|Well done|Climber|0|20",
				"SessionM.HandleActivityStatusChanged: 7|1", "SessionM.HandleActivityStatusChanged: 7|0",
				"SessionM.HandleActivityStatusChanged: 7|1", "SessionM.HandleActivityStatusChanged: 7|0",
				"SessionM.HandleUnclaimedAchievementReceived: 7|boss|Brave|Hero|1|50",
				"SessionM.HandleActivityStatusChanged: 7|1", "SessionM.HandleActivityStatusChanged: 7|0"),
				UnityMessages.all());
		assertEquals(List.of("session STARTED", "action level_up", "achievement Climber presented over UnityLauncherActivity",
				"portal presented over UnityLauncherActivity", "achievement Hero presented over UnityLauncherActivity",
				"session STOPPED"),
				ShadowLog.getLogsForTag(SessionM.TAG).stream().map(item -> item.msg).collect(Collectors.toList()));
	}

	@Test
	public void statusMessagesEscapeTheInstanceIdAndFollowTheActivity() {
		// In the instance id, '|' is sent as "\|" and '\' as "\\", so "a|b\c" reaches Unity as
		// "a\|b\\c".
		register("app", "a|b\\c");
		// Each stop sends status 0 and the restart sends 1 again, after the 1 sent on register.
		controller.pause().stop().restart().stop();
		assertEquals(List.of("SessionM.HandleSessionStatusChanged: a\\|b\\\\c|1", "SessionM.HandleSessionStatusChanged: a\\|b\\\\c|0",
				"SessionM.HandleSessionStatusChanged: a\\|b\\\\c|1", "SessionM.HandleSessionStatusChanged: a\\|b\\\\c|0"),
				UnityMessages.all());
	}

	@Test
	public void sessionFailsWithoutAppId() {
		// With an empty app id, the only message is a session failure with code 0.
		SessionMGluUnity sessionM = register("", "7");
		assertEquals(List.of("SessionM.HandleSessionFailed: 7|0"), UnityMessages.all());
		sessionM.destroy();
	}
}
