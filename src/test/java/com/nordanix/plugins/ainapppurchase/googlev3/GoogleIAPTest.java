package com.nordanix.plugins.ainapppurchase.googlev3;

import static com.nordanix.plugins.ainapppurchase.IapHost.OBJECT;
import static com.nordanix.plugins.ainapppurchase.IapHost.await;
import static com.nordanix.plugins.ainapppurchase.IapHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IapHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
	private UnityLauncherActivity activity;
	private StandInBillingService store;
	private String properties;

	@Before
	public void setUp() throws Exception {
		activity = IapHost.start();
		store = IapHost.bindBillingService();
		// gem00 is listed as managed here, which is why it reports type 3 while the other gems
		// report 5.
		properties = IapHost.properties("IAP_MANAGED_ITEMS=Sword|gem00\n");
	}

	/**
	 * Waits for the connection message before returning;
	 * aTokenWhoseConsumeFailedIsConsumedOnTheNextConnection shows that a call made before that
	 * message behaves differently.
	 */
	private void connect() throws Exception {
		AInAppPurchase.init(OBJECT, "google", false, StandInBillingService.PUBLIC_KEY, properties);
		assertEquals("success|true|", next("onConnectionStatusChanged"));
	}

	/** Plays the store's purchase screen that requestPurchase opened; returns the answer's fields. */
	private String[] buy(String sku, String payload, String signature) throws Exception {
		AInAppPurchase.requestPurchase(sku, 1, payload);
		Intent[] screen = new Intent[1];
		// The purchase screen is started asynchronously, so this polls until Robolectric records
		// the started activity; the one-element array lets the lambda hand the intent out.
		await(() -> (screen[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Activity purchase = Robolectric.buildActivity(StandInBillingService.PurchaseScreen.class, screen[0]).create().get();
		Intent result = shadowOf(purchase).getResultIntent();
		if (signature != null) {
			result.putExtra("INAPP_DATA_SIGNATURE", signature);
		}
		// The result goes back to the launcher under the request code of the plugin's last
		// intent-sender launch, as the system would deliver it once the purchase screen finishes.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				shadowOf(purchase).getResultCode(), result);
		// The limit -1 keeps empty fields, so every answer splits into the same eight positions:
		// status, token or message, sku, payload, purchase JSON, signature, type, and a flag that
		// is 0 for a new purchase and 1 for an owned-item replay.
		return next("onPurchaseResponse").split("\\|", -1);
	}

	private static List<String> fields(String[] answer, int... indexes) {
		List<String> fields = new ArrayList<>();
		for (int i : indexes) {
			fields.add(answer[i]);
		}
		return fields;
	}

	@Test
	public void connectsAndReadsItemsQueriedInBatches() throws Exception {
		List<String> skus = new ArrayList<>();
		// 21 in-app SKUs exceed a batch of 20, so gem20 only comes back if the second in-app batch
		// is read.
		for (int i = 0; i < 21; i++) {
			skus.add(String.format("gem%02d", i));
			store.addItem(skus.get(i), "inapp", "$" + i, "Gem " + i, "A gem");
		}
		store.addItem("vip", "subs", "$5", "VIP", "Monthly");
		skus.add("vip");
		connect();
		assertEquals("true", next("onBillingSupported"));
		assertEquals("true", next("onSubscriptionSupported"));

		AInAppPurchase.queryStoreItems(true, skus.toArray(new String[0]));
		String answer = next("onQueryStoreItemsResponse");
		// Compared as sets because the order of the batched answer is not checked; the text after
		// "success|" is the comma-joined SKUs found.
		assertEquals(new HashSet<>(skus), new HashSet<>(Arrays.asList(answer.substring("success|".length()).split(","))));
		assertEquals(List.of("$20", "Gem 20", "A gem"),
				List.of(AInAppPurchase.getPrice("gem20"), AInAppPurchase.getTitle("gem20"), AInAppPurchase.getDescription("gem20")));
		// 3 for gem00 comes from the managed-items property, 5 for an ordinary in-app item, 8 for
		// a subscription and 0 for a SKU the store never listed.
		assertEquals(List.of(3, 5, 8, 0), List.of(AInAppPurchase.getType("gem00"), AInAppPurchase.getType("gem01"),
				AInAppPurchase.getType("vip"), AInAppPurchase.getType("axe")));
	}

	@Test
	public void purchasesAreVerifiedConsumedWhenConfirmedAndListedAsOwned() throws Exception {
		for (String sku : List.of("gem", "sword", "shield", "crown")) {
			store.addItem(sku, "inapp", "$1", sku, sku);
		}
		connect();
		store.setPaying(true);
		String[] gem = buy("gem", "p1", null);
		assertEquals(List.of("success", "gem", "p1", "5", "0"), fields(gem, 0, 2, 3, 6, 7));
		assertEquals(gem[1], new JSONObject(gem[4]).getString("purchaseToken"));

		// gem's signature does not match sword's purchase data, so verification answers "reject".
		String[] sword = buy("sword", "p2", gem[5]);
		assertEquals(List.of("reject", "sword", "p2", "3", "0"), fields(sword, 0, 2, 3, 6, 7));
		buy("shield", "p3", null);
		buy("crown", "p4", null);
		// With paying off, the same flow comes back as a user cancel with response 1 and empty
		// fields.
		store.setPaying(false);
		assertEquals("cancel|Purchase canceled - Response: 1:User Canceled|||||0|0", String.join("|", buy("gem", "p5", null)));

		AInAppPurchase.confirm(gem[1], "gem", 5);
		await(() -> !store.getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString().contains(gem[1]));
		AInAppPurchase.queryOwnedItems();
		List<String> owned = new ArrayList<>();
		// Exactly three owned answers are read. gem was consumed, while the rejected sword and the
		// unconfirmed shield and crown are still held by the store. They come back with flag 1, in
		// the order they were bought.
		for (int i = 0; i < 3; i++) {
			owned.add(String.join("|", fields(next("onPurchaseResponse").split("\\|"), 0, 2, 3, 6, 7)));
		}
		assertEquals(List.of("success|sword|p2|3|1", "success|shield|p3|5|1", "success|crown|p4|5|1"), owned);
	}

	@Test
	public void aTokenWhoseConsumeFailedIsConsumedOnTheNextConnection() throws Exception {
		store.addItem("gem", "inapp", "$1", "Gem", "A gem");
		connect();
		store.setPaying(true);
		String token = buy("gem", "p1", null)[1];

		// A second init is issued and confirm is called before its connection message is read, so
		// the token lands in the plugin's unconsumed table instead of being consumed at once.
		AInAppPurchase.init(OBJECT, "google", false, StandInBillingService.PUBLIC_KEY, properties);
		AInAppPurchase.confirm(token, "gem", 5);
		SQLiteDatabase db = AInAppPurchase.getDatabase();
		await(() -> DatabaseUtils.queryNumEntries(db, "unconsumed") == 1, false);
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0).contains(token));

		// Once the new connection reports success, the recorded token is consumed and its row
		// removed, which empties the store's list.
		assertEquals("success|true|", next("onConnectionStatusChanged"));
		await(() -> DatabaseUtils.queryNumEntries(db, "unconsumed") == 0);
		assertEquals(List.of(), store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
	}

	@Test
	public void itemsAreAskedTwentyAtATimeOfEachTypeAndAFailedBatchFailsTheQuery() throws Exception {
		List<String> asked = new ArrayList<>();
		// The proxy answers every call as getSkuDetails, taking the item type from args[2] and the
		// SKU bundle from args[3]; each batch gets back one detail, for its first SKU.
		IInAppBillingService service = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInAppBillingService.class }, (proxy, method, args) -> {
					List<String> skus = ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST");
					asked.add(args[2] + " " + skus.size());
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", skus.contains("bad") ? 6 : 0);
					answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(List.of("{\"productId\":\"" + skus.get(0) + "\"}")));
					return answer;
				});
		List<String> skus = new ArrayList<>();
		for (int i = 0; i < 45; i++) {
			skus.add("sku" + i);
		}
		StoreItemsResult[] result = new StoreItemsResult[1];
		// run() is called here and result[0] is read right after, so the callback must have fired
		// by the time run returns.
		new QueryStoreItemsTask(skus, service, "app", r -> result[0] = r).run();
		// 45 SKUs make batches of 20, 20 and 5, and each batch is asked once as inapp and once as
		// subs before the next one.
		assertEquals(List.of("inapp 20", "subs 20", "inapp 20", "subs 20", "inapp 5", "subs 5"), asked);
		// sku0, sku20 and sku40 are the first SKUs of the three batches, the only ones the proxy
		// details.
		assertEquals(Set.of("sku0", "sku20", "sku40"), result[0].getItems().keySet());

		skus.set(44, "bad");
		new QueryStoreItemsTask(skus, service, "app", r -> result[0] = r).run();
		// "bad" sits in the last batch; its response 6 fails the whole query, and no partial item
		// map is kept.
		assertEquals("getSkuDetails() Failed: 6:Error", result[0].getException().getMessage());
		assertNull(result[0].getItems());
	}

	@Test
	public void onlyDataSignedWithTheKeyIsVerifiedAndAnEmptySignatureOnlyInDebug() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String key = android.util.Base64.encodeToString(keys.getPublic().getEncoded(), android.util.Base64.NO_WRAP);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("data".getBytes());
		String signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, "data", signature));
		// A signature that is not Base64 gives false rather than an exception, while a key that
		// cannot be decoded throws IllegalArgumentException.
		assertFalse(Security.verifyPurchase(key, "data", "not base64!"));
		// DEBUG is a static flag that decides whether an empty signature passes; this test leaves
		// it true.
		AInAppPurchase.DEBUG = false;
		assertFalse(Security.verifyPurchase(key, "data", ""));
		AInAppPurchase.DEBUG = true;
		assertTrue(Security.verifyPurchase(key, "data", ""));
		assertThrows(IllegalArgumentException.class, () -> Security.verifyPurchase("not a key", "data", signature));
	}
}
