/*
 * Static helpers that build request JSON through JSONRequestBuilder and turn the plugin's returned
 * Bundle into a RequestFailedException when its code is nonzero.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;

import java.util.List;
import java.util.Locale;

/**
 * Helper functions for in-app billing requests.
 */
class RequestUtils {
	/**
	 * Omits action from the request body. build throws IllegalStateException if appID or method is
	 * null, and returns null if JSON building fails.
	 */
	public static String buildRequest(String appID, String method, List<String> products) {
		JSONRequestBuilder b = new JSONRequestBuilder();
		b.setMethod(method); b.setAppID(appID); b.setProducts(products);
		return b.build();
	}

	public static String buildRequest(String appID, String method, String action, List<String> products) {
		JSONRequestBuilder b = new JSONRequestBuilder();
		b.setMethod(method); b.setAppID(appID); b.setAction(action); b.setProducts(products);
		return b.build();
	}

	public static void checkRequest(Bundle bundle) throws RequestFailedException {
		// A null bundle throws IllegalArgumentException from RequestResult.
		RequestResult r = new RequestResult(bundle);
		if (r.code() != 0) {
			// For example, a bundle without req.rescode gives code -1 and the message Client error
			// '-1', with the code and req.resmsg stored in the context.
			String m = String.format(Locale.ENGLISH, "Client error '%d'", r.code());
			RequestContext c = new RequestContext().setErrorCode(Integer.toString(r.code())).setResponse(r.message());
			throw new RequestFailedException(m).setContext(c);
		}
	}
}
