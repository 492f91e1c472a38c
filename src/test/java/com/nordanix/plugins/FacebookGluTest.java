/*
 * Exercises FacebookGlu end to end against StandInGraph. It covers login and logout, the
 * legacy-token migration, posts with and without the feed dialog, app requests and FQL queries,
 * and what reaches Unity when a dialog or request fails. Each test launches the Unity activity and
 * sets the account the me-request answers with. The SDK's login screen is driven by answering the
 * activity result started on UnityPlayer.currentActivity. Social.idle() follows bridge calls so
 * queued answers arrive before Unity's messages are read.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StandInGraph;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
	/**
	 * fqlRows is keyed by exact query text, so this string must match the friends-with-the-app
	 * query the plug-in sends after login.
	 */
	static final String FRIENDS_WITH_APP = "SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me())";

	ActivityController<UnityLauncherActivity> controller;

	@Before
	public void setUp() throws Exception {
		controller = Social.launch();
		// The me-request's answer, whose id, name and username fields GetUserInfo returns.
		StandInGraph.account = new JSONObject().put("id", "42").put("name", "Ann Smith").put("username", "ann");
	}

	/** The user answers the SDK's login screen, and Android hands its result back to Unity's activity. */
	private static void loginScreen(int resultCode) {
		ShadowActivity unity = shadowOf(UnityPlayer.currentActivity);
		// Takes the next activity started for a result; a null pointer is thrown here if the
		// plug-in started no login screen.
		unity.receiveResult(unity.getNextStartedActivityForResult().intent, resultCode, null);
		Social.idle();
	}

	private static void initAndLogin() {
		FacebookGlu.Init("FB");
		FacebookGlu.Login();
		// Idle before answering so the login screen has actually been started.
		Social.idle();
		loginScreen(Activity.RESULT_OK);
	}

	/** The message of the post whose id the last post result gave Unity. */
	private static String postedMessage() {
		String result = lastTo("onFacebookPostFeedComplete");
		// Everything after the first '|' of the result is taken as the post id under which
		// StandInGraph.posts stored the post.
		return StandInGraph.posts.get(result.substring(result.indexOf('|') + 1)).getString("message");
	}

	/** The last message to Unity's method, whatever the friends and user requests answered after it. */
	private static String lastTo(String method) {
		List<String> messages = UnityMessages.all().stream().filter(m -> m.startsWith("FB." + method + ": ")).toList();
		// Gives null, not an exception, when the method got no message.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private static Map<String, String> params(String key, String value) {
		// Map.of is immutable, so it is copied into a HashMap before being handed to the bridge.
		return new HashMap<>(Map.of(key, value));
	}

	@Test
	public void logsInAndOut() {
		FacebookGlu.Init("FB");
		Social.idle();
		assertFalse(FacebookGlu.IsLoggedIn());
		FacebookGlu.Login();
		Social.idle();
		loginScreen(Activity.RESULT_CANCELED);
		// A cancelled login screen closes the session as a failed login.
		assertEquals("FB.onFacebookLoginComplete: CLOSED_LOGIN_FAILED", UnityMessages.last());
		assertFalse(FacebookGlu.IsLoggedIn());
		FacebookGlu.Login();
		Social.idle();
		loginScreen(Activity.RESULT_OK);
		// contains rather than last, since the friends and user answers can follow OPENED.
		assertTrue(UnityMessages.all().contains("FB.onFacebookLoginComplete: OPENED"));
		assertTrue(FacebookGlu.IsLoggedIn());
		// The app id comes from the string resource, not from the name given to Init.
		assertEquals(controller.get().getString(R.string.facebook_app_id), FacebookGlu.GetAppID());
		assertEquals("42", FacebookGlu.GetUserInfo("id"));
		assertEquals("Ann Smith", FacebookGlu.GetUserInfo("name"));
		assertEquals("ann", FacebookGlu.GetUserInfo("username"));

		FacebookGlu.Logout();
		Social.idle();
		assertEquals("FB.onFacebookLoginComplete: CLOSED", UnityMessages.last());
		assertFalse(FacebookGlu.IsLoggedIn());
		// After logout the user info is back to the empty string.
		assertEquals("", FacebookGlu.GetUserInfo("id"));
	}

	@Test
	public void legacyTokenIsMigratedIntoAnOpenedSessionOnce() {
		SharedPreferences prefs = controller.get().getSharedPreferences("asocial", Context.MODE_PRIVATE);
		// A token left in the asocial preferences opens the session on Init without a login
		// screen, and the key is then removed.
		prefs.edit().putString("access_token", "legacy-token").commit();
		FacebookGlu.Init("FB");
		Social.idle();
		assertEquals("FB.onFacebookLoginComplete: OPENED", lastTo("onFacebookLoginComplete"));
		assertTrue(FacebookGlu.IsLoggedIn());
		assertEquals("Ann Smith", FacebookGlu.GetUserInfo("name"));
		assertNull(prefs.getString("access_token", null));

		FacebookGlu.onPause();
		FacebookGlu.onResume();
		FacebookGlu.onDestroy();
		Social.idle();
		// Two OPENED messages in total once the lifecycle calls have run; the removed key keeps
		// the migration itself from running again.
		assertEquals(2, UnityMessages.all().stream().filter("FB.onFacebookLoginComplete: OPENED"::equals).count());
	}

	@Test
	public void postAsksForThePublishPermissionThenPostsWithOrWithoutTheDialog() {
		initAndLogin();
		FacebookGlu.Post(params("message", "hello"), true);
		Social.idle();
		// The first post needs publish_actions, so a second login screen appears and the session
		// reports OPENED_TOKEN_UPDATED before posting.
		loginScreen(Activity.RESULT_OK);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertTrue(UnityMessages.all().contains("FB.onFacebookLoginComplete: OPENED_TOKEN_UPDATED"));
		assertEquals("hello", postedMessage());

		FacebookGlu.Post(params("message", "quietly"), false);
		Social.idle();
		// With the permission granted, a post without the dialog goes straight out.
		assertEquals("quietly", postedMessage());

		// nextDialogError makes the next dialog fail: a cancel reports cancelled, while any other
		// FacebookException reports error| followed by the exception's toString.
		StandInGraph.nextDialogError = new FacebookOperationCanceledException("closed");
		FacebookGlu.Post(params("message", "cancel"), true);
		Social.idle();
		assertEquals("FB.onFacebookPostFeedComplete: cancelled", lastTo("onFacebookPostFeedComplete"));
		StandInGraph.nextDialogError = new FacebookException("network down");
		FacebookGlu.Post(params("message", "fail"), true);
		Social.idle();
		assertEquals("FB.onFacebookPostFeedComplete: error|com.facebook.FacebookException: network down", lastTo("onFacebookPostFeedComplete"));
	}

	@Test
	public void requestsFqlAndFriendsWithTheApp() throws Exception {
		// Rows are registered before login because login itself sends the friends query and
		// reports its rows to Unity as a JSON array.
		StandInGraph.fqlRows.put(FRIENDS_WITH_APP, new JSONArray().put(new JSONObject().put("name", "Bob").put("uid", "7")));
		StandInGraph.fqlRows.put("SELECT uid FROM user WHERE uid=me()", new JSONArray().put(new JSONObject().put("uid", "42")));
		initAndLogin();
		assertTrue(UnityMessages.all().contains("FB.onFacebookFriendsListRetreived: [{\"name\":\"Bob\",\"uid\":\"7\"}]"));

		FacebookGlu.Request(true, params("message", "Come and play"));
		Social.idle();
		assertEquals("FB.onFacebookRequestComplete: success", UnityMessages.last());
		assertEquals("Come and play", StandInGraph.requests.values().iterator().next().getString("message"));
		FacebookGlu.FQLQuery("SELECT uid FROM user WHERE uid=me()");
		Social.idle();
		assertEquals("FB.onFQLQueryComplete: [{\"uid\":\"42\"}]", UnityMessages.last());
	}

	// the rules the jobs rest on

	@Test
	public void requestDialogTellsCancelFromFailure() {
		initAndLogin();
		StandInGraph.nextDialogError = new FacebookOperationCanceledException("closed");
		FacebookGlu.Request(true, params("message", "x"));
		Social.idle();
		// The request dialog reports a cancel as cancelled but a failure as failed|, where the
		// post dialog uses error|.
		assertEquals("FB.onFacebookRequestComplete: cancelled", UnityMessages.last());
		StandInGraph.nextDialogError = new FacebookException("network down");
		FacebookGlu.Request(true, params("message", "x"));
		Social.idle();
		assertEquals("FB.onFacebookRequestComplete: failed|com.facebook.FacebookException: network down", UnityMessages.last());
	}

	@Test
	public void queriesAndQuietPostThatFailReachUnityAsFailures() {
		initAndLogin();
		FacebookGlu.Post(params("message", "hello"), false);
		Social.idle();
		// Even a post without the dialog needs publish_actions, so the login screen comes first.
		loginScreen(Activity.RESULT_OK);
		FacebookGlu.onResume(); // asks for the friends with the app again
		FacebookGlu.FQLQuery("SELECT uid FROM user WHERE uid=me()");
		FacebookGlu.Post(params("message", "late"), false);
		FacebookGlu.Logout(); // the requests are answered after it, with an error
		Social.idle();
		// The post's failure carries the request error's text, while the failed FQL query sends no
		// onFQLQueryComplete at all.
		assertEquals("FB.onFacebookPostFeedComplete: error|FacebookRequestError: An active access token must be used.", lastTo("onFacebookPostFeedComplete"));
		assertNull(lastTo("onFQLQueryComplete"));
	}

	@Test
	public void cachedTokenLogsInAtTheNextLaunchUntilLogout() throws Exception {
		initAndLogin();
		Social.launch();
		ShadowLog.clear();
		// Init on the fresh launch reuses the token cached by the earlier login.
		FacebookGlu.Init("FB");
		// Unlike the empty string given when logged out, a pending me-request gives null.
		assertNull(FacebookGlu.GetUserInfo("name")); // the me-request has not answered yet
		Social.idle();
		assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult()); // no login screen
		assertTrue(FacebookGlu.IsLoggedIn());
		assertEquals("FB.onFacebookLoginComplete: OPENED", lastTo("onFacebookLoginComplete"));

		FacebookGlu.Logout();
		Social.launch();
		FacebookGlu.Init("FB");
		Social.idle();
		// Logout drops the cached token, so the next launch stays logged out.
		assertFalse(FacebookGlu.IsLoggedIn());
	}
}
