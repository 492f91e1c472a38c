/*
 * Stand-in for Facebook SDK 3's Graph API user (a sign-in service, not rebuilt here).
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}

	public String getUsername() {
		return getInnerJSONObject().optString("username", null);
	}
}
