/*
 * Stand-in for Google+'s share intent builder (a sign-in service, not rebuilt here): the share
 * screen is an ACTION_SEND intent for the Google+ app.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static final String EXTRA_CONTENT_URL = "com.google.android.gms.plus.CONTENT_URL";
	public static final String EXTRA_CALL_TO_ACTION = "com.google.android.gms.plus.CALL_TO_ACTION";

	private PlusShare() {
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity) {
			intent.setType("text/plain");
		}

		/**
		 * The stub ignores both the activity and plusClient.
		 */
		public Builder(Activity activity, PlusClient plusClient) {
			this(activity);
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			// The stub packs all three into one space-separated string, so a null deep link id
			// reads as "null", while the real builder keeps them apart.
			intent.putExtra(EXTRA_CALL_TO_ACTION, label + " " + uri + " " + deepLinkId);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
