/*
 * Exercises the Play Games bridge, PlayGameServicesGlu, through PlayGameServicesImpl against
 * StandInService. It covers sign-in and reconnection, resolvable and unresolvable failures,
 * achievements, leaderboards, real-time rooms, Google+ people and sharing, and cloud save. Each
 * test launches the Unity activity, sets the current player and configures StandInService's static
 * data or its next failure. It then calls Social.initPlayGames with the wanted client bits, calls
 * the bridge, and idles before reading Unity's messages and the bridge's getters. Screens the
 * bridge starts are read back as activities started for a result; answering them with
 * receiveResult drives the flow on.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.StandInService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.plus.model.people.Person;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluTest {
	/**
	 * The signed-in player; GetCurrentPlayerID and GetDisplayName return its two values, and the
	 * room tests expect its participant id as p_me.
	 */
	static final Player ME = new Player("me", "Me");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	ActivityController<UnityLauncherActivity> controller;

	@Before
	public void setUp() throws Exception {
		controller = Social.launch();
		StandInService.player = ME;
	}

	private IntentForResult nextScreen() {
		// Null when no activity has been started for a result since the last read.
		return shadowOf(controller.get()).getNextStartedActivityForResult();
	}

	private static long shownDialogsTitled(String title) {
		// Counts every dialog shown so far whose title matches, whether or not it is still
		// showing.
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle())).count();
	}

	private static String latestDialogMessage() {
		// Message of the most recently shown alert dialog; a null pointer is thrown if none was
		// shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signsInReconnectsAfterStopAndSignsOut() throws Exception {
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		// CLIENT_ALL connects all three clients, and Unity is told of the connection.
		assertEquals("PGS.onConnectedToPGS: ", UnityMessages.last());
		assertTrue(PlayGameServicesGlu.SignedIn());
		assertTrue(PlayGameServicesGlu.IsGamesClientConnected() && PlayGameServicesGlu.IsGooglePlusClientConnected()
				&& PlayGameServicesGlu.IsAppStateClientConnected());
		assertEquals("me", PlayGameServicesGlu.GetCurrentPlayerID());
		assertEquals("Me", PlayGameServicesGlu.GetDisplayName());

		controller.pause().stop();
		// Stopping the activity disconnects every client.
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertFalse(PlayGameServicesGlu.IsGamesClientConnected());
		controller.restart().resume();
		Social.idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		// The reconnect after restart sends a second onConnectedToPGS; pause and resume without a
		// stop leave the count at 2, so only a stop leads to reconnecting.
		assertEquals(2, UnityMessages.all().stream().filter("PGS.onConnectedToPGS: "::equals).count());
		controller.pause().resume();
		Social.idle();
		assertEquals(2, UnityMessages.all().stream().filter("PGS.onConnectedToPGS: "::equals).count());

		PlayGameServicesGlu.SignOut();
		Social.idle();
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertFalse(PlayGameServicesGlu.IsGamesClientConnected());
		// Reading with default true proves SignOut wrote false.
		assertFalse(controller.get().getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", true));
	}

	@Test
	public void failureWithResolutionIsResolvedThroughTheActivityResult() throws Exception {
		Intent resolution = new Intent("resolve");
		// The next connection fails with a resolution PendingIntent; the automatic sign-in at init
		// only tells Unity it failed.
		StandInService.nextConnectionFailure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				PendingIntent.getActivity(controller.get(), 0, resolution, PendingIntent.FLAG_IMMUTABLE));
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		assertEquals("PGS.onConnectionFailedToPGS: ", UnityMessages.last());
		assertFalse(PlayGameServicesGlu.SignedIn());

		// A user SignIn starts the resolution as an activity for RC_RESOLVE, and its OK result
		// reconnects.
		PlayGameServicesGlu.SignIn();
		IntentForResult screen = nextScreen();
		assertEquals(ASocial.RC_RESOLVE, screen.requestCode);
		assertEquals("resolve", screen.intent.getAction());
		shadowOf(controller.get()).receiveResult(screen.intent, Activity.RESULT_OK, null);
		Social.idle();
		assertEquals("PGS.onConnectedToPGS: ", UnityMessages.last());
		assertTrue(PlayGameServicesGlu.SignedIn());
	}

	@Test
	public void achievementsUnlockIncrementAndShow() throws Exception {
		Achievement firstWin = new Achievement("achievement_first_win_id", Achievement.TYPE_STANDARD, 0);
		Achievement collector = new Achievement("achievement_collector_id", Achievement.TYPE_INCREMENTAL, 10);
		// The bridge is given names without the _id ending, while the service holds the records
		// under the ids ending in _id.
		StandInService.achievements.put(firstWin.getAchievementId(), firstWin);
		StandInService.achievements.put(collector.getAchievementId(), collector);
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);

		PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
		// 50 percent of an incremental achievement with 10 total steps is 5 steps; the standard
		// one is unlocked outright.
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 50f, false);
		Social.idle();
		assertEquals(Achievement.STATE_UNLOCKED, firstWin.getState());
		assertEquals(5, collector.getCurrentSteps());

		PlayGameServicesGlu.onShowAchievementsRequested();
		IntentForResult screen = nextScreen();
		assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
		// The achievements overlay is started with RC_UNUSED.
		assertEquals(ASocial.RC_UNUSED, screen.requestCode);

		PlayGameServicesGlu.SignOut();
		Social.idle();
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 80f, false);
		PlayGameServicesGlu.UnlockAchievement("achievement_collector", false);
		Social.idle();
		// Signed out, the two calls end in a single "Achievements Not Available!" dialog and
		// change no steps.
		assertEquals(1, shownDialogsTitled("Achievements Not Available!"));
		assertEquals(5, collector.getCurrentSteps());
	}

	@Test
	public void overlaysBeforeInitDoNothingAndInitReturnsOnTheUiThread() throws Exception {
		PlayGameServicesGlu.onShowAchievementsRequested();
		PlayGameServicesGlu.onShowLeaderboardsRequested();
		// Before Init, overlay requests start no screen.
		assertNull(nextScreen());

		// on the UI thread the handle is made before Init would wait; the watchdog ends a wait
		Thread uiThread = Thread.currentThread();
		// waited is set only if the 5-second sleep completes, so false proves Init returned first;
		// interrupting the watchdog afterwards makes its sleep throw, and it exits without
		// touching the flag.
		AtomicBoolean waited = new AtomicBoolean();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
				waited.set(true);
				uiThread.interrupt();
			} catch (InterruptedException initReturned) {
			}
		});
		watchdog.start();
		PlayGameServicesGlu.Init("PGS", BaseGameImpl.CLIENT_GAMES, false);
		assertFalse("Init waited until interrupted", waited.get());
		watchdog.interrupt();
		Social.idle();
		// Once idled, the client is connected, and the leaderboards overlay now starts its screen.
		assertTrue(PlayGameServicesGlu.SignedIn());
		PlayGameServicesGlu.onShowLeaderboardsRequested();
		assertEquals(GamesClient.ACTION_SHOW_LEADERBOARDS, nextScreen().intent.getAction());
	}

	@Test
	public void leaderboardScoresAreSubmittedAndRetrievedInRankOrder() throws Exception {
		String board = "leaderboard_high_scores_id";
		// The rival's 500 is on the board before init, and LARGER_IS_BETTER ranks it above the
		// player's scores.
		StandInService.leaderboards.put(board, new Leaderboard(board, "High scores", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER));
		StandInService.submitScore(board, new Player("rival", "Rival"), 500);
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);

		PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 300, false);
		// The later, lower 200 does not replace 300, so the player's row keeps 300.
		PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 200, false);
		PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 2, 0, 25);
		Social.idle();
		assertEquals("PGS.onLeaderboardScoresRetrievalComplete: leaderboard_high_scores", UnityMessages.last());
		// Completion names the board, and the count is the number of entries now held for it.
		assertEquals(2, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
		// Rows are pipe-joined in this order: board name, title, a field that is 1 here, score,
		// rank, display name and player id. Rank 1 holds the rival's 500 and rank 2 the player's
		// 300.
		assertEquals("leaderboard_high_scores|High scores|1|500|1|Rival|rival",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));
		assertEquals("leaderboard_high_scores|High scores|1|300|2|Me|me",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 1));
	}

	@Test
	public void realTimeMatchCarriesMessagesUntilLeft() throws Exception {
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		// Received messages are written to files named from this prefix plus a counter, so the
		// first is msg0.txt.
		PlayGameServicesGlu.SetMPMessageDataPath(folder.getRoot() + "/msg");
		PlayGameServicesGlu.AutoMatch(1, 1);
		Social.idle();
		// subList(1, 8) skips init's onConnectedToPGS, and the room events must arrive in exactly
		// this order.
		assertEquals(List.of("PGS.onRoomCreated: p_me", "PGS.onRoomAutoMatching: ", "PGS.onRoomConnecting: ",
				"PGS.onPeerJoined: ", "PGS.onPeersConnected: ", "PGS.onConnectedToRoom: ", "PGS.onRoomConnected: "),
				UnityMessages.all().subList(1, 8));
		assertEquals(2, PlayGameServicesGlu.GetParticipantsCount());
		assertEquals("p_me", PlayGameServicesGlu.GetParticipantID());
		assertEquals("p_peer", PlayGameServicesGlu.GetParticipantsIdFromPlayerId("peer"));
		assertEquals("Stand-in peer", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(1));
		// A participant with no high-resolution image gives an empty string, not null.
		assertEquals("", PlayGameServicesGlu.GetParticipantsHiResUriAtIndex(1));
		assertTrue(PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator(0));

		PlayGameServicesGlu.SendMessage("hello".getBytes(), true);
		Social.idle();
		File received = new File(folder.getRoot(), "msg0.txt");
		// Unity gets the path of the file holding the unpacked bytes, not the bytes themselves.
		assertEquals("PGS.onReceivedMessage: " + received, UnityMessages.last());
		assertEquals("hello", Files.readString(received.toPath()));
		PlayGameServicesGlu.LeaveMatch();
		Social.idle();
		assertEquals("PGS.onLeftRoom: ", UnityMessages.last());

		PlayGameServicesGlu.MPInviteStart(1, 1);
		IntentForResult select = nextScreen();
		assertEquals(GamesClient.ACTION_SELECT_PLAYERS, select.intent.getAction());
		ArrayList<String> players = new ArrayList<>(List.of("peer"));
		// The selection screen's result carries the chosen player ids under "players", and an OK
		// result creates and connects the room.
		shadowOf(controller.get()).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", players));
		Social.idle();
		assertEquals("PGS.onRoomConnected: ", UnityMessages.last());
		PlayGameServicesGlu.LeaveMatch();
		Social.idle();

		PlayGameServicesGlu.ViewMPInvites();
		IntentForResult inbox = nextScreen();
		assertEquals(ASocial.RC_CHOOSE_MATCH, inbox.requestCode);
		// Picking an invitation in the inbox joins that room, so its creator is the inviting peer
		// rather than the player.
		shadowOf(controller.get()).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra("invitation", new Invitation("inv1")));
		Social.idle();
		assertTrue(UnityMessages.all().contains("PGS.onJoinedRoom: "));
		assertEquals("PGS.onRoomConnected: ", UnityMessages.last());
		assertEquals("p_peer", PlayGameServicesGlu.GetRoomCreatorID());
	}

	@Test
	public void failedFriendsLoadAndRoomConnectionReachUnity() throws Exception {
		StandInService.people.add(new Person("g1", "Ann", "annie", "Ann Smith", true));
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		// The failure applies only to the next people load, so the retry below succeeds.
		StandInService.nextPeopleLoadFailure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
		PlayGameServicesGlu.GetPeoplePlayingApp();
		Social.idle();
		assertEquals("PGS.onPeopleLoaded: failed", UnityMessages.last());
		PlayGameServicesGlu.GetPeoplePlayingApp();
		Social.idle();
		assertEquals("PGS.onPeopleLoaded: success", UnityMessages.last());
		assertEquals(1, PlayGameServicesGlu.GetFriendsCount());

		// A bad room status from the service reaches Unity as onDisconnectedFromRoom.
		StandInService.nextRoomStatus = GamesClient.STATUS_INTERNAL_ERROR;
		PlayGameServicesGlu.AutoMatch(1, 1);
		Social.idle();
		assertEquals("PGS.onDisconnectedFromRoom: ", UnityMessages.last());
	}

	@Test
	public void googlePlusPeopleAndSharing() throws Exception {
		StandInService.people.add(new Person("g1", "Ann", "annie", "Ann Smith", true));
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		PlayGameServicesGlu.GetPeoplePlayingApp();
		Social.idle();
		assertEquals("PGS.onPeopleLoaded: success", UnityMessages.last());
		assertEquals(1, PlayGameServicesGlu.GetFriendsCount());
		// The index getters read the loaded person's id, display name, full name and has-app flag.
		assertEquals("g1", PlayGameServicesGlu.GetFriendsIDAtIndex(0));
		assertEquals("Ann", PlayGameServicesGlu.GetFriendsDisplayNameAtIndex(0));
		assertEquals("Ann Smith", PlayGameServicesGlu.GetFriendsNameAtIndex(0));
		assertTrue(PlayGameServicesGlu.GetFriendsisHasAppAtIndex(0));
		PlayGameServicesGlu.ClosePersonBuffer();

		PlayGameServicesGlu.ShareAPost("Join me", "https://example.com/post");
		// Sharing starts a screen whose intent carries the post text as EXTRA_TEXT.
		assertEquals("Join me", nextScreen().intent.getStringExtra(Intent.EXTRA_TEXT));
		PlayGameServicesGlu.InviteToInstallApp("Play with me", "https://example.com/install", "https://example.com/app");
		Intent invite = nextScreen().intent;
		// The install invitation is a plain ACTION_SEND intent with the message as EXTRA_TEXT.
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("Play with me", invite.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(PlayGameServicesGlu.IsGooglePlusAppInstalled());
	}

	@Test
	public void cloudSaveLoadsAndResolvesConflicts() throws Exception {
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		PlayGameServicesGlu.saveToCloud("local".getBytes());
		PlayGameServicesGlu.loadFromCloud();
		Social.idle();
		// With no server copy, the load returns the locally saved bytes, and Unity gets success
		// for key 0.
		assertEquals("PGS.onCloudLoadSuccess: 0", UnityMessages.last());
		assertArrayEquals("local".getBytes(), PlayGameServicesGlu.GetcloudSave());

		StandInService.serverCopies.put(0, "server".getBytes());
		PlayGameServicesGlu.loadFromCloud();
		Social.idle();
		// A differing server copy under key 0 turns the load into a conflict, and the server bytes
		// can be read before choosing.
		assertTrue(UnityMessages.last().startsWith("PGS.onCloudConflict: "));
		assertArrayEquals("server".getBytes(), PlayGameServicesGlu.GetcloudSaveServerData());
		// Passing true takes the server copy, which becomes both the bridge's cloud save and the
		// stored state.
		PlayGameServicesGlu.ResolveConflict(true);
		Social.idle();
		assertEquals("PGS.onCloudLoadSuccess: 0", UnityMessages.last());
		assertArrayEquals("server".getBytes(), PlayGameServicesGlu.GetcloudSave());
		assertArrayEquals("server".getBytes(), StandInService.appState.get(0));
	}

	// the rules the jobs rest on

	@Test
	public void requestedClientsConnectOneAtATimeInOrder() throws Exception {
		// CLIENT_ALL is the three client bits together.
		assertEquals(0x07, BaseGameImpl.CLIENT_ALL);
		ASocial.Init(true);
		Social.initPlayGames(BaseGameImpl.CLIENT_APPSTATE | BaseGameImpl.CLIENT_GAMES);
		List<String> connecting = ShadowLog.getLogsForTag("ASocial").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("Connecting ")).toList();
		// Games connects before AppState even though AppState's bit was written first in the OR.
		// The lines come from the ASocial log turned on above.
		assertEquals(List.of("Connecting GamesClient.", "Connecting AppStateClient."), connecting);
		assertTrue(PlayGameServicesGlu.SignedIn());
		assertTrue(PlayGameServicesGlu.IsAppStateClientConnected());
	}

	@Test
	public void userSignInFailureShowsTheMessageOfItsCode() throws Exception {
		StandInService.nextConnectionFailure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		// A failed automatic sign-in at init shows no dialog; only the user's SignIn does.
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
		PlayGameServicesGlu.SignIn();
		assertEquals("There was a network problem while connecting. Please check that you are online and try again later.",
				latestDialogMessage());
		assertEquals("PGS.onConnectionFailedToPGS: ", UnityMessages.last());

		// Calling onConnectionFailed directly checks the text for each code; 99 has no text of its
		// own and gets the generic message.
		BaseGameImpl.instance.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
		assertEquals("There was an issue with sign-in.", latestDialogMessage());
		BaseGameImpl.instance.onConnectionFailed(new ConnectionResult(ConnectionResult.LICENSE_CHECK_FAILED, null));
		assertEquals("Cannot verify application license.", latestDialogMessage());
		BaseGameImpl.instance.onConnectionFailed(new ConnectionResult(99, null));
		assertEquals("An unexpected error occurred during sign-in. Try again later.", latestDialogMessage());
	}

	@Test
	public void playerWhoSignedOutIsNotSignedInAtTheNextLaunch() throws Exception {
		// A stored false flag means init neither connects nor sends Unity anything.
		controller.get().getSharedPreferences("asocial", Context.MODE_PRIVATE).edit().putBoolean("GGS_AutoLogin", false).commit();
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertEquals(List.of(), UnityMessages.all());

		PlayGameServicesGlu.SignIn();
		Social.idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		// A user sign-in sets the flag back to true; reading with default false proves it was
		// written.
		assertTrue(controller.get().getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", false));
	}

	@Test
	public void incrementalAchievementsGetOnlyTheMissingSteps() throws Exception {
		Achievement collector = new Achievement("achievement_collector_id", Achievement.TYPE_INCREMENTAL, 10);
		collector.increment(3);
		Achievement firstWin = new Achievement("achievement_first_win_id", Achievement.TYPE_STANDARD, 0);
		StandInService.achievements.put(collector.getAchievementId(), collector);
		StandInService.achievements.put(firstWin.getAchievementId(), firstWin);
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);

		// At 3 of 10 steps, 20 percent (2 steps) is behind the progress, so nothing is added.
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 20f, false);
		Social.idle();
		assertEquals(3, collector.getCurrentSteps());
		// 75 percent of 10 is 7.5; the result of 7 means the target is rounded down and only the 4
		// missing steps are added.
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 75f, false);
		Social.idle();
		assertEquals(7, collector.getCurrentSteps());
		// For a standard achievement, 0 percent only reveals it, while 10 percent unlocks it.
		PlayGameServicesGlu.UpdateAchievement("achievement_first_win", 0f, false);
		Social.idle();
		assertEquals(Achievement.STATE_REVEALED, firstWin.getState());
		PlayGameServicesGlu.UpdateAchievement("achievement_first_win", 10f, false);
		Social.idle();
		assertEquals(Achievement.STATE_UNLOCKED, firstWin.getState());
	}

	@Test
	public void incrementalAchievementWithNoProgressCompletesAtFullPercent() throws Exception {
		Achievement collector = new Achievement("achievement_collector_id", Achievement.TYPE_INCREMENTAL, 10);
		StandInService.achievements.put(collector.getAchievementId(), collector);
		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		// Starting from 0 steps, 100 percent unlocks the incremental achievement.
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 100f, false);
		Social.idle();
		assertEquals(Achievement.STATE_UNLOCKED, collector.getState());
	}

	@Test
	public void messagesAreGzippedAndUnreadableOnesAreDropped() throws Exception {
		byte[] data = "a message, a message, a message".getBytes();
		assertArrayEquals(data, PlayGameServicesImpl.decompress(PlayGameServicesImpl.compress(data)));
		// compress output begins with 0x1f, the first byte of a gzip header, and raw bytes given
		// to decompress make it throw.
		assertEquals((byte) 0x1f, PlayGameServicesImpl.compress(data)[0]);
		assertThrows(RuntimeException.class, () -> PlayGameServicesImpl.decompress(data));

		Social.initPlayGames(BaseGameImpl.CLIENT_GAMES);
		PlayGameServicesGlu.SetMPMessageDataPath(folder.getRoot() + "/msg");
		((PlayGameServicesImpl) BaseGameImpl.instance).onRealTimeMessageReceived(new RealTimeMessage("p_peer", data));
		assertEquals("PGS.onConnectedToPGS: ", UnityMessages.last());
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void cloudStatusCodesReachUnity() throws Exception {
		Social.initPlayGames(BaseGameImpl.CLIENT_ALL);
		PlayGameServicesImpl impl = (PlayGameServicesImpl) BaseGameImpl.instance;
		// onStateLoaded is fed statuses directly. Statuses 3, 4 and 2002 each map to their own
		// Unity message, while 99 sends none, and no cloud save is left.
		impl.onStateLoaded(3, 0, null);
		impl.onStateLoaded(4, 0, null);
		impl.onStateLoaded(2002, 0, null);
		impl.onStateLoaded(99, 0, null);
		assertNull(PlayGameServicesGlu.GetcloudSave());
		// Status 2 drops the AppState client, which reconnects only after idle, and Unity is told
		// that a reconnect was required.
		impl.onStateLoaded(2, 0, null);
		assertFalse(PlayGameServicesGlu.IsAppStateClientConnected());
		Social.idle();
		assertTrue(PlayGameServicesGlu.IsAppStateClientConnected());
		// subList(1, 5) skips init's connection message.
		assertEquals(List.of("PGS.onCloudLoadNetworkError: 3", "PGS.onCloudLoadNoData: 4", "PGS.onCloudLoadSuccess: 2002",
				"PGS.onCloudReconnectRequired: 2"), UnityMessages.all().subList(1, 5));
	}
}
