/*
 * Assembles a request body of the form
 * {"method":m,"param":{"appid":a,"action":x,"product_id":[...]}} with JSONStringer, leaving out
 * action and product_id when they are null. Set the fields first, then call build, which requires
 * method and appID.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

final class JSONRequestBuilder {
	private final Logger log;
	private String method;
	private String appID;
	private String action;
	private List<String> products;

	public JSONRequestBuilder() {
		this.log = Logger.getLogger(getClass().getName());
	}

	public String build() throws IllegalStateException {
		validate();
		// Stays null if JSONStringer fails, so build returns null instead of throwing in that
		// case.
		String s = null;
		try {
			JSONStringer b = new JSONStringer().object()
				.key("method").value(method)
					.key("param").object()
					.key("appid").value(appID);

			if (action != null)
				b.key("action").value(action);
			// For example, method "m", appID "x", no action and products ["a","b"] give
			// {"method":"m","param":{"appid":"x","product_id":["a","b"]}}.
			if (products != null) {
				b.key("product_id").array();
				for (String p : products)
					b.value(p);
				b.endArray();
			}

			// Closes param first and then the outer object; the nesting must match the object()
			// calls above or JSONStringer throws.
			b.endObject().endObject();

			s = b.toString();
		}
		catch (JSONException e) {
			String m = String.format(Locale.ENGLISH, "Failed to build JSON:\n%s", e.toString());
			log.severe(m);
		}

		return s;
	}

	public String method() { return method; }
	public String appID() { return appID; }
	public String action() { return action; }
	public List<String> products() { return products; }
	public void setMethod(String method) { this.method = method; }
	public void setAppID(String appID) { this.appID = appID; }
	public void setAction(String action) { this.action = action; }
	public void setProducts(List<String> products) { this.products = products; }

	/**
	 * Only method and appID are required; a missing one throws IllegalStateException before any
	 * JSON is written.
	 */
	private void validate() throws IllegalStateException {
		if (method == null)
			throw new IllegalStateException("method == null");
		if (appID == null)
			throw new IllegalStateException("appID == null");
	}
}
