/*
 * Adapts the T Store IapPlugin to the AInAppPurchase.IAP interface and turns store replies into
 * AInAppPurchase callbacks. init loads a SKU-to-product-ID mapping from properties and starts a
 * looper thread that obtains the plugin. Each request method then builds a request string and
 * sends it through impl inside a RequestTask, and a ResultHandler processes the JSON replies.
 * skuToIDMapping and idToSKUMapping translate between caller SKUs and store product IDs in both
 * directions. Owned SKUs and their tokens live in ownedItems, touched only through synchronized
 * helpers. Requests use impl, which is set on the looper thread, so they belong after the
 * connection "success" callback.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPFlags;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.nordanix.plugins.ainapppurchase.common.ItemDescription;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;
import com.skplanet.dodo.IapPlugin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of T Store In-App Purchase API
 * 
 */
public class TStoreIAP implements AInAppPurchase.IAP {
	/**
	 * Property holding the SKU mapping, parsed by loadSKUMapping as "sku;id" pairs separated by
	 * "|".
	 */
	private static final String TSTORE_SKU_MAPPING_KEY = "TSTORE_SKU_MAPPING";

	/** Application's generated app key */
	private String appKey;

	/** T Store plugin reference */
	private IapPlugin impl;

	/** Looper for callbacks */
	private Looper looper;

	/** Load properties */
	private PropertiesHelper props;

	/** SKU to product ID */
	private Map<String, String> skuToIDMapping = new HashMap<String, String>();

	/** Product ID to SKU */
	private Map<String, String> idToSKUMapping = new HashMap<String, String>();

	/** Logger of this API */
	private final Logger log = Logger.getLogger(getClass().getName());

	/** Items for sale */
	private final Map<String, ItemDescription> items = new HashMap<String, ItemDescription>();

	/** Owned items */
	private final Map<String, String> ownedItems = new HashMap<String, String>();

	/** Current token */
	private int currentToken;

	/**
	 * Throws on a null context or appKey; everything else is reported through AInAppPurchase
	 * callbacks from the looper thread.
	 */
	public void init(final Context context, String appKey, String dynprop) {
		if (log.isLoggable(Level.FINER)) {
			String message = String.format("init(context=%s, appKey=\"%s\", dynprop=\"%s\"", context, appKey, dynprop);
			log.finer(message);
		}

		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}

		if (appKey == null) {
			throw new IllegalArgumentException("appKey == null");
		}
		this.appKey = appKey;

		File dynpropFile = null;
		if (dynprop != null) {
			dynpropFile = new File(dynprop);
		}
		// dynpropFile stays null when no dynprop path is given.
		props = new PropertiesHelper(context, dynpropFile);

		loadSKUMapping();

