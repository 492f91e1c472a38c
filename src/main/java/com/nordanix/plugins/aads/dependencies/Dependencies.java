/*
 * Holds one shared instance of each wrapper behind static accessors, so callers reach the Unity
 * player and Tapjoy through these objects rather than directly.
 */
package com.nordanix.plugins.aads.dependencies;

import android.app.Activity;

import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

/**
 * The outside parts that the video ads use: the Unity player and the Tapjoy offer wall.
 */
public class Dependencies {
	private static final Unity unity = new Unity();
	private static final TapjoyOfferWall tapjoy = new TapjoyOfferWall();

	public static Unity unity() {
		return unity;
	}

	public static TapjoyOfferWall tapjoy() {
		return tapjoy;
	}

	public static class Unity {
		public Activity currentActivity() {
			return UnityPlayer.currentActivity;
		}

		public void sendMessage(String gameObject, String method, String message) {
			// UnitySendMessage delivers message to the named method on the named game object.
			UnityPlayer.UnitySendMessage(gameObject, method, message);
		}
	}

	public static class TapjoyOfferWall {
		/** The offer wall opens over Unity's current activity. */
		public void showOfferWall() {
			// Passes whatever UnityPlayer.currentActivity holds, null included.
			Tapjoy.showOffers(unity.currentActivity());
		}
	}
}
