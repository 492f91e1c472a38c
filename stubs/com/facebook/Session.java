/*
 * Stand-in for Facebook SDK 3's session (a sign-in service, not rebuilt here). Logging in opens it
 * for StandInGraph's account (it fails without one); a publish permission asked for is granted. Its
 * token is cached in SharedPreferences, so a new session loads it (CREATED_TOKEN_LOADED) until
 * closeAndClearTokenInformation clears it. State changes reach the callbacks later on the main
 * thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
	private static final String TOKEN_CACHE = "com.facebook.TokenCache";

	private static Session activeSession;

	private final SharedPreferences tokenCache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String token;

	public Session(Context context) {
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
		return StandInGraph.appId;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		setState(SessionState.OPENING, null);
		if (token == null && StandInGraph.account == null) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed."));
			return;
		}
		if (token == null) {
			saveToken("token-" + StandInGraph.account.optString("id"));
		}
		setState(SessionState.OPENED, null);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		addCallback(callback);
		permissions.addAll(accessToken.permissions);
		saveToken(accessToken.token);
		setState(SessionState.OPENED, null);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		saveToken(token);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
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
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
