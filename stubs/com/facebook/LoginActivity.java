/*
 * Stand-in for Facebook SDK 3's login screen (a sign-in service, not rebuilt here): the session
 * starts it for a result. "Log in" answers RESULT_OK, "Cancel" and the back key RESULT_CANCELED;
 * what that result does is the session's part (Session.onActivityResult).
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Two buttons decide the result here, and no credentials are asked for or checked as they are in
 * the SDK's login.
 */
public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(button("Log in", RESULT_OK));
		layout.addView(button("Cancel", RESULT_CANCELED));
		setContentView(layout);
	}

	private Button button(String text, final int resultCode) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(view -> {
			setResult(resultCode);
			finish();
		});
		return button;
	}
}
