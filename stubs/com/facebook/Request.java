/*
 * Stand-in for Facebook SDK 3's Graph API request (a sign-in service, not rebuilt here): it is
 * answered by StandInGraph.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		// The caller's bundle is kept as it is, not copied as the SDK's Request copies it, so
		// later changes to that bundle reach this request; a null bundle becomes an empty one.
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	public static RequestAsyncTask executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		return executeBatchAsync(new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphUser user = response.getGraphObject() instanceof GraphUser ? (GraphUser) response.getGraphObject() : null;
				callback.onCompleted(user, response);
			}
		}));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
