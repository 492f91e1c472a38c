/*
 * Stand-in for the AdColony SDK (an outside ad service, not rebuilt here): video ads by zone. A
 * zone has ads only once a test or the run gives it some (setZone) and the app configured it.
 * Showing an ad plays it to the end on the main thread: started, the V4VC result, finished.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
	public static final String TAG = "AdColony";

	static class Zone {
		String currencyName;
		int amount;
		int playCap;
		int plays;
	}

	private static final Map<String, Zone> inventory = new HashMap<String, Zone>();
	private static List<String> configuredZones = Collections.emptyList();
	private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

	/** ids: the app ID, then the app's zones; the first zone is the default one. */
	public static synchronized void configure(Activity activity, String appVersion, String... ids) {
		configuredZones = Arrays.asList(ids).subList(1, ids.length);
		Log.i(TAG, "configured " + ids[0] + " " + appVersion + " with zones " + configuredZones);
	}

	/** The service's part: a zone's ads, each worth amount, at most playCap rewarded plays. */
	public static synchronized void setZone(String zoneId, String currencyName, int amount, int playCap) {
		Zone zone = new Zone();
		zone.currencyName = currencyName;
		zone.amount = amount;
		zone.playCap = playCap;
		inventory.put(zoneId, zone);
	}

	// The stand-in shows no screens, so it needs no activity.
	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.remove(listener);
	}

	static synchronized String defaultZone() {
		return configuredZones.isEmpty() ? null : configuredZones.get(0);
	}

	/** The zone's ads, or null when it has none or the app did not configure it. */
	static synchronized Zone zone(String zoneId) {
		return configuredZones.contains(zoneId) ? inventory.get(zoneId) : null;
	}

	static void play(final String zoneId, final AdColonyVideoListener listener, final boolean v4vc) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Zone zone = zone(zoneId);
				if (zone != null) {
					listener.onAdColonyVideoStarted();
					Log.i(TAG, "video played in zone " + zoneId);
				}
				if (zone != null && v4vc) {
					boolean rewarded = zone.plays < zone.playCap;
					zone.plays++;
					for (AdColonyV4VCListener v4vcListener : new ArrayList<AdColonyV4VCListener>(v4vcListeners)) {
						v4vcListener.onV4VCResult(rewarded, zone.currencyName, rewarded ? zone.amount : 0);
					}
				}
				listener.onAdColonyVideoFinished();
			}
		});
	}
}
