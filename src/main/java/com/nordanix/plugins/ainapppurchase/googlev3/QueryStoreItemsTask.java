/*
 * Fetches store details for a list of skus in batches, asking the billing service for both inapp
 * and subs details for each batch. Each detail JSON is stored under its productId, so a sku found
 * under either type ends up in items. The whole map goes to the handler once at the end. The first
 * failed call, bad response or parse error ends the task with a single failure result, and
 * anything already collected is dropped.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryStoreItemsTask
	implements Runnable
{
	/**
	 * Each getSkuDetails call takes at most this many skus; for example, 45 skus make batches of
	 * 20, 20 and 5.
	 */
	private static final int MAX_SKUS_PER_REQUEST = 20;
	
	private final List<String> skus;
	private final IInAppBillingService service;
	private final String packageName;
	private final Hashtable<String, JSONObject> items;
	private final StoreItemsResultHandler handler;
	
	public QueryStoreItemsTask(
		List<String> skus,
		IInAppBillingService service,
		String packageName,
		StoreItemsResultHandler handler)
	{
		// Null arguments are rejected here so that run, which works on a pool thread, never meets
		// them.
		if (skus == null) throw new NullPointerException("skus");
		if (service == null) throw new NullPointerException("service");
		if (packageName == null) throw new NullPointerException("packageName");
		if (handler == null) throw new NullPointerException("handler");
		
		this.skus = skus;
		this.service = service;
		this.packageName = packageName;
		this.handler = handler;
		this.items = new Hashtable<String, JSONObject>();
	}
	
	public void run() {
		int size = skus.size();
		// An empty sku list makes no requests and reports an empty successful result.
		for(int i = 0; i < size; i = i + MAX_SKUS_PER_REQUEST) {
			List<String> batch = getRange(skus, i, i + MAX_SKUS_PER_REQUEST);
			try{
				updateSkuDetails(batch, "inapp");
				updateSkuDetails(batch, "subs");
			}catch(RequestFailedException e) {
				handler.handleStoreItemsResult(new StoreItemsResult(e));
				return;
			}
		}
		
		// we won't match up the success/fail, just return what we have
		handler.handleStoreItemsResult(new StoreItemsResult(items));
	}
	
	/**
	 * Clamps both bounds into the list, so an end past the size stops at the last element; for
	 * size 45, from 40 to 60 gives indices 40 to 44. A range covering the whole list returns the
	 * list itself rather than a copy.
	 */
	private static List<String> getRange(List<String> list, int fromIndex, int toIndex) {
		int length = list.size();
		fromIndex = Math.max(0, Math.min(fromIndex, length));
		toIndex = Math.max(fromIndex, Math.min(toIndex, length));
		int rangeSize = toIndex - fromIndex;
		if (rangeSize == length) {
			return list;
		} else {
			List<String> range = new ArrayList<String>(rangeSize);
			for (int i = fromIndex; i < toIndex; i++) {
				range.add(list.get(i));
			}
			return range;
		}
	}
	
	private void updateSkuDetails(List<String> skus, String type) throws RequestFailedException
	{
		// Copied into an ArrayList because putStringArrayList requires one.
		ArrayList<String> skuList = new ArrayList<String>(skus);
		Bundle dataBundle = new Bundle();
		dataBundle.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails = null;
		try {
			skuDetails = service.getSkuDetails(3, packageName, type, dataBundle);
		} catch (RemoteException e) {
			throw new RequestFailedException("getSkuDetails() failed", e);
		}

		long response = IABUtils.getResponseCodeFromBundle(skuDetails);
		// A nonzero response or a missing DETAILS_LIST fails the whole task, not just this batch.
		if (response != 0 || !skuDetails.containsKey("DETAILS_LIST")) {
			throw new RequestFailedException("getSkuDetails() Failed: " + IABUtils.getResponseDesc(response));
		}

		List<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		for (String jsonDetail : detailsList) {
			try {
				JSONObject jsonObj = new JSONObject(jsonDetail);
				String sku = jsonObj.getString("productId");
				// A productId seen again, as from a later call, replaces the earlier entry.
				items.put(sku, jsonObj);
			} catch (JSONException e) {
				throw new RequestFailedException(String.format("Failed to parse %s", jsonDetail), e);
			}
		}
	}
}
