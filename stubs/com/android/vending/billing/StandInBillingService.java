/*
 * Stand-in for the Play Store's in-app billing service, version 3 (a billing service, not rebuilt
 * here); the host binds it for the billing intent. Its catalogue is empty until a test adds items. Its
 * purchase screen answers unpaid (user canceled) unless a test called setPaying(true); a paid purchase
 * is owned until consumed and signed with this stand-in's RSA key, whose public half, PUBLIC_KEY, is
 * what the game passes to AInAppPurchase.init.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
	private static final KeyPair KEYS = newKeyPair();
	public static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
	private static final int MAX_SKUS = 20;
	private static final int PAGE_SIZE = 2;

	/** The service whose purchase screen is open: the last one made. */
	private static StandInBillingService current;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private final List<Purchase> owned = new ArrayList<Purchase>();
	private volatile boolean paying;

	public StandInBillingService(Context context) {
		this.context = context;
		current = this;
	}

	/** type is "inapp" or "subs". */
	public void addItem(String sku, String type, String price, String title, String description) throws JSONException {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
				.put("title", title).put("description", description));
	}

	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || skus.size() > MAX_SKUS) {
			return response(5);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			JSONObject item = catalogue.get(sku);
			if (item != null && item.optString("type").equals(type)) {
				details.add(item.toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Unlike the Play Store, which answers 7 (item already owned) for an item the user still
		// owns, this stub gives another buy intent for it, and buy then records a second purchase.
		JSONObject item = catalogue.get(sku);
		if (item == null || !item.optString("type").equals(type)) {
			return response(4);
		}
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("packageName", packageName)
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		List<Purchase> ofType = new ArrayList<Purchase>();
		for (Purchase p : owned) {
			if (p.type.equals(type)) {
				ofType.add(p);
			}
		}
		int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int to = Math.min(from + PAGE_SIZE, ofType.size());
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Purchase p : ofType.subList(from, to)) {
			skus.add(p.sku);
			data.add(p.data);
			signatures.add(p.signature);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (to < ofType.size()) {
			bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(to));
		}
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<Purchase> i = owned.iterator(); i.hasNext();) {
			Purchase p = i.next();
			if (p.type.equals("inapp") && p.token.equals(purchaseToken)) {
				i.remove();
				return 0;
			}
		}
		return 8;
	}

	/** Records the purchase the screen's intent asks for, and returns its signed purchase data. */
	private synchronized Intent buy(Intent request) throws JSONException, GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", UUID.randomUUID().toString())
				.put("packageName", request.getStringExtra("packageName"))
				.put("productId", request.getStringExtra("sku"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", request.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KEYS.getPrivate());
		signer.update(data.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.add(new Purchase(request.getStringExtra("type"), request.getStringExtra("sku"), token, data, signature));
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Purchase {
		final String type, sku, token, data, signature;

		Purchase(String type, String sku, String token, String data, String signature) {
			this.type = type;
			this.sku = sku;
			this.token = token;
			this.data = data;
			this.signature = signature;
		}
	}

	/** The store's purchase screen: it closes at once, paid only when the service was set paying. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (current.paying) {
				try {
					setResult(RESULT_OK, current.buy(getIntent()));
				} catch (Exception e) {
					setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
				}
			} else {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			}
			finish();
		}
	}
}
