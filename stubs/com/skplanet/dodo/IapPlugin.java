/*
 * Stand-in for T Store's billing plug-in (a billing service, not rebuilt here). It reads the JSON
 * command requests (request_product_info, request_purchase_history, change_product_properties) and the
 * payment request string, and answers in the store's JSON on the looper of the thread that got the
 * plug-in. The catalogue is empty until a test or the run sets it; payments answer unpaid (code 9100)
 * unless a test set paying.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapPlugin {
	public interface RequestCallback {
		void onError(String requestID, String errCode, String errMsg);

		void onResponse(IapResponse response);
	}

	/** Products for sale by product id: { name, kind ("consumable" or "non-consumable"), price }. */
	public static final Map<String, String[]> catalogue = new HashMap<String, String[]>();
	/** Purchase history by product id: the validity, 1 while owned, 0 once consumed. */
	public static final Map<String, Integer> history = new LinkedHashMap<String, Integer>();
	/** Whether payments are paid. */
	public static boolean paying;

	private static final int MAX_PRODUCTS = 40;

	private final Handler handler = new Handler(Looper.myLooper());

	public static IapPlugin getPlugin(Context context) {
		return new IapPlugin();
	}

	public void exit() {
	}

	public Bundle sendCommandRequest(String request, RequestCallback callback) {
		try {
			JSONObject command = new JSONObject(request);
			String method = command.getString("method");
			JSONObject param = command.getJSONObject("param");
			List<String> ids = new ArrayList<String>();
			JSONArray requested = param.optJSONArray("product_id");
			for (int i = 0; requested != null && i < requested.length(); i++) {
				ids.add(requested.getString(i));
			}
			if (ids.size() > MAX_PRODUCTS) {
				return answer(callback, method, result("1", "Too many products"));
			}
			JSONArray products = new JSONArray();
			synchronized (history) {
				if (method.equals("request_product_info")) {
					for (String id : ids) {
						String[] p = catalogue.get(id);
						if (p != null) {
							products.put(new JSONObject().put("id", id).put("name", p[0]).put("kind", p[1]).put("price", p[2]));
						}
					}
				} else if (method.equals("request_purchase_history")) {
					for (Map.Entry<String, Integer> e : history.entrySet()) {
						if (requested == null || ids.contains(e.getKey())) {
							products.put(new JSONObject().put("id", e.getKey()).put("kind", catalogue.get(e.getKey())[1])
									.put("validity", e.getValue()));
						}
					}
				} else if (method.equals("change_product_properties") && "subtract_points".equals(param.optString("action"))) {
					for (String id : ids) {
						boolean owned = Integer.valueOf(1).equals(history.get(id));
						if (owned) {
							history.put(id, 0);
						}
						products.put(new JSONObject().put("id", id).put("status", owned
								? result("0", "Success") : result("1", "Not owned")));
					}
				} else {
					return answer(callback, method, result("1", "Unknown method"));
				}
			}
			return answer(callback, method, result("0", "Success").put("product", products));
		} catch (JSONException e) {
			return requestResult(1, e.getMessage(), null);
		}
	}

	/** request is "appid=...&product_id=...&api_version=1". */
	public Bundle sendPaymentRequest(String request, RequestCallback callback) {
		String id = null;
		for (String field : request.split("&")) {
			if (field.startsWith("product_id=")) {
				id = field.substring("product_id=".length());
			}
		}
		try {
			String[] product = catalogue.get(id);
			if (product == null) {
				return answer(callback, "purchase", result("1", "Unknown product"));
			}
			if (!paying) {
				return answer(callback, "purchase", result("9100", "Canceled"));
			}
			synchronized (history) {
				history.put(id, 1);
			}
			JSONArray products = new JSONArray().put(new JSONObject().put("id", id).put("kind", product[1]));
			return answer(callback, "purchase", result("0", "Success").put("txid", "TX" + UUID.randomUUID())
					.put("receipt", UUID.randomUUID().toString()).put("product", products));
		} catch (JSONException e) {
			return requestResult(1, e.getMessage(), null);
		}
	}

	private static JSONObject result(String code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	/** Sends the answer later on this plug-in's looper and returns the request's id. */
	private Bundle answer(final RequestCallback callback, String method, JSONObject result) throws JSONException {
		String id = UUID.randomUUID().toString();
		final String content = new JSONObject().put("api_version", "1").put("identifier", id).put("method", method)
				.put("result", result).toString();
		handler.post(() -> callback.onResponse(new IapResponse(content)));
		return requestResult(0, "Success", id);
	}

	private static Bundle requestResult(int code, String message, String id) {
		Bundle bundle = new Bundle();
		bundle.putInt("req.rescode", code);
		bundle.putString("req.resmsg", message);
		bundle.putString("req.id", id);
		return bundle;
	}
}
