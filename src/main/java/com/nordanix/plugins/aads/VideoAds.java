/*
 * Static bridge that a Unity game uses to set up rewarded video ads from AdColony and Flurry, open
 * VideoAdsActivity with their settings, and send award and close events back to the game. init
 * stores the target game object and callback method name and sets the flag that the later calls
 * check through assertInitialized. initAdColony and initFlurry each record one network's settings
 * once, and launch packs those settings into intent extras. All state is static, so the whole
 * process shares one configuration.
 */
package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.aads.amiscutils.ExceptionUtils;
import com.nordanix.plugins.aads.amiscutils.ObjectUtils;
import com.nordanix.plugins.aads.dependencies.Dependencies;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoAds {
	private static Logger log = Logger.getLogger(VideoAds.class.getName());
	
	private static boolean initialized;
	
	private static String gameObject;
	private static String callback;
	
	private static boolean adColonyInitialized;
	private static String[] adColonyZones;
	private static Looper adColonyLooper;
	
	private static boolean flurryInitialized;
	private static String flurryAdSpace;
	private static int flurryRewardAmount;
	
	/**
	 * Must be called before any other method. A second call is ignored and keeps the first
	 * gameObject and callback.
	 */
	public static void init(String gameObject, String callback) {
		log = Logger.getLogger(VideoAds.class.getName());
		if (log.isLoggable(Level.FINER)) {
			log.finer(String.format("init(gameObject=%s, callback=%s)", ObjectUtils.repr(gameObject), ObjectUtils.repr(callback)));
		}
		if (initialized) {
			log.warning("Already initialized - ignore");
			return;
		}
		ExceptionUtils.argumentNotNull(gameObject, "gameObject");
		ExceptionUtils.argumentNotNull(callback, "callback");	
		VideoAds.gameObject = gameObject;
		VideoAds.callback = callback;
		
		// The network flags are reset here, so after destroy and a new init, launch reports both
		// networks as disabled until initAdColony or initFlurry is called again.
		VideoAds.adColonyZones = null;
		VideoAds.adColonyInitialized = false;
		VideoAds.flurryInitialized = false;
		
		VideoAds.initialized = true;
	}
	
	public static void destroy() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("destroy()");
		}
		if (!initialized) {
			log.warning("Not initialized - ignore");
			return;
		}
		// The flag is cleared and AdColony's looper thread ends; the stored names and network
		// settings stay until the next init.
		VideoAds.initialized = false;
		if (adColonyLooper != null) {
			adColonyLooper.quit();
		}
	}
	
	public static void initAdColony(final String appID, final String appVersion, final String[] zones) {
		if (log.isLoggable(Level.FINER)) {
			log.finer(String.format("initAdColony(appID=%s, appVersion=%s, zones=%s)",
					ObjectUtils.repr(appID), ObjectUtils.repr(appVersion), ObjectUtils.repr(zones)));
		}
		assertInitialized();
		if (adColonyInitialized) {
			  log.severe("AdColony already initialized");
			  throw new IllegalStateException("AdColony already initialized");
		}
		ExceptionUtils.argumentNotNull(appID, "appID");
		ExceptionUtils.argumentNotNull(appVersion, "appVersion");
		ExceptionUtils.argumentNotNull(zones, "zones");
		VideoAds.adColonyZones = zones;
		
		// AdColony.configure takes the app ID followed by the zones in one array, so zones
		// {"z1","z2"} with appID "a" give args {"a","z1","z2"}.
		final String[] args = new String[zones.length + 1];
		args[0] = appID;
		System.arraycopy(zones, 0, args, 1, zones.length);
		
		final Object lock = new Object();
		// A one-element array lets the anonymous thread set a flag that the caller's wait loop
		// reads, and both sides touch it only while holding lock.
		final boolean[] done = { false };
		Thread looperThread = new Thread("AdColony looper") {
			@Override
			public void run() {
				try {
					// AdColony is configured on its own thread with a prepared Looper
					Looper.prepare();
					adColonyLooper = Looper.myLooper();
					
					AdColony.configure(Dependencies.unity().currentActivity(), appVersion, args);				
					AdColony.pause(); 
					
					adColonyInitialized = true;
				} finally {
					synchronized (lock) {
						done[0] = true;
						lock.notify();
					}
				}
				
				// This blocks the thread and processes its message queue until destroy calls quit
				// on the stored looper.
				Looper.loop();
			}
		};
		looperThread.start();
		try {
			synchronized(lock) {
				// The loop guards against spurious wakeups and against the worker finishing before
				// the caller starts waiting, since notify sends no signal to a later wait.
				while (!done[0]) {
					lock.wait();
				}
			}
		} catch (InterruptedException ie) {
			// suppress
			log.severe(ie.toString());
		}
	}
	
	public static void initFlurry(String adSpace, int rewardAmount) {
		if (log.isLoggable(Level.FINER)) {
			log.finer(String.format(Locale.ENGLISH, "initFlurry(adSpace=%s, rewardAmount=%d)", ObjectUtils.repr(adSpace), rewardAmount));
		}
		assertInitialized();
		if (flurryInitialized) {
			  log.severe("Flurry already initialized");
			  throw new IllegalStateException("Flurry already initialized");
		}
		ExceptionUtils.argumentNotNull(adSpace, "adSpace");
		// Zero is accepted; only negative reward amounts are rejected.
		if (rewardAmount < 0) {
			throw new IllegalArgumentException("rewardAmount < 0");
		}
		VideoAds.flurryAdSpace = adSpace;
		VideoAds.flurryRewardAmount = rewardAmount;
		VideoAds.flurryInitialized = true;
	}
	
	public static void launch() throws IllegalStateException {
		if (log.isLoggable(Level.FINER)) {
			log.finer("launch()");
		}
		assertInitialized();

		Context context = Dependencies.unity().currentActivity();
		Intent intent = new Intent(context, VideoAdsActivity.class);
		// The enabled flags are always sent, while the network details are added only when that
		// network was set up.
		intent.putExtra("adcolony_enabled", adColonyInitialized);
		if (adColonyInitialized && adColonyZones != null) {
			intent.putStringArrayListExtra("adcolony_zones", new ArrayList<String>(Arrays.asList(adColonyZones)));
		}
		intent.putExtra("flurry_enabled", flurryInitialized);
		if (flurryInitialized) {
			intent.putExtra("flurry_ad_space", flurryAdSpace);
			intent.putExtra("flurry_reward_amount", flurryRewardAmount);
		}
		context.startActivity(intent);
	}
	
	static void onAwardCurrency(String from, String currency, int amount) {	
		log.info(String.format(Locale.ENGLISH, "onAwardCurrency(from=%s, currency=%s, amount=%d)",
				ObjectUtils.repr(from), ObjectUtils.repr(currency), amount));
		assertInitialized();
		ExceptionUtils.argumentNotNull(from, "from");
		if (amount < 0) {
			throw new IllegalArgumentException("amount < 0");
		}		
		// A null currency becomes an empty field, so from "flurry", currency null and amount 5
		// give the message "award|flurry||5".
		String message = String.format(Locale.ENGLISH, "award|%s|%s|%d", from, currency != null ? currency : "", amount);		
		unitySendMessage(gameObject, callback, message);
	}
	
	static void onCloseVideoAds() {
		log.info("onCloseVideoAds()");
		assertInitialized();
		unitySendMessage(gameObject, callback, "close");		
	}

	/**
	 * This is the single path by which messages reach the game, and it always targets the stored
	 * gameObject and callback.
	 */
	private static void unitySendMessage(String gameObject, String callback, String message) {
		if (log.isLoggable(Level.FINEST)) {
			log.finest(String.format("UnityPlayer.UnitySendMessage(gameObject=%s, callback=%s, message=%s)",
					ObjectUtils.repr(gameObject), ObjectUtils.repr(callback), ObjectUtils.repr(message)));
		}
		Dependencies.unity().sendMessage(gameObject, callback, message);
	}
	
	/**
	 * launch, both network setup methods and both event callbacks call this, so using them before
	 * init, or after destroy, throws.
	 */
	private static void assertInitialized() throws IllegalStateException {
		if (!initialized) {
			String message = String.format("%s is not initialized", VideoAds.class.getSimpleName());
			log.severe(message);
			throw new IllegalStateException(message);
		}
	}
}
