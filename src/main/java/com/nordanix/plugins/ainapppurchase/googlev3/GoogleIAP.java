/*
 * Connects a Unity game to the Android in-app billing service (API version 3) and turns its
 * replies into AInAppPurchase callbacks. init stores the public key in shared preferences and
 * binds mServiceConn. Once the service connects, support for inapp and subs is reported and
 * leftover consumption tokens are flushed. Store queries, purchases, owned-item queries and
 * consumptions run on a cached thread pool, and purchase results arrive through onActivityResult,
 * which looks up the type that requestPurchase recorded for the sku. Every receipt goes through
 * handleReceipt, which checks purchase state and signature, while ItemConsumer keeps tokens in a
 * SQLite table so that a failed consumption is retried later.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPFlags;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP
	implements AInAppPurchase.IAP, StoreItemsResultHandler
{
	/**
	 * Passed to startIntentSenderForResult; onActivityResult ignores any result carrying a
	 * different request code.
	 */
	public static final int REQUEST_CODE_PURCHASE = 1001;

	private static final String LOG_TAG = "AInAppPurchase.GoogleIAPv3";
	/**
	 * Shared-preferences key under which init stores the public key; handleReceipt reads it back
	 * and treats its absence as not initialized.
	 */
	private static final String SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY = "b64epk";

	/**
	 * onServiceConnected sets mService, which every getService call depends on;
	 * onServiceDisconnected clears it and binds again with this same connection object.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			log("onServiceDisconnected()");
			// Cleared first, so calls made before the rebind completes fail with "Not connected to
			// service" instead of using the stale binder.
			setService(null);

			AInAppPurchase.onConnectionStatusChanged(
				"success",
				false,
				null);

			// Binding again with this connection lets onServiceConnected run again when the
			// service comes back; a missing activity is only logged.
			try {
				getActivity().bindService(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					this,
					Context.BIND_AUTO_CREATE);
			} catch (RequestFailedException e) {
				logE(e);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log("onServiceConnected()");
			setService(IInAppBillingService.Stub.asInterface(service));

			// isBillingSupported returns 0 when the type is supported; any other code reports
			// false and logs the code's description.
			try {
				// see if billing is supported
				int response = getService().isBillingSupported(
					3,
					getActivity().getPackageName(),
					"inapp");

				if (response != 0) {
					logE("Billing not supported: " + IABUtils.getResponseDesc(response));
					AInAppPurchase.onBillingSupported(false);
				} else {
					AInAppPurchase.onBillingSupported(true);
				}

				response = getService().isBillingSupported(
					3,
					getActivity().getPackageName(),
					"subs");

				if (response != 0) {
					logE("Subscriptions not supported: " + IABUtils.getResponseDesc(response));
					AInAppPurchase.onSubscriptionSupported(false);
				} else {
					AInAppPurchase.onSubscriptionSupported(true);
				}

				// Connection is reported only after both support callbacks. The background flush
				// that follows retries tokens a failed earlier consume left in the table.
				AInAppPurchase.onConnectionStatusChanged("success", true, null);

				// consume any remaining purchase tokens
				consumer.consumeAllAsync();

			} catch (Exception e) {
				// Any failure, such as a RemoteException or a missing activity, is reported as an
				// error while connected stays true.
				logE(e);
				AInAppPurchase.onConnectionStatusChanged(
					"error",
					true,
					e.getMessage());
			}
		}
	};

	/**
	 * Sku-to-details JSON from successful queries; entries are only added or replaced, never
	 * removed, and getInfo reads them.
	 */
	private final Hashtable<String, JSONObject> storeItems;
	/**
	 * Type each sku was last requested with; onActivityResult needs it because the purchase result
	 * carries only the product id.
	 */
	private final Hashtable<String, IAPType> requestedSkuTypes;
	private final ExecutorService threadPool;
	private final ItemConsumer consumer;

	private PropertiesHelper props;
	/**
	 * Null until onServiceConnected and again after a disconnect; always read through getService,
	 * which throws while it is null.
	 */
	private IInAppBillingService mService;

	public GoogleIAP() {
		storeItems = new Hashtable<String, JSONObject>();
		requestedSkuTypes = new Hashtable<String, IAPType>();
		threadPool = Executors.newCachedThreadPool();
		// ItemConsumer takes AInAppPurchase.getDatabase() when it is built, so the database must
		// be available when GoogleIAP is constructed.
		consumer = new ItemConsumer();
	}

	@Override
	public void init(Context context, String base64PublicKey, String propertiesFilePath) {
		// store the key for later use
		{
			// commit writes synchronously, so the key is stored before any receipt can be checked
			// against it.
			SharedPreferences.Editor editor = AInAppPurchase.getSharedPreferences().edit();
			editor.putString(SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY, base64PublicKey);
			editor.commit();
		}

		// bind to the service
		try {
			Activity activity = getActivity();
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			// When bindService returns false, no connection callback will follow, so the error is
			// reported here.
			if (!activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
				AInAppPurchase.onConnectionStatusChanged(
					"error",
					true,
					String.format("Unable to start service with action %s", "com.android.vending.billing.InAppBillingService.BIND"));
			}
		} catch (RequestFailedException e) {
			// Without an activity nothing is bound and no status callback is sent; only the log
			// shows it.
			logE(e);
		}

		// load the props from a file
		props = new PropertiesHelper(context, new File(propertiesFilePath));
	}

	@Override
	public void destroy() {
		if (mServiceConn != null) {
			try {
				getActivity().unbindService(mServiceConn);
			} catch (RequestFailedException e) {
				logE(e);
			}
		}

		// shutdown lets queued tasks finish; awaitTermination waits at most 10 seconds, and
		// destroy then returns even if tasks are still running.
		threadPool.shutdown();
		try {
			threadPool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logE(e);
		}
	}

	@Override
	public void queryStoreItems(String[] skus) {
		// Service and package name are taken on the calling thread, so a missing connection or
		// activity is reported at once; the task itself reports back through
		// handleStoreItemsResult.
		try {
			IInAppBillingService service = getService();
			String packageName = getActivity().getPackageName();
			threadPool.execute(new QueryStoreItemsTask(Arrays.asList(skus), service, packageName, this));
		} catch (RequestFailedException e) {
			logE(e);
			AInAppPurchase.onQueryStoreItemsResponseFailed(e.getMessage());
		}
	}

	@Override
	public String getPrice(String sku) { return getInfo(sku, "price"); }

	@Override
	public String getTitle(String sku) { return getInfo(sku, "title"); }

	@Override
	public String getDescription(String sku) { return getInfo(sku, "description"); }

	/**
	 * inapp types pass through adjustType, so the properties file can change them. subs maps
	 * straight to SUBSCRIPTION, and anything else, including the empty string for an unknown sku,
	 * gives UNKNOWN.
	 */
	@Override
	public IAPType getType(String sku) {
		String value = getInfo(sku, "type");
		if (value.equals("inapp")) {
			return adjustType(sku, IAPType.INAPPPURCHASE);
		}
		if (value.equals("subs")) {
			return IAPType.SUBSCRIPTION;
		}
		return IAPType.UNKNOWN;
	}

	/**
	 * Returns "" rather than null when the sku was never returned by a query or its JSON lacks the
	 * key; the cause is only logged.
	 */
	public String getInfo(String sku, String key) {
		String value = "";
		JSONObject item = storeItems.get(sku);

		if (item == null) {
			logE("Item details not available for " + sku);
		} else {
			try {
				value = item.getString(key);
			} catch (JSONException e) {
				logE(e);
			}
		}

		return value;
	}

	@Override
	public void requestPurchase(final String sku, final IAPType type, final String developerPayload) {
		final IInAppBillingService service;
		// Connection is checked synchronously, so a missing service reaches onPurchaseFailed
		// before any work is queued.
		try {
			service = getService();
		} catch (RequestFailedException e) {
			logE(e);
			AInAppPurchase.onPurchaseFailed(e.getMessage(), sku, type, IAPFlags.NONE);
			return;
		}

		// Recorded before the async work so onActivityResult can find the type; a later request
		// for the same sku overwrites it.
		requestedSkuTypes.put(sku, type);

		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Outstanding tokens are consumed first; if that throws, no buy intent is
				// requested and the purchase fails with the consumption error.
				try {
					// consume all outstanding items before starting a new purchase
					consumer.consumeAll();

					// Only SUBSCRIPTION buys as subs; every other type buys as inapp.
					String skuType = (type == IAPType.SUBSCRIPTION)
						? "subs"
						: "inapp";

					Bundle buyIntentBundle = service.getBuyIntent(3, getActivity().getPackageName(), sku, skuType, developerPayload);
					long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);

					if (response != 0) {
						AInAppPurchase.onPurchaseFailed("getBuyIntent() Failed: " + IABUtils.getResponseDesc(response), sku, type, IAPFlags.NONE);
					} else {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						// The billing UI's result reaches onActivityResult only if the activity
						// forwards it with REQUEST_CODE_PURCHASE.
						getActivity().startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							REQUEST_CODE_PURCHASE,
							new Intent(),
							0, 0, 0);
					}
				} catch (Exception e) {
					logE(e);
					AInAppPurchase.onPurchaseFailed(e.getMessage(), sku, type, IAPFlags.NONE);
				}
			}
		});
	}

	/**
	 * Only INAPPPURCHASE_UNMANAGED tokens are consumed; other types stay owned, and for them
	 * confirm only logs.
	 */
	@Override
	public void confirm(String token, String sku, IAPType type) {
		log(String.format("confirm(sku=%s, token=%s, type=%s)", sku, token, type));

		// unmanaged items are consumed once confirmed
		if (type == IAPType.INAPPPURCHASE_UNMANAGED) {
			consumer.consumeAsync(token);
		}
	}

	@Override
	public void queryOwnedItems() {
		// When not connected it returns without any callback, only a log entry.
		try {
			// fail early when not connected to the service
			getService();
		} catch (RequestFailedException e) {
			logE(e);
			return;
		}

		threadPool.execute(new Runnable()
		{
			@Override
			public void run() {
				String continuationToken = null;
				try {
					// Call getPurchases() multiple times if there are more owned item that can fit in one request.
					consumer.consumeAll();
					// Each page's continuation token is passed to the next getPurchases call until
					// it comes back empty or null; for example, two pages give two calls and two
					// handleResponse passes.
					do
					{
						Bundle ownedItems = getService().getPurchases(3,
								getActivity().getPackageName(), "inapp", continuationToken);
						continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						handleResponse(ownedItems, IAPType.INAPPPURCHASE);
					} while(!TextUtils.isEmpty(continuationToken));

					// Reset so the subs listing starts at its first page instead of reusing the
					// last inapp token.
					continuationToken = null;
					do
					{
						Bundle ownedSubs = getService().getPurchases(3,
								getActivity().getPackageName(), "subs", continuationToken);
						continuationToken = ownedSubs.getString("INAPP_CONTINUATION_TOKEN");
						handleResponse(ownedSubs, IAPType.SUBSCRIPTION);
					} while(!TextUtils.isEmpty(continuationToken));
				} catch (Exception e) {
					// A failure on any page stops the remaining pages, including the whole subs
					// pass, and is only logged; receipts already handled stay reported.
					logE(e);
				}
			}

			private void handleResponse(Bundle ownedItems, IAPType type) throws RequestFailedException
			{
				long response = IABUtils.getResponseCodeFromBundle(ownedItems);

				// A nonzero response or any missing list aborts the whole query through the outer
				// catch.
				if (response != 0 ||
					!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
					!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
					!ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					throw new RequestFailedException("Error querying owned items. Response: " + IABUtils.getResponseDesc(response));
				}

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				log(String.format("Owned items (type=%s, count=%s)", type, purchaseDataList.size()));
				// Data and signature lists are matched by index, and each pair is handled as a
				// receipt tagged QUERIED.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					handleReceipt(purchaseData, signature, type, IAPFlags.QUERIED);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult( " + requestCode + ", " + resultCode + ", " + data + ")");

		if (requestCode != REQUEST_CODE_PURCHASE) {
			return;
		}

		if (data == null) {
			AInAppPurchase.onPurchaseFailed("No intent", null, IAPType.UNKNOWN, IAPFlags.NONE);
			return;
		}

		int responseCode = IABUtils.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Success needs RESULT_OK, response 0, and both data and signature. RESULT_OK with
		// anything else is a purchase error, RESULT_CANCELED is a cancellation, and any other
		// result code is a failure, each reported with a null sku.
		if (resultCode == Activity.RESULT_OK &&
			responseCode == 0 &&
			purchaseData != null && dataSignature != null)
		{
			String sku = IABUtils.getValueFromJSON("productId", purchaseData);
			// The type comes from requestedSkuTypes keyed by productId; a sku never requested
			// here, or requested as UNKNOWN, fails as "Unknown type".
			IAPType type = requestedSkuTypes.get(sku);
			if (type == null || type == IAPType.UNKNOWN) {
				AInAppPurchase.onPurchaseFailed("Unknown type", sku, type, IAPFlags.NONE);
			} else {
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						handleReceipt(purchaseData, dataSignature, type, IAPFlags.NONE);
					}
				});
			}
		} else if (resultCode == Activity.RESULT_OK) {
			AInAppPurchase.onPurchaseFailed("Purchase error - Response: " + IABUtils.getResponseDesc(responseCode), null, IAPType.UNKNOWN, IAPFlags.NONE);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			String message = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
			log(message);
			AInAppPurchase.onPurchaseCancelled(message, null, IAPType.UNKNOWN, IAPFlags.NONE);
		} else {
			String message = "Purchase failed - Result: " + resultCode + " Response: " + IABUtils.getResponseDesc(responseCode);
			logE(message);
			AInAppPurchase.onPurchaseFailed(message, null, IAPType.UNKNOWN, IAPFlags.NONE);
		}
	}

	/**
	 * Runs on the query task's thread. Every returned key is reported to Unity, but keys whose
	 * details are null are not stored.
	 */
	@Override
	public void handleStoreItemsResult(StoreItemsResult result) {
		if (result.getException() == null) {
			Hashtable<String, JSONObject> items = result.getItems();

			// Transfer valid items and return a list of skus to Unity
			List<String> skus = new ArrayList<String>();
			for (Map.Entry<String, JSONObject> i : items.entrySet()) {
				skus.add(i.getKey());
				if (i.getValue() != null) {
					storeItems.put(i.getKey(), i.getValue());
				}
			}
			AInAppPurchase.onQueryStoreItemsResponseSuccessful(skus);
		} else {
			String message = result.getException().getMessage();
			logE(message);
			AInAppPurchase.onQueryStoreItemsResponseFailed(message);
		}
	}

	/**
	 * Reached from both purchase results and owned-item queries. The type is first adjusted by the
	 * purchased sku, so both the requested type and the queried INAPPPURCHASE can be changed by
	 * the properties file.
	 */
	private void handleReceipt(String purchaseData, String dataSignature, IAPType type, int additionalFlags) {
		log(String.format("handleReceipt (data=%s, signature=%s, type=%s, flags=%s)", purchaseData, dataSignature, type, additionalFlags));

		// adjust the type based on the purchased sku
		String sku = null;
		try {
			JSONObject receiptJson = new JSONObject(purchaseData);
			sku = receiptJson.getString("productId");
			type = adjustType(sku, type);
		} catch (JSONException e) {
			logE(e);
			AInAppPurchase.onPurchaseFailed("Failed to parse purchase data.", sku, type, additionalFlags);
			return;
		}

		final JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(purchaseData);
			String token = IABUtils.getString(jsonObj, "purchaseToken", null);

			// this is optional data the dev can set and retrieve.
			// if the game supplied it during purchase, we send it back here.
			String unityPayloadStr = IABUtils.getString(jsonObj, "developerPayload", null);

			// only purchases in state 0 are handled
			int purchaseState = IABUtils.getInt(jsonObj, "purchaseState", -1);
			// Any state other than 0 fails, including a missing purchaseState, which reads as -1.
			if (purchaseState != 0) {
				String errMsg = String.format("Unsupported purchase state %s", purchaseState);
				AInAppPurchase.onPurchaseFailed(errMsg, sku, type, additionalFlags);
				return;
			}

			// Verification uses this key against the raw purchaseData string, not the parsed JSON.
			String key = AInAppPurchase.getSharedPreferences().getString(SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY, null);
			if (key == null) {
				AInAppPurchase.onPurchaseFailed("Google IAP has not been initialized.", sku, type, additionalFlags);
			} else if (Security.verifyPurchase(key, purchaseData, dataSignature)) {
				// Verified receipts are reported as pending; consumption of unmanaged items waits
				// until confirm is called.
				AInAppPurchase.onReceiptPending(token, sku, unityPayloadStr, purchaseData, dataSignature, type, additionalFlags);
			} else {
				AInAppPurchase.onReceiptRejected(token, sku, unityPayloadStr, purchaseData, dataSignature, type, additionalFlags);
			}
		} catch (JSONException e) {
			logE(e);
			AInAppPurchase.onPurchaseFailed("Failed to parse purchase data.", sku, type, additionalFlags);
			return;
		}
	}

	/**
	 * Wraps one sku and type in single-element lists for MiscUtils.adjustTypes and returns the
	 * first result; props must already have been loaded by init.
	 */
	private IAPType adjustType(String sku, IAPType type) {
		List<String> skus = new ArrayList<String>();
		skus.add(sku);
		List<IAPType> types = new ArrayList<IAPType>();
		types.add(type);
		List<IAPType> adjustedTypes = MiscUtils.adjustTypes(props, skus, types);
		return adjustedTypes.get(0);
	}

	/**
	 * Each token is written to the unconsumed table before consumption and deleted only after it
	 * succeeds, so failed tokens remain for consumeAll or consumeAllAsync. At most one background
	 * flush is tracked in consumeTask, guarded by taskLock.
	 */
	private class ItemConsumer {
		private static final String UnconsumedTable = "unconsumed";

		private final Object taskLock = new Object();
		private final SQLiteDatabase db;
		private final Runnable consumeRunnable;
		private final String[] tokenColumn;

		private Future<?> consumeTask;

		public ItemConsumer()
		{
			this.db = AInAppPurchase.getDatabase();

			this.consumeRunnable = new Runnable() {
			public void run() {
					try {
						ItemConsumer.this.consumePendingItems();
					} catch (RequestFailedException e) {
						logE(e);
					}
				}
			};

			this.tokenColumn = new String[] { "token" };
		}

		@Override
		protected void finalize() {
			// Closes the database taken from AInAppPurchase when this consumer is garbage
			// collected.
			db.close();
		}

		public void consume(final String token) throws RequestFailedException
		{
			ContentValues values = new ContentValues();
			values.put("token", token);
			// CONFLICT_IGNORE skips the insert instead of failing when the table rejects a row for
			// a token already present.
			db.insertWithOnConflict(UnconsumedTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// If consumeImpl throws, deleteToken is skipped and the row stays for a later retry.
			consumeImpl(token);
			deleteToken(token);
		}

		public void consumeAsync(final String token) {
			threadPool.execute(new Runnable() {
				public void run() {
					try {
						ItemConsumer.this.consume(token);
					} catch (RequestFailedException e) {
						logE(e);
					}
				}
			});
		}

		/**
		 * Waits for the tracked background flush so the two do not overlap, then consumes every
		 * remaining token on the calling thread; the first failing token stops the loop and is
		 * rethrown.
		 */
		public void consumeAll() throws RequestFailedException
		{
			try {
				waitForPendingTask();
			} catch (ExecutionException e) {
				throw new RequestFailedException(e);
			} catch (InterruptedException e) {
				throw new RequestFailedException(e);
			}

			consumePendingItems();
		}

		/**
		 * Blocks until the previously tracked flush ends, then submits a new one only if a token
		 * row exists; errors from the previous flush are only logged.
		 */
		public void consumeAllAsync()
		{
			try {
				waitForPendingTask();
			} catch (Exception e) {
				logE(e);
			}

			// only create a task if we have work to do
			if (hasUnconsumedTokens()) {
				synchronized (taskLock) {
					consumeTask = threadPool.submit(consumeRunnable);
				}
			}
		}

		private void consumeImpl(String token) throws RequestFailedException
		{
			log(String.format("consume %s", token));
			int response;
			try {
				IInAppBillingService service = getService();
				// getService throws when disconnected; a RemoteException is rewrapped with the
				// token in its message.
				response = service.consumePurchase(3, getActivity().getPackageName(), token);
			} catch (RemoteException e) {
				String errMsg = String.format("Unable to consume %s. Remote exception %s", token, e.getMessage());
				throw new RequestFailedException(errMsg);
			}
			// Codes 0, 8 and 5 are logged and count as done, so the caller deletes the token. Code
			// 6 is ignored only for the one listed token; otherwise it falls through to default,
			// which throws and leaves the row in place.
			switch (response) {
			case 0:
				log(String.format("Consumed %s", token));
				break;
			case 8:
				log(String.format("Don't own %s", token));
				break;
			case 5:
				log(String.format("Developer error %s", token));
				break;
			case 6:
				// an error on the test refunded purchase token is ignored; other errors fail
				if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
					log(String.format("Error %s, ignore token %s", response, token));
					break;
				}
			default:
				String errMsg = String.format("Unable to consume %s. Response: %s", token, IABUtils.getResponseDesc(response));
				throw new RequestFailedException(errMsg);
			}
		}

		private void waitForPendingTask() throws ExecutionException, InterruptedException
		{
			// Holding taskLock while waiting makes other callers wait too. consumeTask is cleared
			// only when get returns normally, so a task that threw rethrows on every later wait.
			synchronized (taskLock) {
				if (consumeTask != null) {
					consumeTask.get();
					consumeTask = null;
				}
			}
		}

		private void consumePendingItems() throws RequestFailedException
		{
			Cursor cursor = db.query(UnconsumedTable, tokenColumn, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					String token = cursor.getString(0);
					// A failing token throws out of the loop before its delete, so it and every
					// row after it stay for the next pass.
					consumeImpl(token);
					deleteToken(token);
				}
			} finally {
				cursor.close();
			}
		}

		private boolean hasUnconsumedTokens()
		{
			// The limit of "1" is enough because only whether any row exists matters.
			Cursor cursor = db.query(UnconsumedTable, tokenColumn, null, null, null, null, null, "1");
			try {
				// when the table is empty, no rows exist and moveToFirst = false
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		}

		private void deleteToken(String token)
		{
			log(String.format("Delete token %s", token));
			db.delete(UnconsumedTable, "token=?", new String[] { token });
		}
	}

	private Activity getActivity() throws RequestFailedException
	{
		// Reads Unity's current activity on each call, so it follows activity changes and throws
		// while none is set.
		Activity activity = UnityPlayer.currentActivity;

		if (activity == null) {
			throw new RequestFailedException("No activity found");
		}

		return activity;
	}

	private IInAppBillingService getService() throws RequestFailedException
	{
		// Read into a local once, so a concurrent setService(null) cannot change the value between
		// the null check and the return.
		IInAppBillingService service = mService;

		if (service == null) {
			throw new RequestFailedException("Not connected to service");
		}

		return service;
	}

	private void setService(IInAppBillingService service) {
		mService = service;
	}

	/**
	 * All logging is silent unless AInAppPurchase.DEBUG is set; the Exception overload prints the
	 * stack trace instead of using the tag.
	 */
	private static void log(String msg) {
		if (AInAppPurchase.DEBUG) Log.d(LOG_TAG, msg);
	}

	private static void logE(String msg) {
		if (AInAppPurchase.DEBUG) Log.e(LOG_TAG, msg);
	}

	private static void logE(Exception e) {
		if (AInAppPurchase.DEBUG) e.printStackTrace();
	}
}
