/*
 * Adapts the Amazon in-app purchasing SDK to the AInAppPurchase.IAP interface. Requests go out
 * through static PurchasingManager calls, and their answers arrive later on the inner observer,
 * which forwards them to static AInAppPurchase callbacks. init must run first, because registering
 * the observer is what routes every response here; it reports billing and subscriptions as
 * unsupported until the SDK and user id responses switch them on. Item details from item data
 * responses are cached in store_items for the getters, and the sandbox flag is shared by the
 * purchase and receipt paths.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPFlags;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonIAP implements AInAppPurchase.IAP {

	/**
	 * Static, so every instance shares it; it is set in onSdkAvailable and read whenever purchase
	 * or receipt flags are built.
	 */
	private static boolean sandbox = false;
	private AmazonPurchaseObserver mAmazonPurchaseObserver;
	/**
	 * Filled by onItemDataResponse and keyed by each item's own SKU; the getters below read only
	 * from here, so they have nothing until a query has completed.
	 */
	private Hashtable<String, Item> store_items = new Hashtable<String, Item>();

	/**
	 * Both capabilities start as false; onSdkAvailable and a successful user id response later
	 * report them as true.
	 */
	public void init(Context context, String appKey, String appSecret) {
		AInAppPurchase.onBillingSupported(false);
		AInAppPurchase.onSubscriptionSupported(false);
		mAmazonPurchaseObserver = new AmazonPurchaseObserver(context);
		PurchasingManager.registerObserver(mAmazonPurchaseObserver);
	}

	public void destroy() {
		mAmazonPurchaseObserver = null;
	}

	@Override
	public void queryStoreItems(String[] skusInput) {
		if (store_items == null) {
			store_items = new Hashtable<String, Item>();
		}
		// The set drops duplicate SKUs, so {"a","a","b"} requests {"a","b"}; results arrive in
		// onItemDataResponse, not as a return value.
		final Set<String> skus = new HashSet<String>(Arrays.asList(skusInput));
		PurchasingManager.initiateItemDataRequest(skus);
	}

	@Override
	public String getPrice(String SKU) {
		// Stays empty when the SKU is not cached or the lookup throws; the error is logged only in
		// debug builds.
		String price = "";
		try {
			if (store_items != null && store_items.containsKey(SKU)) {
				price = store_items.get(SKU).getPrice();
			} else {
				logE("Item details not available for " + SKU);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return price;
	}

	@Override
	public String getTitle(String SKU) {
		String title = "";
		try {
			if (store_items != null && store_items.containsKey(SKU)) {
				title = store_items.get(SKU).getTitle();
			} else {
				logE("Item details not available for " + SKU);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return title;
	}

	@Override
	public String getDescription(String SKU) {
		String description = "";
		try {
			if (store_items != null && store_items.containsKey(SKU)) {
				description = store_items.get(SKU).getDescription();
			} else {
				logE("Item details not available for " + SKU);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return description;
	}

	@Override
	public IAPType getType(String SKU) {
		// UNKNOWN is returned both for SKUs not yet cached and for item types getIapType cannot
		// map.
		IAPType type = IAPType.UNKNOWN;

		if (store_items != null && store_items.containsKey(SKU)) {
			Item.ItemType t = store_items.get(SKU).getItemType();
			type = getIapType(t);
			if (type == IAPType.UNKNOWN) {
				logE(String.format("Unknown type %s", t));
			}
		} else {
			logE("Item details not available for " + SKU);
		}
		return type;
	}

	public void requestPurchase(String SKU, IAPType type, String developerPayload) {
		// Only the SKU is sent; type and developerPayload play no part, and the outcome arrives in
		// onPurchaseResponse.
		PurchasingManager.initiatePurchaseRequest(SKU);
	}

	public void confirm(String token, String SKU, IAPType type) {
		// Only logs; no request is sent to Amazon.
		log(String.format("Confirm(sku=%s, token=%s, type=%s)", token, SKU, type));
	}

	@Override
	public void queryOwnedItems() {
		// Starts from the first receipt; onPurchaseUpdatesResponse requests each further page
		// itself.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * CONSUMABLE maps to unmanaged, ENTITLED to managed and SUBSCRIPTION to subscription; any
	 * other value gives UNKNOWN and is logged.
	 */
	private static IAPType getIapType(Item.ItemType t) {
		IAPType type;

		switch (t) {
		case CONSUMABLE:
			type = IAPType.INAPPPURCHASE_UNMANAGED;
			break;
		case ENTITLED:
			type = IAPType.INAPPPURCHASE_MANAGED;
			break;
		case SUBSCRIPTION:
			type = IAPType.SUBSCRIPTION;
			break;
		default:
			type = IAPType.UNKNOWN;
			logE(String.format("Unknown item type %s", t));
			break;
		}

		return type;
	}

	private static void log(String message) {
		if (AInAppPurchase.DEBUG)
			Log.d("AInAppPurchase.AmazonIAP", message);
	}

	private static void logE(String message) {
		if (AInAppPurchase.DEBUG)
			Log.e("AInAppPurchase.AmazonIAP", message);
	}

	/**
	 * Receives the purchasing callbacks from Amazon and forwards their
	 * results to AInAppPurchase.
	 */
	private class AmazonPurchaseObserver extends BasePurchasingObserver {

		public AmazonPurchaseObserver(Context context) {
			super(context);
		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			// Second step of the connection: this records the sandbox mode, reports billing as
			// supported, and asks for the user id, whose response reports the connection status.
			log("onSdkAvailable recieved: Response -" + isSandboxMode);
			sandbox = isSandboxMode;
			AInAppPurchase.onBillingSupported(true);
			PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
			log("onGetUserIdResponse recieved: Response -" + getUserIdResponse);
			log("RequestId:" + getUserIdResponse.getRequestId());
			log("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

			// The status stays "error" unless the request succeeded. On success,
			// onGetUserIdResponse is called even with a null id, but subscriptions are switched on
			// only for a non-null one. On failure the error reads, for example, "Status FAILED".
			String status = "error";
			String error = null;
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = getUserIdResponse.getUserId();
				if (userId != null)
					AInAppPurchase.onSubscriptionSupported(true);
				AInAppPurchase.onGetUserIdResponse(userId);
				status = "success";
			} else
				error = String.format("Status %s", getUserIdResponse.getUserIdRequestStatus());

			AInAppPurchase.onConnectionStatusChanged(status, true, error);
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			log("onItemDataResponse recieved");
			log("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
			log("ItemDataRequestId" + itemDataResponse.getRequestId());

			// SUCCESSFUL_WITH_UNAVAILABLE_SKUS has no break, so after logging it runs the
			// SUCCESSFUL branch too. Statuses other than the three named ones produce no callback.
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				for (final String s : itemDataResponse.getUnavailableSkus()) {
					log("Unavailable SKU:" + s);
				}
			case SUCCESSFUL:
				final Map<String, Item> items = itemDataResponse.getItemData(); // Get
																				// the
																				// item
																				// data
																				// map
				List<String> ids = new ArrayList<String>();
				for (final String key : items.keySet()) { // Get all of the
															// item keys
					final Item item = items.get(key);
					// The cache key is the SKU the item reports, not the map key.
					store_items.put(item.getSku(), item);
				}
				// Unavailable SKUs are reported alongside the returned ones, so a query for a and
				// b where b is unavailable reports [a, b] but caches only a.
				ids.addAll(items.keySet());
				if (itemDataResponse.getUnavailableSkus() != null)
					ids.addAll(itemDataResponse.getUnavailableSkus());
				AInAppPurchase.onQueryStoreItemsResponseSuccessful(ids);
				break;
			case FAILED:
				AInAppPurchase.onQueryStoreItemsResponseFailed("Failed");
				break;
			default:
				break;
			}
		}

		private String genJSON(Receipt purchaseReceipt) {
			// A null receipt becomes "{}"; otherwise Gson serialises the receipt's fields.
			if (purchaseReceipt == null)
				return "{}";
			else {
				return new Gson().toJson(purchaseReceipt);
			}
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			log("onPurchaseResponse recieved");
			log("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

			// Any status other than SUCCESSFUL gives one failure with an empty SKU and UNKNOWN
			// type, because there is no receipt to read them from.
			if (purchaseResponse.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				int flags = IAPFlags.NONE;
				if (sandbox)
					flags |= IAPFlags.SANDBOXED;
				AInAppPurchase.onPurchaseFailed("Request failed", "", IAPType.UNKNOWN, flags);
			} else {
				handleReceipt(purchaseResponse.getReceipt(), false);
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			log("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
			log("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			log("RequestID:" + purchaseUpdatesResponse.getRequestId());

			// A failed query is only logged; no callback reaches AInAppPurchase.
			if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				logE("Request failed");
			} else {
				// embedded is true here, so each receipt carries QUERIED and can be told apart
				// from one returned by a purchase request.
				for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
					handleReceipt(r, true);
				}
				final Offset offset = purchaseUpdatesResponse.getOffset();

				// While isMore is true, the offset from this page starts the next request, and its
				// response comes back into this method, so paging continues until the last page.
				if (purchaseUpdatesResponse.isMore()) {
					log("Initiating Another Purchase Updates with offset: " + offset.toString());
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}
			}
		}

		/**
		 * Flags are OR-ed together, so a queried receipt in sandbox mode gets QUERIED | SANDBOXED.
		 * A null receipt is reported as a failure with a null SKU.
		 */
		private void handleReceipt(final Receipt purchaseReceipt, boolean embedded) {
			int flags = IAPFlags.NONE;
			if (embedded)
				flags |= IAPFlags.QUERIED;
			if (sandbox)
				flags |= IAPFlags.SANDBOXED;

			if (purchaseReceipt == null)
				AInAppPurchase.onPurchaseFailed("No receipt", null, IAPType.UNKNOWN, flags);
			else {
				IAPType type = getIapType(purchaseReceipt.getItemType());
				// The purchase token serves as the id, and the two empty strings fill arguments
				// this adapter has no value for.
				AInAppPurchase.onReceiptPending(purchaseReceipt.getPurchaseToken(), // id
						purchaseReceipt.getSku(), // SKU
						"",
						genJSON(purchaseReceipt), // JSON_receipt
						"",
						type, // type
						flags // flags
						);
			}
		}
	}
}
