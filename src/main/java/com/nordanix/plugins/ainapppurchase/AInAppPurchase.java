/*
 * Static entry point that Unity uses for in-app purchases: init picks one store implementation of
 * the IAP interface by name, opens the local purchase database and remembers the Unity GameObject
 * that receives results. Requests from Unity are forwarded to that implementation, and the
 * implementation reports back through the public static callbacks, which format pipe-separated
 * strings and send them with UnitySendMessage. A sandboxed path bypasses the store by starting
 * SandboxedPurchaseActivity and turning its result into the same purchase callbacks in
 * onActivityResult. All state is static and shared, so init must run before the database or store
 * calls do anything useful.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class AInAppPurchase {

    /**
     * Contract every store implementation meets; the response constants are the first field of
     * each "onPurchaseResponse" message sent to Unity.
     */
    public interface IAP {

        public static final String IAP_RESPONSE_SUCCESS = "success";

        public static final String IAP_RESPONSE_ERROR = "error";

        public static final String IAP_RESPONSE_USER_CANCELED = "cancel";

        public static final String IAP_RESPONSE_REJECTED = "reject";

        public void init(final Context context, String storePublicKey, String storeAccountId);

        public void destroy();

        public void queryStoreItems(String[] skus);

        public String getPrice(String sku);

        public String getTitle(String sku);

        public String getDescription(String sku);

        public IAPType getType(String sku);

        public void requestPurchase(String sku, IAPType type, String developerPayload);

        public void confirm(String token, String sku, IAPType type);

        public void queryOwnedItems();

        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final String SHAREDPREF_NAME = "aiap";

    /**
     * Name of the GameObject that receives every callback; until init sets it, sendToUnity drops
     * messages.
     */
    private static String unityGameObject;

    /**
     * Null until init matches a store name; each forwarding method checks it, so an unmatched name
     * turns store calls into no-ops or failure callbacks.
     */
    private static IAP iap;

    private static SQLiteOpenHelper sqlOpenHelper;

    private static SharedPreferences sprefs;

    private static final String VERSION = "2.1.3";

    public static boolean DEBUG = false;

    /**
     * Only sandboxed purchases depend on this; with it false their results are always reported as
     * failures.
     */
    private static boolean testingMode = false;

    /**
     * Order matters: preferences are cached and debug logging decided before the first log call,
     * and the database helper is created before logDatabase reads it.
     */
    public static void init(String gameObject, String storeName, boolean testing, String storePublicKey, String storeAccountId) {
        getSharedPreferences();
        testingMode = testing;
        // Debug logging turns on for testing or when a marker file exists on external storage;
        // init never sets it back to false.
        if (testing || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists()) {
            DEBUG = true;
        }
        log("init( " + gameObject + ", " + storeName + ", " + testing + " )");
        log("AInAppPurchase Version: " + VERSION);
        Activity activity = UnityPlayer.currentActivity;
        sqlOpenHelper = new InAppPurchaseOpenHelper(activity);
        if (DEBUG) logDatabase();
        unityGameObject = gameObject;
        // Store names match case-insensitively; if none matches, iap keeps its previous value,
        // which is null on a first call.
        if (storeName.equalsIgnoreCase("google")) {
            iap = new GoogleIAP();
        } else if (storeName.equalsIgnoreCase("amazon")) {
            iap = new AmazonIAP();
        } else if (storeName.equalsIgnoreCase("tstore")) {
            iap = new TStoreIAP();
        }
        if (iap != null) {
            iap.init(activity, storePublicKey, storeAccountId);
        }
    }

    public static void destroy() {
        log("destroy()");
        if (iap != null) {
            iap.destroy();
        }
        if (sqlOpenHelper != null) {
            sqlOpenHelper.close();
        }
    }

    public static void queryStoreItems(boolean valid, String[] skus) {
        log("queryStoreItems( skus )");
        if (DEBUG) {
            for (int i = 0; i < skus.length; ++i) {
                log("sku[" + i + "] " + skus[i]);
            }
        }
        if (iap != null) {
            iap.queryStoreItems(skus);
        }
    }

    /**
     * Null from the store or a missing store both become an empty string, so Unity never receives
     * null; getTitle and getDescription do the same.
     */
    public static String getPrice(String sku) {
        String price = null;
        if (iap != null) {
            price = iap.getPrice(sku);
        }
        if (price == null) {
            price = "";
        }
        return price;
    }

    public static String getTitle(String sku) {
        String title = null;
        if (iap != null) {
            title = iap.getTitle(sku);
        }
        if (title == null) {
            title = "";
        }
        return title;
    }

    public static String getDescription(String sku) {
        String description = null;
        if (iap != null) {
            description = iap.getDescription(sku);
        }
        if (description == null) {
            description = "";
        }
        return description;
    }

    /**
     * Returns the numeric IAPType value, 0 for UNKNOWN when no store is set.
     */
    public static int getType(String sku) {
        IAPType type = IAPType.UNKNOWN;
        if (iap != null) {
            type = iap.getType(sku);
        }
        return type.toInt();
    }

    /**
     * Without a store the purchase is reported at once as an error with no flags, so Unity still
     * gets a response.
     */
    public static void requestPurchase(String sku, int typeValue, String developerPayload) {
        IAPType type = IAPType.fromInt(typeValue);
        log(String.format("requestPurchase( %s, %s, %s )", sku, type, developerPayload));
        if (iap != null) {
            iap.requestPurchase(sku, type, developerPayload);
        } else {
            onPurchaseFailed("IAP is not initialized", sku, type, IAPFlags.NONE);
        }
    }

	/**
	 * Skips the store entirely; the result comes back through onActivityResult under
	 * SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE, and the type travels as its int value.
	 */
	public static void requestSandboxedPurchase(String sku, int typeValue, String developerPayload) {
		IAPType type = IAPType.fromInt(typeValue);
		log(String.format("requestPurchase( %s, %s, %s )", sku, type, developerPayload));
		Activity activity = UnityPlayer.currentActivity;
		Intent i = new Intent(activity, SandboxedPurchaseActivity.class);
		i.putExtra(SandboxedPurchaseActivity.SKU_EXTRA, sku);
		i.putExtra(SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA, developerPayload);
		i.putExtra(SandboxedPurchaseActivity.TYPE_EXTRA, type.toInt());
		activity.startActivityForResult(i, SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE);
	}

    public static void confirm(String token, String sku, int typeValue) {
        IAPType type = IAPType.fromInt(typeValue);
        log(String.format("confirm (token=%s, sku=%s, type=%s)", token, sku, type));
        if (iap != null) {
            iap.confirm(token, sku, type);
        }
    }

    public static void queryOwnedItems() {
        log("queryOwnedItems()");
        if (iap != null) {
            iap.queryOwnedItems();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult( " + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.getAction()) + " )");
        // Request codes other than the two handled here are ignored; the two case labels must be
        // distinct constants or the switch does not compile.
        switch (requestCode) {
        	case GoogleIAP.REQUEST_CODE_PURCHASE:
        		if (iap != null) {
        			iap.onActivityResult(requestCode, resultCode, data);
        		}
        		break;
			case SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE:
				// The sandbox activity echoes sku, type and payload back in its result, which is
				// how they are recovered here.
				IAPType type = IAPType.fromInt(data.getIntExtra(SandboxedPurchaseActivity.TYPE_EXTRA, 0));
				String sku = data.getStringExtra(SandboxedPurchaseActivity.SKU_EXTRA);
				// In testing mode, success maps to onReceiptPending with the token, data and
				// signature, cancel maps to onPurchaseCancelled, and every other result code to
				// onPurchaseFailed, each with the SANDBOXED flag.
				if (testingMode) {
					if (resultCode == SandboxedPurchaseActivity.RESULT_SUCCESS) {
						onReceiptPending(data.getStringExtra(SandboxedPurchaseActivity.TOKEN_EXTRA),
								sku,
								data.getStringExtra(SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA),
								data.getStringExtra(SandboxedPurchaseActivity.DATA_EXTRA),
								data.getStringExtra(SandboxedPurchaseActivity.SIGNATURE_EXTRA),
								type, IAPFlags.SANDBOXED);
					}
					else {
						String message = data.getStringExtra(SandboxedPurchaseActivity.MESSAGE_EXTRA);
						if (resultCode == SandboxedPurchaseActivity.RESULT_CANCEL) {
							onPurchaseCancelled(message, sku, type, IAPFlags.SANDBOXED);
						} else {
							onPurchaseFailed(message, sku, type, IAPFlags.SANDBOXED);
						}
					}
				}
				else {
					logE("Sandboxed item in release");
					onPurchaseFailed("Sandboxed item in release", sku, type, IAPFlags.SANDBOXED);
				}
				break;
        }
    }

    /**
     * Created lazily and cached; returns null while no activity is available.
     */
    public static SharedPreferences getSharedPreferences() {
        if (sprefs == null && UnityPlayer.currentActivity != null) {
            sprefs = UnityPlayer.currentActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        }
        return sprefs;
    }

    /**
     * Depends on init having created the helper.
     */
    public static SQLiteDatabase getDatabase() {
        return sqlOpenHelper.getWritableDatabase();
    }

    ///////////////
    // Callbacks //
    ///////////////

    public static void onBillingSupported(boolean supported) {
        sendToUnity("onBillingSupported", Boolean.toString(supported));
    }

    public static void onSubscriptionSupported(boolean supported) {
        sendToUnity("onSubscriptionSupported", Boolean.toString(supported));
    }

    public static void onGetUserIdResponse(String userId) {
        sendToUnity("onGetUserIdResponse", userId);
    }

    public static void onConnectionStatusChanged(String status, boolean connectionOnline, String message) {
        sendToUnity("onConnectionStatusChanged", String.format("%s|%s|%s", notNull(status), connectionOnline, notNull(message)));
    }

    /**
     * Sends eight fields: status, message, sku, payload, data, signature, type int, flags; nulls
     * become empty fields so the count stays eight. onReceiptRejected uses the same layout.
     */
    public static void onReceiptPending(String responseMessage, String sku, String developerPayload, String encodedData, String signature, IAPType type, int flags) {
        sendToUnity("onPurchaseResponse", String.format("%s|%s|%s|%s|%s|%s|%s|%s",
                IAP.IAP_RESPONSE_SUCCESS, notNull(responseMessage), notNull(sku), notNull(developerPayload),
                notNull(encodedData), notNull(signature), type.toInt(), flags));

    }

    public static void onReceiptRejected(String responseMessage, String sku, String developerPayload, String encodedData, String signature, IAPType type, int flags) {
        logE(String.format("onReceiptRejected %s", notNull(sku)));
        sendToUnity("onPurchaseResponse", String.format("%s|%s|%s|%s|%s|%s|%s|%s",
                IAP.IAP_RESPONSE_REJECTED, notNull(responseMessage), notNull(sku), notNull(developerPayload),
                notNull(encodedData), notNull(signature), type.toInt(), flags));

    }

    /**
     * Keeps the eight-field layout of a purchase response by leaving payload, data and signature
     * empty; onPurchaseFailed does the same with the error status.
     */
    public static void onPurchaseCancelled(String errorMessage, String sku, IAPType type, int flags) {
        sendToUnity("onPurchaseResponse", String.format("%s|%s|%s||||%s|%s",
                IAP.IAP_RESPONSE_USER_CANCELED, errorMessage, notNull(sku), type.toInt(), flags));
    }

    public static void onPurchaseFailed(String errorMessage, String sku, IAPType type, int flags) {
        logE(String.format("onPurchaseFailed %s: %s", notNull(sku), notNull(errorMessage)));
        sendToUnity("onPurchaseResponse", String.format("%s|%s|%s||||%s|%s",
                IAP.IAP_RESPONSE_ERROR, errorMessage, notNull(sku), type.toInt(), flags));
    }

    /**
     * For products "a" and "b" the message is "success|a,b"; an empty list gives "success|".
     */
    public static void onQueryStoreItemsResponseSuccessful(List<String> returnedProducts) {
        StringBuffer message = new StringBuffer();
        message.append("success");
        message.append('|');
        boolean first = true;
        for (String sku : returnedProducts) {
            if (first == false) {
                message.append(',');
            }
            message.append(sku);
            first = false;
        }
        sendToUnity("onQueryStoreItemsResponse", message.toString());
    }

    public static void onQueryStoreItemsResponseFailed(String message) {
        sendToUnity("onQueryStoreItemsResponse", String.format("%s|%s", IAP.IAP_RESPONSE_ERROR, notNull(message)));
    }

    ///////////////
    // Utilities //
    ///////////////

    private static void sendToUnity(String method, String message) {
        log(String.format("UnitySendMessage %s: %s", method, message));
        if (UnityPlayer.currentActivity != null && unityGameObject != null) {
            UnityPlayer.UnitySendMessage(unityGameObject, method, message);
        }
    }

    public static void log(String message) {
        if (DEBUG) {
            Log.d("AInAppPurchase", message);
        }
    }

    public static void logE(String message) {
        if (DEBUG) {
            Log.e("AInAppPurchase", message);
        }
    }

    private static String notNull(String val) {
        if (val == null) {
            val = "";
        }
        return val;
    }

    /**
     * Reads column 0 as the id and column 1 as the token, matching the column order
     * InAppPurchaseOpenHelper creates.
     */
    private static void logDatabase() {
        log("Log database");
        SQLiteDatabase database = getDatabase();
        log("table=unsconsumed");
        Cursor curs = database.query("unconsumed", null, null, null, null, null, null);
        while (curs.moveToNext()) {
            int id = curs.getInt(0);
            String token = curs.getString(1);
            log(String.format("id=%s, token=%s", id, token));
        }
        curs.close();
        database.close();
    }
}
