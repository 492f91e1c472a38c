/*
 * Keeps named listeners in insertion order and forwards key events, lifecycle steps, saved state
 * and activity results to them. Lifecycle callbacks run the superclass first and then every
 * listener. Key events stop at the first listener that returns true.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Unity player activity. It hands every callback of AndroidActivityListener to the listeners
 * added by name (see UnityLauncherActivityHelper).
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
	/**
	 * Keyed by name, so adding under an existing name replaces that listener but keeps its
	 * original place in the calling order.
	 */
	private final Map<String, AndroidActivityListener> listeners = new LinkedHashMap<String, AndroidActivityListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception from creating or adding the listener is swallowed, so the activity still
		// starts without it.
		try {
			addListener(ChartboostKeyListener.CLASS_NAME, new ChartboostKeyListener());
		} catch (Exception e) {
			// no Chartboost in this build
		}
	}

	public void addListener(String name, AndroidActivityListener listener) {
		listeners.put(name, listener);
	}

	/**
	 * Removing a name that isn't present does nothing.
	 */
	public void removeListener(String name) {
		listeners.remove(name);
	}

	// A copy, so that a listener may add or remove listeners from its callback.
	private List<AndroidActivityListener> getListeners() {
		return new ArrayList<AndroidActivityListener>(listeners.values());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (AndroidActivityListener listener : getListeners()) {
			// A listener returning true consumes the event, and neither later listeners nor the
			// superclass see it.
			if (listener.onKeyDown(this, keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		for (AndroidActivityListener listener : getListeners()) {
			if (listener.onKeyUp(this, keyCode, event)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// The superclass runs first, so listeners see the activity after the Unity player's own
		// handling of the step.
		super.onRestart();
		for (AndroidActivityListener listener : getListeners()) {
			listener.onRestart(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (AndroidActivityListener listener : getListeners()) {
			listener.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (AndroidActivityListener listener : getListeners()) {
			listener.onStop(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (AndroidActivityListener listener : getListeners()) {
			listener.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AndroidActivityListener listener : getListeners()) {
			listener.onResume(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (AndroidActivityListener listener : getListeners()) {
			listener.onSaveInstanceState(this, outState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every listener gets every result; none can claim a request code to keep it from the
		// others.
		super.onActivityResult(requestCode, resultCode, data);
		for (AndroidActivityListener listener : getListeners()) {
			listener.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
