/*
 * Starts UnpackerService with a version, build tag, file path and cache path, and relays the
 * service's local broadcasts to registered Listener objects. run registers a receiver with
 * LocalBroadcastManager, then starts the service. The receiver is unregistered when a finished or
 * failed status arrives, or straight away if the service could not be started. The cache and file
 * paths must be set before run, while the version and build tag may stay null. While listeners are
 * being notified, listenersLocked is set, and any add, remove or reset during that time swaps in a
 * new list instead of changing the one being iterated.
 */
package com.nordanix.plugins.assetbundles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UnpackAssetBundlesTask implements Runnable {

	
	/**
	 * Called with this task as sender; onError also comes directly from run when the service
	 * cannot be started.
	 */
	public interface Listener {
		
		void onStarted(Object sender, boolean unpack);
		void onUpdateProgress(Object sender, URI uri, long currentSize, long totalSize);
		void onError(Object sender, int error, String message);
		void onFinished(Object sender);
	}
	
	private final Logger log;
	private final Context context;
	private final BroadcastReceiver broadcastReceiver;
	
	private String version;
	private String buildTag;
	private File cachePath;
	private File filePath;
	
	private List<Listener> listeners;
	/**
	 * True only while a loop over listeners is running; it tells the mutators to replace the list
	 * instead of modifying it.
	 */
	private boolean listenersLocked;
	
	public UnpackAssetBundlesTask(Context context) {
		if (context == null) {
			throw new ArgumentNullException("context");
		}
		this.context = context;
		log = Logger.getLogger(getClass().getName());
		listeners = new ArrayList<Listener>();
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				listenersLocked = true;
				try {
					if (UnpackerService.ACTION_STATUS_CHANGED.equals(action)) {
						// An intent with no status yields -1, which matches no case and is
						// ignored.
						switch (intent.getIntExtra(UnpackerService.ARG_STATUS, -1)) {
						case UnpackerService.STATUS_STARTED:
							{
								final boolean needsUnpacking = intent.getBooleanExtra(
										UnpackerService.ARG_NEEDS_UNPACKING, true);
								for (Listener listener : listeners) {
									listener.onStarted(UnpackAssetBundlesTask.this, needsUnpacking);
								}
							}
							break;
						case UnpackerService.STATUS_FINISHED:
							// The receiver is unregistered before listeners run, so no later
							// broadcasts reach this task.
							onFinished();
							for (Listener listener : listeners) {
								listener.onFinished(UnpackAssetBundlesTask.this);
							}
							break;
						case UnpackerService.STATUS_FAILED:
							{
								onFinished();
								final int error = intent.getIntExtra(
										UnpackerService.ARG_ERROR, -1);
								final String message = intent.getStringExtra(
										UnpackerService.ARG_MESSAGE);
								for (Listener listener : listeners) {
									listener.onError(UnpackAssetBundlesTask.this, error, message);
								}
							}
							break;
						}
					}
					else if (UnpackerService.ACTION_UPDATE_PROGRESS.equals(action)) {
						final String uriString = intent.getStringExtra(UnpackerService.ARG_CURRENT_FILE);
						final URI uri;
						try {
							uri = new URI(uriString);
						} catch (URISyntaxException e) {
							log.throwing(getClass().getName(), "onReceive", e);
							// A bad URI drops only this progress update; the finally block still
							// clears the lock.
							return;
						}
						// Missing sizes arrive as 0.
						final long currentSize = intent.getLongExtra(UnpackerService.ARG_CURRENT_SIZE, 0L);
						final long totalSize = intent.getLongExtra(UnpackerService.ARG_TOTAL_SIZE, 0L);
						for (Listener listener : listeners) {
							listener.onUpdateProgress(UnpackAssetBundlesTask.this, uri, currentSize, totalSize);
						}
					}
				} finally {
					listenersLocked = false;
				}
			}
		};
	}
	
	public void setVersion(String version, String buildTag) {
		this.version = version;
		this.buildTag = buildTag;
	}
	
	public void setCachePath(File path) {
		if (path == null) {
			throw new ArgumentNullException("path");
		}
		this.cachePath = path;
	}
	
	public void setFilePath(File path) {
		if (path == null) {
			throw new ArgumentNullException("path");
		}
		this.filePath = path;
	}
	
	@Override
	public void run() {
		validateState();
		boolean serviceStarted = false;
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		final IntentFilter filter = new IntentFilter();
		filter.addAction(UnpackerService.ACTION_STATUS_CHANGED);
		filter.addAction(UnpackerService.ACTION_UPDATE_PROGRESS);
		// Registered before the service starts, so its first broadcasts are not missed.
		lbm.registerReceiver(broadcastReceiver, filter);
		try {
			final Intent intent = new Intent(context, UnpackerService.class);
			intent.putExtra(UnpackerService.ARG_VERSION, version);
			intent.putExtra(UnpackerService.ARG_BUILD_TAG, buildTag);
			intent.putExtra(UnpackerService.ARG_FILE_PATH, filePath.toString());
			intent.putExtra(UnpackerService.ARG_CACHE_PATH, cachePath.toString());
			// startService returns null when the service cannot be found; listeners then get an
			// error, and the finally block unregisters the receiver.
			if (context.startService(intent) != null) {
				serviceStarted = true;
			} else {
				listenersLocked = true;
				try {
					for (Listener listener : listeners) {
						listener.onError(
								this,
								UnpackerService.ERROR_CODE_CANT_START_SERVICE,
								"Failed to start UnpackerService");
					}
				} finally {
					listenersLocked = false;
				}
			}
		} finally {
			// Also runs when building the intent or starting the service throws, so the receiver
			// never stays registered without a started service.
			if (!serviceStarted) {
				onFinished();
			}
		}
	}
	
	public void addListener(Listener listener) {
		if (listener == null) {
			throw new ArgumentNullException("listener");
		}
		if (!listeners.contains(listener)) {
			// Runs before the add, so an ongoing notification loop keeps its own list; a listener
			// added during a callback is first notified on the next event.
			onUpdateListeners();
			listeners.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		if (listener == null) {
			throw new ArgumentNullException("listener");
		}
		onUpdateListeners();
		listeners.remove(listener);
	}
	
	/**
	 * During a notification loop, a fresh empty list replaces the one being iterated, so that loop
	 * still finishes over the old listeners.
	 */
	public void resetListeners() {
		if (listenersLocked) {
			listeners = new ArrayList<Listener>();
			listenersLocked = false;
		} else {
			listeners.clear();
		}
	}
	
	private void validateState() {
		if (cachePath == null) {
			throw new IllegalStateException("cachePath must be set");
		}
		if (filePath == null) {
			throw new IllegalStateException("filePath must be set");
		}
	}
	
	// Copies the listener list if it is currently being iterated.
	private void onUpdateListeners() {
		if (listenersLocked) {
			listeners = new ArrayList<Listener>(listeners);
			listenersLocked = false;
		}
	}
	
	private void onFinished() {
		log.finest("onFinished()");
		LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
	}
}
