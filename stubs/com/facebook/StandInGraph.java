/*
 * Stand-in for Facebook's servers behind the SDK 3 stand-in (a sign-in service, not rebuilt here):
 * the account that logs in and the FQL rows are set by a test or the run. Requests are answered
 * from them: "me" gives the account, "/fql" the rows set for its query. A POST to "me/feed" and
 * the feed dialog are kept in posts, the apprequests dialog in requests, each with the parameters it
 * got under a new id. A dialog completes when shown, unless a test sets the error it ends with.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInGraph {
	/** The account that logs in: "id", "name", "username". */
	public static JSONObject account;
	/** The rows each FQL query gives. */
	public static final Map<String, JSONArray> fqlRows = new HashMap<String, JSONArray>();
	/** The posts and the app requests made, each by its id, with the parameters it got. */
	public static final Map<String, Bundle> posts = new LinkedHashMap<String, Bundle>();
	public static final Map<String, Bundle> requests = new LinkedHashMap<String, Bundle>();
	/** The error the next dialog ends with (FacebookOperationCanceledException: the user cancelled). */
	public static FacebookException nextDialogError;
	private static int nextId = 1;

	private StandInGraph() {
	}

	public static void reset() {
		account = null;
		fqlRows.clear();
		posts.clear();
		requests.clear();
		nextDialogError = null;
		Session.setActiveSession(null);
	}

	/** Keeps a post or a request under a new id. */
	public static String keep(Map<String, Bundle> kept, Bundle parameters) {
		String id = (account == null ? "" : account.optString("id")) + "_" + nextId++;
		kept.put(id, new Bundle(parameters));
		return id;
	}

	static Response answer(Request request) {
		if (request.session == null || !request.session.isOpened()) {
			return new Response(null, new FacebookRequestError("An active access token must be used."));
		}
		try {
			if (request.graphPath.equals("me") && account != null) {
				return new Response(new GraphUser(account), null);
			} else if (request.graphPath.equals("me/feed") && request.httpMethod == HttpMethod.POST) {
				return new Response(new GraphObject(new JSONObject().put("id", keep(posts, request.parameters))), null);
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
