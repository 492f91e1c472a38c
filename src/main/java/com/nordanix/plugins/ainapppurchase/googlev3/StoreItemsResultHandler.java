/*
 * Callback interface receiving one StoreItemsResult that holds either items or an exception.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

public interface StoreItemsResultHandler {
	void handleStoreItemsResult(StoreItemsResult result);
}
