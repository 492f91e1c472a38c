/*
 * Carries the outcome of a store-items query as either a string-keyed table of JSON objects or an
 * exception. Each constructor leaves the other field null, so test getException before reading
 * getItems.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import java.util.Hashtable;

import org.json.JSONObject;

public class StoreItemsResult {
	private final Exception exception;
	private final Hashtable<String, JSONObject> items;
	
	public StoreItemsResult(Hashtable<String, JSONObject> items) {
		this.exception = null;
		this.items = items;
	}
	
	public StoreItemsResult(Exception exception) {
		this.exception = exception;
		this.items = null;
	}
	
	public Exception getException() { return exception; }
	public Hashtable<String, JSONObject> getItems() { return items; }
}
