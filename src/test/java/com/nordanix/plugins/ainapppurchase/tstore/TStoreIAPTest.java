/*
 * Exercises the plugin's T store path against IapPlugin, whose static catalogue, history and
 * paying flag setUp resets before every test. SKUs reach the store through the TSTORE_SKU_MAPPING
 * property, "sku;product id" pairs joined by "|". Answers come back through IapHost.next in the
 * same eight-field pipe layout the Google path uses. The last test feeds raw JSON straight to
 * IAPCallback to check how store answers are validated.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import static com.nordanix.plugins.ainapppurchase.IapHost.OBJECT;
import static com.nordanix.plugins.ainapppurchase.IapHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IapHost;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TStoreIAPTest {
	private final List<String> skus = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		IapHost.start();
		IapPlugin.catalogue.clear();
		IapPlugin.history.clear();
		IapPlugin.paying = false;
		// The space before sword's product id has to be accepted for sword to resolve; gem N maps
		// to 09000NN for N from 0 to 40.
		StringBuilder mapping = new StringBuilder("TSTORE_SKU_MAPPING=sword; 0910000");
		IapPlugin.catalogue.put("0910000", new String[] { "Sword", "non-consumable", "3000" });
		skus.add("sword");
		for (int i = 0; i < 41; i++) {
			String id = String.format("09000%02d", i);
			skus.add("gem" + i);
			mapping.append("|gem").append(i).append(';').append(id);
			IapPlugin.catalogue.put(id, new String[] { "Gem " + i, "consumable", "1000" });
		}
		AInAppPurchase.init(OBJECT, "tstore", false, "app key", IapHost.properties(mapping + "\nIAP_MANAGED_ITEMS=sword\n"));
		assertEquals("success|true|", next("onConnectionStatusChanged"));
	}

	private static String purchase(String sku, int type) throws InterruptedException {
		AInAppPurchase.requestPurchase(sku, type, "p1");
		return next("onPurchaseResponse");
	}

	@Test
	public void listsItemsInBatchesBuysConfirmsAndListsOwnedItems() throws Exception {
		AInAppPurchase.queryStoreItems(true, skus.toArray(new String[0]));
		// The order is checked here: the answer lists all 42 SKUs exactly as asked, across
		// batches.
		assertEquals("success|" + String.join(",", skus), next("onQueryStoreItemsResponse"));
		// The price is the catalogue's 1000 behind the won sign; catalogue entries carry no
		// description, hence the empty string.
		assertEquals(List.of("\u20a91000", "Gem 40", "", 5, 3), List.of(AInAppPurchase.getPrice("gem40"),
				AInAppPurchase.getTitle("gem40"), AInAppPurchase.getDescription("gem40"), AInAppPurchase.getType("gem40"),
				AInAppPurchase.getType("sword")));

		IapPlugin.paying = true;
		String[] gem = purchase("gem0", 1).split("\\|", -1);
		// On this store the payload "p1" and the signature come back empty, while the token starts
		// with TX and the purchase data is filled in.
		assertEquals(List.of("success", "gem0", "", "", "5", "0"), List.of(gem[0], gem[2], gem[3], gem[5], gem[6], gem[7]));
		assertTrue(gem[1].startsWith("TX") && !gem[4].isEmpty());
		assertTrue(purchase("sword", 1).startsWith("success|TX"));
		AInAppPurchase.confirm(gem[1], "gem0", 5);

		AInAppPurchase.destroy();
		AInAppPurchase.init(OBJECT, "tstore", false, "app key", IapHost.properties("TSTORE_SKU_MAPPING=sword;0910000|gem0;0900000\n"
				+ "IAP_MANAGED_ITEMS=sword\n"));
		next("onConnectionStatusChanged");
		AInAppPurchase.queryOwnedItems();
		// Only the non-consumable sword is expected, with flag 1 and a token other than its TX
		// purchase token; gem0 was confirmed before the restart.
		assertEquals("success|FAKE_0|sword||||3|1", next("onPurchaseResponse"));
	}

	@Test
	public void purchasesTheStoreCannotTakeFail() throws Exception {
		assertEquals("error|Subscriptions are not supported|gem0||||8|0", purchase("gem0", 8));
		assertEquals("error|Unknown SKU|axe||||1|0", purchase("axe", 1));
		assertEquals("error|Server error: Canceled|gem0||||5|0", purchase("gem0", 1));
		IapPlugin.paying = true;
		// Once sword is paid, a second purchase of it fails as already owned.
		purchase("sword", 1);
		assertEquals("error|Already owned|sword||||1|0", purchase("sword", 1));
	}

	@Test
	public void storeAnswersAreValidatedBeforeTheyAreUsed() throws Exception {
		List<String> seen = new ArrayList<>();
		IAPCallback callback = new IAPCallback(new ResultHandler<JSONResponse>() {
			public void onResult(JSONResponse result) {
				seen.add("result " + result.result().products()[0].id());
			}

			public void onError(Throwable error) {
				Throwable cause = error.getCause();
				// The InvalidDataException detail is appended only when it is the cause, which
				// exposes the path of the field that failed validation.
				seen.add(error.getMessage() + (cause instanceof JSONResponse.InvalidDataException ? ": " + cause.getMessage() : ""));
			}

			public void onDone() {
				seen.add("done");
			}
		});
		String head = "{\"api_version\":\"1\",\"identifier\":\"r1\",\"method\":\"request_product_info\",\"result\":";
		// Null and blank content both count as no content. A cut-off document fails parsing, and a
		// product without a name fails validation.
		callback.onResponse(new IapResponse(null));
		callback.onResponse(new IapResponse(" "));
		callback.onResponse(new IapResponse("{\"api_version\":"));
		callback.onResponse(new IapResponse(head + "{\"code\":\"0\",\"message\":\"ok\",\"product\":[{\"id\":\"1\",\"price\":\"9\",\"kind\":\"consumable\"}]}}"));
		callback.onResponse(new IapResponse(head + "{\"code\":\"9\",\"message\":\"down\"}}"));
		// An error from the SDK is reported by its code, E7, not by its message.
		callback.onError("r1", "E7", "no network");
		callback.onResponse(new IapResponse(head + "{\"code\":\"0\",\"message\":\"ok\",\"product\":[{\"id\":\"1\",\"name\":\"Gem\",\"price\":\"9\",\"kind\":\"consumable\"}]}}"));
		// "done" appears once, after the successful result: the failures before it neither called
		// onDone nor kept the same callback from reporting later answers.
		assertEquals(List.of("No content", "No content", "Failed to parse JSON response",
				"Invalid server response: result.product[0].name == null", "Server error: down", "Server error: E7", "result 1", "done"), seen);

		Bundle refused = new Bundle();
		refused.putInt("req.rescode", 3);
		assertEquals("Client error '3'", assertThrows(RequestFailedException.class, () -> RequestUtils.checkRequest(refused)).getMessage());
	}
}
