/*
 * Stand-in for Facebook SDK 3's Graph API object (a sign-in service, not rebuilt here).
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
