/*
 * Stand-in for the Unity player (a host program, not rebuilt here): it holds the current activity
 * and logs every message sent to Unity under the tag "Unity", as "gameObject.method: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity calls that game object's method.
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
