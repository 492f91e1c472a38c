/*
 * A Robolectric test of the "amazon" store path in AInAppPurchase. It fills PurchasingManager's
 * static catalogue, owned set, paying flag and user id, then initialises the plug-in. It checks in
 * turn the connection messages, the store item query, purchases, and the owned-items listing, all
 * read in order through IapHost.next.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import static com.nordanix.plugins.ainapppurchase.IapHost.OBJECT;
import static com.nordanix.plugins.ainapppurchase.IapHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Item.ItemType;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IapHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
	@Test
	public void connectsListsItemsBuysAndListsOwnedItemsPageByPage() throws Exception {
		IapHost.start();
		// These fields are static, so they must be reset before each use.
		PurchasingManager.catalogue.clear();
		PurchasingManager.owned.clear();
		PurchasingManager.paying = false;
		PurchasingManager.userId = "user-1";
		for (Item item : List.of(new Item("gem", ItemType.CONSUMABLE, "$0.99", "Gem", "A gem"),
				new Item("sword", ItemType.ENTITLED, "$1.99", "Sword", "Sharp"),
				new Item("shield", ItemType.ENTITLED, "$2.99", "Shield", "Hard"),
				new Item("vip", ItemType.SUBSCRIPTION, "$4.99", "VIP", "Monthly"))) {
			PurchasingManager.catalogue.put(item.getSku(), item);
		}
		AInAppPurchase.init(OBJECT, "amazon", false, "app key", "secret");
		assertEquals("success|true|", next("onConnectionStatusChanged"));
		// Billing and subscription support are first reported false and only then true, followed
		// by the user id and the connection status.
		assertEquals(List.of("IAP.onBillingSupported: false", "IAP.onSubscriptionSupported: false", "IAP.onBillingSupported: true",
				"IAP.onSubscriptionSupported: true", "IAP.onGetUserIdResponse: user-1", "IAP.onConnectionStatusChanged: success|true|"),
				UnityMessages.all());

		AInAppPurchase.queryStoreItems(true, new String[] { "gem", "sword", "vip", "axe" });
		String items = next("onQueryStoreItemsResponse");
		// Compared as sets, so the order of the listing does not matter; "axe", which is missing
		// from the catalogue, is still listed.
		assertEquals(Set.of("gem", "sword", "vip", "axe"), Set.of(items.substring("success|".length()).split(",")));
		assertEquals(List.of("$1.99", "Sword", "Sharp"),
				List.of(AInAppPurchase.getPrice("sword"), AInAppPurchase.getTitle("sword"), AInAppPurchase.getDescription("sword")));
		// "axe", which is missing from the catalogue, gets type 0.
		assertEquals(List.of(5, 3, 8, 0), List.of(AInAppPurchase.getType("gem"), AInAppPurchase.getType("sword"),
				AInAppPurchase.getType("vip"), AInAppPurchase.getType("axe")));

		AInAppPurchase.requestPurchase("gem", 5, "p1");
		// While paying is false, the purchase fails, and the reply still ends with "|2".
		assertEquals("error|Request failed|||||0|2", next("onPurchaseResponse"));
		PurchasingManager.paying = true;
		AInAppPurchase.requestPurchase("gem", 5, "p1");
		// The -1 limit keeps empty fields, so the indexes stay fixed even when the middle fields
		// are blank.
		String[] gem = next("onPurchaseResponse").split("\\|", -1);
		assertEquals(List.of("success", "gem", "", "", "5", "2"), List.of(gem[0], gem[2], gem[3], gem[5], gem[6], gem[7]));
		// Field 1 holds the purchase token, which must also appear in the receipt JSON in field 4.
		assertTrue(gem[4], gem[4].contains("\"sku\":\"gem\"") && gem[4].contains("\"purchaseToken\":\"" + gem[1] + "\""));

		for (String sku : List.of("sword", "shield", "vip")) {
			AInAppPurchase.requestPurchase(sku, 0, "");
			// Each reply is read here, so the owned-items replies below start at the next unread
			// index.
			next("onPurchaseResponse");
		}
		AInAppPurchase.queryOwnedItems();
		List<String> owned = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Without -1 the split drops trailing empty fields, so the last two fields are taken
			// from the end of the list.
			List<String> fields = Arrays.asList(next("onPurchaseResponse").split("\\|"));
			owned.add(fields.get(2) + " " + fields.get(fields.size() - 2) + " " + fields.get(fields.size() - 1));
		}
		// The consumable gem is not among the owned items; only the three entitlements and the
		// subscription bought above appear.
		assertEquals(List.of("sword 3 3", "shield 3 3", "vip 8 3"), owned);
	}
}
