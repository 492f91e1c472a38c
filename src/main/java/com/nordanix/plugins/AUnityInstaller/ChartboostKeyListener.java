package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.logging.Logger;

class ChartboostKeyListener extends AndroidActivityListener {
	public static final String CLASS_NAME = "com.nordanix.plugins.ChartBoostGlu";

	private final Logger log = Logger.getLogger(getClass().getName());
	private final Method method;

	private boolean chartboostBackKeyHandled;

	public ChartboostKeyListener() throws ClassNotFoundException, NoSuchMethodException {
		// Resolved up front, so a missing class or method fails at construction rather than on
		// each key press.
		method = Class.forName(CLASS_NAME).getMethod("onBackPressed");
	}

	// Both key handlers are implemented so that a back press handled by Chartboost on key down is not passed on
	// again on key up.
	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
		boolean result = false;

		try {
			// The static method runs only for the back key. A true result consumes the key-down
			// and arms the key-up suppression.
			if (keyCode == KeyEvent.KEYCODE_BACK && (Boolean) method.invoke(null)) {
				chartboostBackKeyHandled = true;
				result = true;
			}
		} catch (Exception e) {
			log.severe(e.toString());
		}

		return result;
	}

	@Override
	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
		boolean result = false;

		if (chartboostBackKeyHandled) {
			// Don't let this one get fired since we've already handled it.
			chartboostBackKeyHandled = false;
			result = true;
		}

		return result;
	}

	@Override
	public void onResume(Activity activity) {
		// Clears a pending flag so that a key-down whose key-up never arrived cannot swallow a
		// later, unrelated key-up.
		chartboostBackKeyHandled = false;
	}
}
