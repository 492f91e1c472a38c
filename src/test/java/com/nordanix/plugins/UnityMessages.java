/*
 * Reads back what was sent to Unity from the entries Robolectric's ShadowLog recorded under
 * UnityPlayer.TAG, oldest first.
 */
package com.nordanix.plugins;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages sent to Unity so far, each as "gameObject.method: message". */
public final class UnityMessages {
	private UnityMessages() {
	}

	public static List<String> all() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static String last() {
		List<String> messages = all();
		// Returns null when nothing has been sent yet.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
