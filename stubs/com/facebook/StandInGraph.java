/*
 * Stand-in for Facebook's servers behind the SDK 3 stand-in (a sign-in service, not rebuilt here):
 * the app id, the account that logs in and the FQL rows are set by a test or the run. Requests
 * are answered from them: "me" gives the account, a POST to "me/feed" a new post id, "/fql" the
 * rows set for its query. A dialog completes when shown, unless a test sets the error it ends with.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class StandInGraph {
	public static String appId;
	/** The account that logs in: "id", "name", "username". */
	public static JSONObject account;
	/** The rows each FQL query gives. */
	public static final Map<String, JSONArray> fqlRows = new HashMap<String, JSONArray>();
	/** The error the next dialog ends with (FacebookOperationCanceledException: the user cancelled). */
	public static FacebookException nextDialogError;
	private static int nextId = 1;

	private StandInGraph() {
	}

	public static void reset() {
		appId = null;
		account = null;
		fqlRows.clear();
		nextDialogError = null;
		Session.setActiveSession(null);
	}

	/** A new post or request id. */
	public static String newId() {
		return (account == null ? "" : account.optString("id")) + "_" + nextId++;
	}

	static Response answer(Request request) {
		if (request.session == null || !request.session.isOpened()) {
			return new Response(null, new FacebookRequestError("An active access token must be used."));
		}
		try {
			if (request.graphPath.equals("me") && account != null) {
				return new Response(new GraphUser(account), null);
			} else if (request.graphPath.equals("me/feed") && request.httpMethod == HttpMethod.POST) {
				return new Response(new GraphObject(new JSONObject().put("id", newId())), null);
			} else if (request.graphPath.equals("/fql")) {
				JSONArray rows = fqlRows.get(request.parameters.getString("q"));
				return new Response(new GraphObject(new JSONObject().put("data", rows == null ? new JSONArray() : rows)), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
		return new Response(null, new FacebookRequestError("Unknown path components: " + request.graphPath));
	}

	/** Answers and state changes come later on the main thread, as the SDK's do. */
	public static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
