/*
 * Stand-in for Flurry's ads (an outside ad service, not rebuilt here): a space has an ad only once
 * a test or the run gives it one (addAd). Fetching and displaying answer the listener on the main
 * thread; a displayed ad plays to the end: opened, video completed, closed.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class FlurryAds {
	public static final String TAG = "Flurry";

	private static final Set<String> inventory = new HashSet<String>();
	private static final Set<String> fetched = new HashSet<String>();
	private static FlurryAdListener listener;

	/** The service's part: the space has an ad. */
	public static void addAd(String adSpace) {
		inventory.add(adSpace);
	}

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FlurryAdListener current = listener;
				if (current == null) {
					return;
				}
				if (inventory.contains(adSpace)) {
					fetched.add(adSpace);
					current.spaceDidReceiveAd(adSpace);
				} else {
					current.spaceDidFailToReceiveAd(adSpace);
				}
			}
		});
	}

	/** Shows the fetched ad once. */
	public static void displayAd(Context context, final String adSpace, ViewGroup viewGroup) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FlurryAdListener current = listener;
				if (current == null) {
					return;
				}
				if (!fetched.remove(adSpace)) {
					current.onRenderFailed(adSpace);
					return;
				}
				current.onAdOpened(adSpace);
				Log.i(TAG, "video played in space " + adSpace);
				current.onVideoCompleted(adSpace);
				current.onAdClosed(adSpace);
			}
		});
	}
}
