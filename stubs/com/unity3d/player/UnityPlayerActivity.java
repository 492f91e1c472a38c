/*
 * Stand-in for the Unity player activity (a host program, not rebuilt here): when created it only
 * makes itself UnityPlayer.currentActivity and creates the player's asset-bundle cache folder
 * (UnityCache/Shared in the app's external files), as the player does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates no player view, unlike Unity's, which shows a UnityPlayer.
		UnityPlayer.currentActivity = this;
		new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files/UnityCache/Shared").mkdirs();
	}
}