		// The thread stays inside Looper.loop until destroy calls looper.quit, so the plugin keeps
		// a live Looper for its callbacks.
		new Thread("T Store looper") {
			public void run() {
				// Create a Looper for the T Store Plugin
				Looper.prepare();
				looper = Looper.myLooper();

				try {
					impl = IapPlugin.getPlugin(context);

					// Report that billing is ready
					AInAppPurchase.onBillingSupported(true);
					AInAppPurchase.onSubscriptionSupported(false);
					AInAppPurchase.onConnectionStatusChanged("success", true, null);
				} catch (Exception e) {
					// Report the failure
					AInAppPurchase.onConnectionStatusChanged("error", true, e.getMessage());
					// destroy clears impl and quits the prepared looper, and the return skips
					// Looper.loop, so the thread ends.
					TStoreIAP.this.destroy();
					return;
				}

				Looper.loop();
			}
		}.start();
	}

	/**
	 * Nulls impl and looper after releasing them, so a second call does nothing.
	 */
	public void destroy() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("destroy()");
		}

		if (impl != null) {
			impl.exit();
			impl = null;
		}

		if (looper != null) {
			looper.quit();
			looper = null;
		}
	}

	public void queryStoreItems(String[] skus) {
		if (log.isLoggable(Level.FINER)) {
			log.finer("queryStoreItems(<skus>)");
		}

		if (skus == null) {
			throw new IllegalArgumentException("skus == null");
		}

		final List<String> skuList = Arrays.asList(skus);
		// SKUs without a mapping are dropped here, but the handler still gets the full skuList.
		final List<String> productIDs = convertSKUsToIDs(skuList);

		// Send the request
		RequestTask.Requester requester = new RequestTask.Requester() {
			@Override
			public String buildRequest(List<String> productIDs) {
				return RequestUtils.buildRequest(appKey, "request_product_info", productIDs);
			}

			@Override
			public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
				return impl.sendCommandRequest(request, callback);
			}
		};
		ResultHandler<JSONResponse> handler = new QueryStoreItemsHandler(skuList);
		RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryStoreItems");

		// Split into requests of at most 40 products each
		for (int i = 0; i < productIDs.size(); i += 40) {
			task.addProducts(productIDs.subList(i, Math.min(i + 40, productIDs.size())));
		}

		task.run();
	}

	/**
	 * The getters read items, which QueryStoreItemsHandler fills, so they return null (or UNKNOWN
	 * for getType) before a query finishes or for a SKU the store did not return.
	 */
	public String getPrice(String sku) {
		ItemDescription item = items.get(sku);
		return item != null ? item.price() : null;
	}

	public String getTitle(String sku) {
		ItemDescription item = items.get(sku);
		return item != null ? item.title() : null;
	}

	public String getDescription(String sku) {
		ItemDescription item = items.get(sku);
		return item != null ? item.description() : null;
	}

	public IAPType getType(String sku) {
		ItemDescription item = items.get(sku);
		return item != null ? item.type() : IAPType.UNKNOWN;
	}

	public void requestPurchase(String sku, IAPType type, String developerPayload) {
		if (log.isLoggable(Level.FINER)) {
			log.finer(String.format("requestPurchase(sku=\"%s\", type=%s, payload=\"%s\")", sku, type, developerPayload));
		}

		// Rejected up front, matching the onSubscriptionSupported(false) report from init.
		if (type == IAPType.SUBSCRIPTION) {
			AInAppPurchase.onPurchaseFailed("Subscriptions are not supported", sku, type, IAPFlags.NONE);
			log.warning("Subscriptions are not supported");
			return;
		}

		// A SKU in ownedItems blocks a new purchase until confirm removes it through
		// ConsumeHandler.
		if (hasItem(sku)) {
			String message = String.format("Item \"%s\" already owned, If it's unmanaged, it must be confirmed first", sku);
			log.warning(message);
			AInAppPurchase.onPurchaseFailed("Already owned", sku, type, IAPFlags.NONE);
			return;
		}

		String productID = skuToIDMapping.get(sku);
		if (productID == null) {
			String message = String.format("Unknown SKU \"%s\". Check %s property", sku, TSTORE_SKU_MAPPING_KEY);
			log.warning(message);
			AInAppPurchase.onPurchaseFailed("Unknown SKU", sku, type, IAPFlags.NONE);
			return;
		}

		// Send the request
		RequestTask.Requester requester = new RequestTask.Requester() {
			@Override
			public String buildRequest(List<String> productIDs) {
				// Only the first product ID is sent, and exactly one is added below.
				return String.format(Locale.ENGLISH, "appid=%s&product_id=%s&api_version=%d", appKey, productIDs.get(0), 1);
			}

			@Override
			public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
				return impl.sendPaymentRequest(request, callback);
			}
		};
		ResultHandler<JSONResponse> handler = new RequestPurchaseHandler(sku, type, IAPFlags.NONE);
		RequestTask task = new RequestTask(requester, handler, "TStoreIAP.requestPurchase");

		List<String> productIDs = new ArrayList<String>();
		productIDs.add(productID);
		task.addProducts(productIDs);

		task.run();
	}

	/**
	 * The token argument is not used; the owned entry is found by SKU. Types other than
	 * INAPPPURCHASE_UNMANAGED are only logged.
	 */
	public void confirm(String token, String sku, IAPType type) {
		if (log.isLoggable(Level.FINER)) {
			log.finer(String.format(Locale.ENGLISH, "confirm(token=\"%s\", sku=\"%s\", type=%s)", token, sku, type));
		}

		// Consume all unmanaged
		if (type == IAPType.INAPPPURCHASE_UNMANAGED) {
			// Determine product ID
			String productID = skuToIDMapping.get(sku);
			if (productID == null) {
				log.warning(String.format(Locale.ENGLISH, "Failed to map SKU \"%s\" to ID - ignore", sku));
				return;
			}

			List<String> productIDs = new ArrayList<String>();
			productIDs.add(productID);

			// Send the request
			RequestTask.Requester requester = new RequestTask.Requester() {
				@Override
				public String buildRequest(List<String> productIDs) {
					// Issues "change_product_properties" with "subtract_points" for the single
					// mapped product ID.
					return RequestUtils.buildRequest(appKey, "change_product_properties", "subtract_points", productIDs);
				}

				@Override
				public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
					return impl.sendCommandRequest(request, callback);
				}
			};
			ResultHandler<JSONResponse> handler = new ConsumeHandler(sku);
			RequestTask task = new RequestTask(requester, handler, "TStoreIAP.confirm");
			task.addProducts(productIDs);
			task.run();

			return;
		}

		if (log.isLoggable(Level.FINEST)) {
			log.finest("Not consumable - ignore");
		}
	}

	public void queryOwnedItems() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("queryOwnedItems()");
		}

		// Send the request
		RequestTask.Requester requester = new RequestTask.Requester() {
			@Override
			public String buildRequest(List<String> productIDs) {
				return RequestUtils.buildRequest(appKey, "request_purchase_history", productIDs);
			}

			@Override
			public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
				return impl.sendCommandRequest(request, callback);
			}
		};
		ResultHandler<JSONResponse> handler = new QueryOwnedItemsHandler();
		RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryOwnedItems");
		task.addProducts(null);
		task.run();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Not Implemented
	}

	/**
	 * For example, "gold; P1 | silver;P2" yields gold→P1 and silver→P2 after trimming. An entry
	 * with no ";" or with more than one ";" gives a pair length other than 2 and is skipped with a
	 * warning. A missing property leaves both maps empty.
	 */
	private void loadSKUMapping() {
		String skuMapping = props.getProperty(TSTORE_SKU_MAPPING_KEY);
		if (skuMapping == null) {
			String message = String.format("No SKU mapping configured. Check %s property", TSTORE_SKU_MAPPING_KEY);
			log.warning(message);
			return;
		}

		// Parse "sku; id| sku1; id1|..."
		Map<String, String> mapping = new HashMap<String, String>();
		String[] keys = skuMapping.split("\\|");
		for (String key : keys) {
			String[] pair = key.split(";");
			if (pair.length != 2) {
				String message = String.format("Invalid entry \"%s\" in property %s", key, TSTORE_SKU_MAPPING_KEY);
				log.warning(message);
				continue;
			}

			String sku = pair[0].trim();
			String id = pair[1].trim();
			mapping.put(sku, id);
		}
		// Replaces both maps at once, even when no entry was valid.
		setSKUMapping(mapping);
	}

	/**
	 * Builds the reverse map; if two SKUs share one ID, whichever entry HashMap iterates last wins
	 * in idToSKUMapping.
	 */
	private void setSKUMapping(Map<String, String> skuMapping) {
		if (skuMapping == null) {
			throw new IllegalArgumentException("skuMapping == null");
		}

		Map<String, String> ids = new HashMap<String, String>();
		for (Map.Entry<String, String> e : skuMapping.entrySet()) {
			ids.put(e.getValue(), e.getKey());
		}

		this.skuToIDMapping = skuMapping;
		this.idToSKUMapping = ids;
	}

	/**
	 * Keeps input order and skips unmapped SKUs, so the result can be shorter than skus.
	 */
	private List<String> convertSKUsToIDs(List<String> skus) {
		List<String> ids = new ArrayList<String>();
		for (String sku : skus) {
			String id = skuToIDMapping.get(sku);
			if (id == null) {
				log.warning(String.format(Locale.ENGLISH, "Unknown SKU \"%s\" - ignore", sku));
				continue;
			}
			ids.add(id);
		}
		return ids;
	}

	/**
	 * These helpers synchronize on this instance, because ownedItems is read and written from both
	 * the request methods and the handlers.
	 */
	private synchronized boolean hasItem(String sku) {
		return ownedItems.containsKey(sku);
	}

	private synchronized void consumeItem(String sku) {
		ownedItems.remove(sku);
	}

	/**
	 * Reuses an existing token; otherwise it issues "FAKE_0", "FAKE_1" and so on. The counter only
	 * advances when a new token is stored.
	 */
	private synchronized String generateToken(String sku) {
		String token = ownedItems.get(sku);
		if (token == null) {
			token = String.format(Locale.ENGLISH, "FAKE_%d", currentToken);
			currentToken++;
			ownedItems.put(sku, token);
		}
		return token;
	}

	/**
	 * Overwrites any earlier token with the one the store supplied.
	 */
	private synchronized String setToken(String sku, String token) {
		ownedItems.put(sku, token);
		return token;
	}

	/**
	 * Handles consume requests
	 * 
	 */
	private class ConsumeHandler implements ResultHandler<JSONResponse> {
		/** SKU */
		private final String sku;

		/**
		 * Constructor.
		 * 
		 * @param sku
		 *            The SKU
		 */
		public ConsumeHandler(String sku) {
			if (sku == null) {
				throw new IllegalArgumentException("sku == null");
			}
			this.sku = sku;
		}

		/**
		 * The reply body is ignored; the owned entry is removed in onDone.
		 */
		@Override
		public void onResult(JSONResponse result) {
			// Nothing
		}

		@Override
		public void onError(Throwable e) {
			log.severe(e.toString());
		}

		@Override
		public void onDone() {
			consumeItem(sku);
		}
	}

	/**
	 * Handler for request purchase results.
	 * 
	 * 
	 */
	private class RequestPurchaseHandler implements ResultHandler<JSONResponse> {
		/** Log for this class */
		private final Logger log = Logger.getLogger(getClass().getName());

		/** Item SKU */
		private final String sku;

		/** Item type */
		private final IAPType type;

		/** Flags */
		private final int flags;

		/**
		 * Creates a {@code RequestPurchaseHandler} with the type adjusted by
		 * MiscUtils.adjustTypes.
		 * 
		 * @param sku
		 *            The SKU
		 * @param type
		 *            The type
		 * @param flags
		 *            The flags
		 */
		public RequestPurchaseHandler(String sku, IAPType type, int flags) {
			// adjustTypes works on parallel lists, so the single SKU and type are wrapped and the
			// first adjusted type is kept.
			List<String> skus = new ArrayList<String>();
			skus.add(sku);

			List<IAPType> types = new ArrayList<IAPType>();
			types.add(type);
			types = MiscUtils.adjustTypes(props, skus, types);

			this.sku = sku;
			this.type = types.get(0);
			this.flags = flags;
		}

		@Override
		public void onResult(JSONResponse response) {
			// Check result code
			switch (response.result().code()) {
			// Code 0 is success: the transaction ID becomes the owned token, which makes hasItem
			// block a repeat purchase until confirm.
			case 0: {
				String receipt = response.result().receipt();
				AInAppPurchase.onReceiptPending(setToken(sku, response.result().txID()), sku, null, receipt, null, type, flags);
				break;
			}

			// Code 9100 is reported as a user cancellation rather than a failure.
			case 9100: {
				AInAppPurchase.onPurchaseCancelled("Cancelled by user", sku, type, flags);
				break;
			}

			default: {
				// Any other code reports a failure carrying the store's message.
				AInAppPurchase.onPurchaseFailed(
						String.format(Locale.ENGLISH, "Failed request: \"%s\"", response.result().message()), sku, type, flags);
				break;
			}
			}
		}

		@Override
		public void onError(Throwable e) {
			// Reports the exception message as the failure reason, so the purchase ends with a
			// callback.
			log.severe(e.toString());
			AInAppPurchase.onPurchaseFailed(e.getMessage(), sku, type, flags);
		}

		@Override
		public void onDone() {
			// Nothing
		}
	}

	/**
	 * Handles responses from the query store items requests.
	 * 
	 */
	private class QueryStoreItemsHandler implements ResultHandler<JSONResponse> {
		/** List of SKUs requested */
		private final List<String> skus;

		/**
		 * Constructor.
		 * 
		 * @param skus
		 *            The list of requested SKUs
		 */
		public QueryStoreItemsHandler(List<String> skus) {
			this.skus = skus;
		}

		/**
		 * Called once per batch reply; each product is stored under its SKU, so a later batch
		 * overwrites an earlier entry for the same SKU.
		 */
		@Override
		public void onResult(JSONResponse result) {
			// Map to internal representations
			for (JSONResponse.Product product : result.result().products()) {
				String sku = idToSKUMapping.get(product.id());
				if (sku == null) {
					log.warning(String.format("Unknown product ID %s - ignore", product.id()));
					continue;
				}

				String title = product.name();
				String desc = null;
				String kind = product.kind();
				// Prefixes the won sign to the store's price text; for example, "1000" becomes
				// "₩1000". Description is always null.
				String price = String.format(Locale.ENGLISH, "\u20a9%s", product.price());
				IAPType type = IAPType.UNKNOWN;
				// "consumable" maps to UNMANAGED, "non-consumable" to MANAGED, and any other kind
				// stays UNKNOWN.
				if (kind.equals("consumable")) {
					type = IAPType.INAPPPURCHASE_UNMANAGED;
				} else if (kind.equals("non-consumable")) {
					type = IAPType.INAPPPURCHASE_MANAGED;
				}

				ItemDescription item = new ItemDescription(sku, title, desc, type, price);
				items.put(sku, item);
			}
		}

		@Override
		public void onError(Throwable e) {
			log.severe(e.toString());
			AInAppPurchase.onQueryStoreItemsResponseFailed(e.toString());
		}

		@Override
		public void onDone() {
			// Reports the whole requested SKU list, including SKUs that had no mapping or no
			// product in the reply.
			AInAppPurchase.onQueryStoreItemsResponseSuccessful(skus);
		}
	}

	/**
	 * Handles query purchase history requests results.
	 * 
	 */
	private class QueryOwnedItemsHandler implements ResultHandler<JSONResponse> {
		/** Log for this class */
		private final Logger log = Logger.getLogger(getClass().getName());

		/** List of product purchases */
		private final List<JSONResponse.Product> products;

		/** Constructor */
		public QueryOwnedItemsHandler() {
			products = new ArrayList<JSONResponse.Product>();
		}

		/**
		 * Only collects products from each batch; all mapping and callbacks wait for onDone.
		 */
		@Override
		public void onResult(JSONResponse result) {
			for (JSONResponse.Product product : result.result().products()) {
				products.add(product);
			}
		}

		@Override
		public void onError(Throwable e) {
			// Logs the exception with its stack trace; no failure callback is sent.
			StringWriter stw = new StringWriter();
			PrintWriter writer = new PrintWriter(stw);

			writer.println(e.toString());
			e.printStackTrace(writer);
			writer.flush();

			log.severe(stw.toString());
		}

		@Override
		public void onDone() {
			List<String> skus = new ArrayList<String>();
			List<IAPType> types = new ArrayList<IAPType>();

			for (JSONResponse.Product product : products) {
				int validity = product.validity();

				// Skip products with zero validity
				if (validity == 0) {
					continue;
				}

				String sku = idToSKUMapping.get(product.id());
				if (sku == null) {
					String message = String.format("Unknown product ID: \"%s\" - ignore", product.id());
					log.warning(message);
					continue;
				}

				skus.add(sku);
				String kind = product.kind();
				IAPType type = IAPType.UNKNOWN;
				// Both kinds map to the generic INAPPPURCHASE type, which adjustTypes then revises
				// with props.
				if (kind.equals("consumable") || kind.equals("non-consumable")) {
					type = IAPType.INAPPPURCHASE;
				}
				types.add(type);
			}

			// Ensure valid types
			types = MiscUtils.adjustTypes(props, skus, types);

			// Fake tokens for items.
			int size = skus.size();
			// skus and types are parallel, so index i pairs them. generateToken reuses known
			// tokens, so repeated queries report the same token for a SKU. Receipt and signature
			// are null, and the QUERIED flag marks these reports.
			for (int i = 0; i < size; i++) {
				String sku = skus.get(i);
				String token = generateToken(sku);

				String receipt = null;
				String signature = null;
				AInAppPurchase.onReceiptPending(token, sku, null, receipt, signature, types.get(i), IAPFlags.QUERIED);
			}
		}
	}
}
