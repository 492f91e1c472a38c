/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt here): see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the SDK's answers; each method does nothing unless overridden. */
public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
