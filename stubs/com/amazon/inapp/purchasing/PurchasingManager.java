/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt here). Each request is
 * answered later on the main looper, as the SDK does. Item data comes from the catalogue, which is
 * empty until a test or the run sets it (unknown SKUs come back unavailable); purchases answer FAILED
 * unless a test set paying; purchase updates list the owned entitlements and subscriptions a page at
 * a time.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
	/** The store's items by SKU. */
	public static final Map<String, Item> catalogue = new HashMap<String, Item>();
	/** Receipts of what the user owns, oldest first. */
	public static final List<Receipt> owned = new ArrayList<Receipt>();
	/** Whether purchases are paid. */
	public static boolean paying;
	/** The signed-in user; without one the user-id request fails. */
	public static String userId;
	/** The SDK says sandbox when the app was not installed from Amazon's store, as here. */
	public static boolean sandboxMode = true;

	private static final int PAGE_SIZE = 2;
	private static BasePurchasingObserver observer;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver newObserver) {
		observer = newObserver;
		boolean sandbox = sandboxMode;
		post(o -> o.onSdkAvailable(sandbox));
	}

	public static void initiateGetUserIdRequest() {
		GetUserIdResponse response = new GetUserIdResponse(newRequestId(), userId != null
				? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL
				: GetUserIdResponse.GetUserIdRequestStatus.FAILED, userId);
		post(o -> o.onGetUserIdResponse(response));
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		ItemDataResponse response = new ItemDataResponse(newRequestId(), unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable);
		post(o -> o.onItemDataResponse(response));
	}

	/**
	 * An unknown SKU answers FAILED here, where the SDK answers INVALID_SKU, and an entitlement
	 * that is already owned is bought again and added a second time rather than answered
	 * ALREADY_ENTITLED.
	 */
	public static void initiatePurchaseRequest(String sku) {
		Item item = catalogue.get(sku);
		Receipt receipt = null;
		if (paying && item != null) {
			receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString());
			// consumables are fulfilled once; entitlements and subscriptions stay owned
			if (item.getItemType() != Item.ItemType.CONSUMABLE) {
				owned.add(receipt);
			}
		}
		PurchaseResponse response = new PurchaseResponse(receipt != null
				? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				: PurchaseResponse.PurchaseRequestStatus.FAILED, receipt);
		post(o -> o.onPurchaseResponse(response));
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		int end = Math.min(offset.position + PAGE_SIZE, owned.size());
		List<Receipt> page = new ArrayList<Receipt>(owned.subList(Math.min(offset.position, end), end));
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(newRequestId(),
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, page, new Offset(end), end < owned.size());
		post(o -> o.onPurchaseUpdatesResponse(response));
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	/** Answers the observer registered when the request was made, later on the main looper. */
	private static void post(final Answer answer) {
		final BasePurchasingObserver o = observer;
		new Handler(Looper.getMainLooper()).post(() -> answer.to(o));
	}

	private interface Answer {
		void to(BasePurchasingObserver o);
	}
}
