/*
 * Stand-in for Facebook SDK 3's web dialog (a sign-in service, not rebuilt here): once shown, it
 * completes on the main thread with the id under which StandInGraph keeps its parameters ("post_id"
 * for a feed dialog, kept in posts; "request" for others, kept in requests), or with StandInGraph's
 * next dialog error when a test sets one.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.StandInGraph;

public class WebDialog extends Dialog {
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		final FacebookException error = StandInGraph.nextDialogError;
		StandInGraph.nextDialogError = null;
		StandInGraph.post(new Runnable() {
			public void run() {
				dismiss();
				Bundle values = null;
				if (error == null) {
					values = new Bundle();
					boolean feed = action.equals("feed");
					values.putString(feed ? "post_id" : "request", StandInGraph.keep(feed ? StandInGraph.posts : StandInGraph.requests, parameters));
				}
				if (listener != null) {
					listener.onComplete(values, error);
				}
			}
		});
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The session is ignored in this stub; the Facebook SDK uses its access token for the
		 * dialog.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}
}
