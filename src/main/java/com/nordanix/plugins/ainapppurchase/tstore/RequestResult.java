/*
 * Reads a Bundle's req.rescode, req.resmsg and req.id entries into read-only fields. A missing
 * rescode becomes -1, which RequestUtils.checkRequest treats as a failure like any nonzero code.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

final class RequestResult {
	private final int code;
	private final String message;
	private final String id;

	public RequestResult(Bundle bundle) {
		if (bundle == null)
			throw new IllegalArgumentException("bundle == null");
		code = bundle.getInt("req.rescode", -1);
		message = bundle.getString("req.resmsg");
		id = bundle.getString("req.id");
	}

	public int code() { return code; }
	public String message() { return message; }
	public String id() { return id; }
}
