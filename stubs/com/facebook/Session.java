/*
 * Stand-in for Facebook SDK 3's session (a sign-in service, not rebuilt here). Its app id is the
 * app's meta-data com.facebook.sdk.ApplicationId. Logging in without a cached token, and asking for
 * a publish permission, start the login screen (LoginActivity) for a result on the given activity;
 * onActivityResult takes that result: OK opens the session for StandInGraph's account (it fails
 * without one) or grants the permission, a cancel fails the login or leaves the permissions as they
 * were. Its token is cached in SharedPreferences, so a new session loads it (CREATED_TOKEN_LOADED)
 * and opens without the screen until closeAndClearTokenInformation clears it. State changes reach
 * the callbacks later on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
	private static final String TOKEN_CACHE = "com.facebook.TokenCache";
	private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
	private static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final SharedPreferences tokenCache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String token;
	private String applicationId;
	/** The permissions that the login screen shown now asks for (none for a login); null when none is shown. */
	private List<String> pendingPermissions;

	public Session(Context context) {
		try {
			applicationId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(APPLICATION_ID_PROPERTY);
		} catch (PackageManager.NameNotFoundException e) {
			// no app id
		}
		tokenCache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		token = tokenCache.getString("token", null);
		if (token != null) {
			permissions.addAll(Arrays.asList(TextUtils.split(tokenCache.getString("permissions", ""), ",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		// Unlike the SDK, which returns null and leaves the active session unset when there is no
		// cached token and no login UI, this stub always makes the new session active and returns
		// it.
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/**
	 * There is no state check here, where the SDK throws UnsupportedOperationException on opening
	 * a session that is already open.
	 */
	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		setState(SessionState.OPENING, null);
		if (token == null) {
			showLoginScreen(request.activity, new ArrayList<String>());
		} else {
			setState(SessionState.OPENED, null);
		}
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		permissions.addAll(accessToken.permissions);
		saveToken(accessToken.token);
		setState(SessionState.OPENED, null);
	}

	/**
	 * Nothing checks here that the session is open, which the SDK requires before it asks for new
	 * permissions.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		showLoginScreen(request.activity, request.permissions);
	}

	private void showLoginScreen(Activity activity, List<String> asked) {
		pendingPermissions = asked;
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/** Takes the login screen's result; false when it is not one. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pendingPermissions == null) {
			return false;
		}
		List<String> asked = pendingPermissions;
		pendingPermissions = null;
		boolean login = state == SessionState.OPENING;
		if (resultCode != Activity.RESULT_OK) {
			setState(login ? SessionState.CLOSED_LOGIN_FAILED : state, new FacebookOperationCanceledException("Log in attempt aborted."));
		} else if (login && StandInGraph.account == null) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed."));
		} else {
			for (String permission : asked) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			saveToken(login ? "token-" + StandInGraph.account.optString("id") : token);
			setState(login ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().clear().commit();
		token = null;
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	private void saveToken(String newToken) {
		token = newToken;
		tokenCache.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).commit();
	}

	private void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		StandInGraph.post(new Runnable() {
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Ignored here; the SDK uses the behaviour to choose how the login is shown.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}
}
