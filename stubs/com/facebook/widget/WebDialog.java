/*
 * Stand-in for Facebook SDK 3's web dialog (a sign-in service, not rebuilt here): once shown, it
 * completes on the main thread with a new id ("post_id" for a feed dialog, "request" for others),
 * or with StandInGraph's next dialog error when a test sets one.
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
	private final OnCompleteListener listener;

	private WebDialog(Context context, String action, OnCompleteListener listener) {
		super(context);
		this.action = action;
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
					values.putString(action.equals("feed") ? "post_id" : "request", StandInGraph.newId());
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
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}
}
