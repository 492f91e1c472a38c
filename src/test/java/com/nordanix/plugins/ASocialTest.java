/*
 * Checks ASocial's shared plumbing under Robolectric. It covers when its debug log is written, and
 * how the Unity activity's results reach the Play Games or Facebook handler by request code. It
 * also checks that the bridge stays inert before anything is initialised. The routing test
 * launches the activity, connects Play Games and starts Facebook before turning logging on. It
 * then fires cancelled results and reads back both the ASocial log and the Unity messages. The
 * last test calls the bridge entry points with nothing initialised and expects empty return
 * values, no Unity messages, no dialogs and no saved state.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.StandInService;
import com.google.android.gms.games.Player;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
	@Test
	public void debugLoggingFollowsTheFlagOrTheGludebugFile() throws Exception {
		// Init(false) with no .gludebug file leaves logging off, so LogError writes nothing under
		// the ASocial tag.
		ASocial.Init(false);
		ASocial.LogError("hidden");
		assertEquals(0, ShadowLog.getLogsForTag("ASocial").size());

		ASocial.Init(true);
		// Turning logging on writes the version line before anything else, which is why the tag's
		// first entry is the one checked.
		assertEquals("ASocial Version: 3.0.1", ShadowLog.getLogsForTag("ASocial").get(0).msg);

		ShadowLog.clear();
		// A .gludebug file in external storage turns logging on even when Init is given false; the
		// count of 2 below is the version line plus "shown".
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile());
		ASocial.Init(false);
		ASocial.LogError("shown");
		assertEquals(2, ShadowLog.getLogsForTag("ASocial").size());
	}

	/** What the activity's result reached, read from the plug-ins' debug log. */
	private static List<String> resultLog(ActivityController<UnityLauncherActivity> controller, int requestCode) {
		// Clearing first means the returned list holds only what this one cancelled, data-less
		// result produced; it stays empty unless ASocial.Init(true) has run.
		ShadowLog.clear();
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		return ShadowLog.getLogsForTag("ASocial").stream().map(l -> l.msg).toList();
	}

	@Test
	public void activityResultsAndSavedStateAreRoutedByRequestCode() throws Exception {
		ActivityController<UnityLauncherActivity> controller = Social.launch();
		StandInService.player = new Player("me", "Me");
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		FacebookGlu.Init("FB");
		ASocial.Init(true);

		// Play Games codes are paired by index with the Unity message their cancelled result must
		// leave, null where none is expected.
		int[] playGamesCodes = { ASocial.RC_RESOLVE, ASocial.RC_UNUSED, ASocial.RC_SELECT_PLAYERS, ASocial.RC_CHOOSE_MATCH };
		String[] unityMessages = { "PGS.onConnectionFailedToPGS: ", null, "PGS.onUserCancelledInvitingFriends: ",
				"PGS.onUserCancelledAcceptingInvites: " };
		for (int i = 0; i < playGamesCodes.length; i++) {
			List<String> log = resultLog(controller, playGamesCodes[i]);
			assertTrue(log.get(0).startsWith("PlayGameServicesGlu.onActivityResult(" + playGamesCodes[i] + ", 0,"));
			assertFalse(log.contains("FacebookImpl.onActivityResult()"));
			assertEquals(unityMessages[i], UnityMessages.last());
		}
		// Both Facebook codes must reach FacebookImpl and never the Play Games handler.
		for (int code : new int[] { ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 }) {
			List<String> log = resultLog(controller, code);
			assertTrue(log.contains("FacebookImpl.onActivityResult()"));
			assertFalse(log.stream().anyMatch(m -> m.startsWith("PlayGameServicesGlu")));
		}
		// A code neither handler owns leaves no log line at all.
		assertEquals(List.of(), resultLog(controller, 1234));

		Bundle outState = new Bundle();
		// Saving state after init stores the publish re-authorization flag and keeps that very
		// Bundle in ASocial.mSavedInstanceState.
		controller.saveInstanceState(outState);
		assertTrue(outState.containsKey("pendingPublishReauthorization"));
		assertSame(outState, ASocial.mSavedInstanceState);
	}

	@Test
	public void bridgeCallsBeforeInitReturnTheirEmptyValueAndDoNothing() throws Exception {
		ActivityController<UnityLauncherActivity> controller = Social.launch();
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertEquals("", PlayGameServicesGlu.GetCurrentPlayerID());
		assertEquals(0, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
		assertNull(PlayGameServicesGlu.GetcloudSave());
		PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
		PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 1, false);
		PlayGameServicesGlu.SignIn();
		assertFalse(FacebookGlu.IsLoggedIn());
		assertEquals("", FacebookGlu.GetUserInfo("id"));
		assertEquals("", FacebookGlu.GetAppID());
		FacebookGlu.Login();
		FacebookGlu.Post(new HashMap<>(), true);
		// Lifecycle steps, an activity result and a state save before init must neither fail nor
		// leave a trace, and mSavedInstanceState stays null.
		controller.pause().stop().restart().resume();
		shadowOf(controller.get()).callOnActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
		controller.saveInstanceState(new Bundle());
		Social.idle();
		assertEquals(List.of(), UnityMessages.all());
		assertEquals(List.of(), ShadowDialog.getShownDialogs());
		assertNull(ASocial.mSavedInstanceState);
	}
}
