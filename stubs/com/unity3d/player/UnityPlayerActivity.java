/*
 * Stand-in for the Unity player activity (a host program, not rebuilt here): it only makes itself
 * UnityPlayer.currentActivity when created, as the player does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
