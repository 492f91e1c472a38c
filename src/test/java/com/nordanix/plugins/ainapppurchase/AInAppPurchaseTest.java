/*
 * Robolectric tests of AInAppPurchase, run through IapHost. Each test starts the Unity activity,
 * initialises the plug-in with a store name and a testing flag, and reads the "|"-joined replies
 * from the onPurchaseResponse messages in order. The sandboxed-purchase helper plays the whole
 * round trip: the request starts SandboxedPurchaseActivity for a result, the test presses one of
 * its buttons, and it hands the result back to the Unity activity. A final test checks how
 * MiscUtils.adjustTypes marks SKUs as managed from an encrypted properties file.
 */
package com.nordanix.plugins.ainapppurchase;

import static com.nordanix.plugins.ainapppurchase.IAPType.INAPPPURCHASE;
import static com.nordanix.plugins.ainapppurchase.IAPType.INAPPPURCHASE_MANAGED;
import static com.nordanix.plugins.ainapppurchase.IAPType.INAPPPURCHASE_UNMANAGED;
import static com.nordanix.plugins.ainapppurchase.IAPType.SUBSCRIPTION;
import static com.nordanix.plugins.ainapppurchase.IapHost.OBJECT;
import static com.nordanix.plugins.ainapppurchase.IapHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.R;
import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AInAppPurchaseTest {
	/**
	 * Each call reads the next onPurchaseResponse through IapHost.next, so it can run several
	 * times within one test.
	 */
	private static String sandboxedPurchase(UnityLauncherActivity activity, String button) throws Exception {
		AInAppPurchase.requestSandboxedPurchase("gem", 1, "p1");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		SandboxedPurchaseActivity screen = Robolectric.buildActivity(SandboxedPurchaseActivity.class, started.intent).setup().get();
		Map<String, Integer> buttons = Map.of("buy", R.id.sandbox_purchase_buy_button, "cancel",
				R.id.sandbox_purchase_cancel_button, "error", R.id.sandbox_purchase_error_button);
		// "back" takes the screen's back-press path instead of a button.
		if (button.equals("back")) {
			screen.onBackPressed();
		} else {
			screen.findViewById(buttons.get(button)).performClick();
		}
		// Robolectric does not pass the result back by itself, so the screen's result code and
		// intent are handed to the Unity activity here.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return next("onPurchaseResponse");
	}

	@Test
	public void sandboxedPurchaseAnswersEachButtonInTestingModeOnly() throws Exception {
		UnityLauncherActivity activity = IapHost.start();
		AInAppPurchase.init(OBJECT, "none", true, null, null);
		String bought = sandboxedPurchase(activity, "buy");
		// A bought item carries the SKU, the payload "p1", an order JSON and "signature", ending
		// with the same "|1|2" as the other replies.
		assertTrue(bought, bought.startsWith("success||gem|p1|{ \"orderId\"") && bought.endsWith("|signature|1|2"));
		assertEquals("cancel|null|gem||||1|2", sandboxedPurchase(activity, "cancel"));
		assertEquals("error||gem||||1|2", sandboxedPurchase(activity, "error"));
		assertEquals("cancel|null|gem||||1|2", sandboxedPurchase(activity, "back"));

		AInAppPurchase.init(OBJECT, "none", false, null, null);
		// With the testing flag false, the same buy button is answered with the release error
		// instead.
		assertEquals("error|Sandboxed item in release|gem||||1|2", sandboxedPurchase(activity, "buy"));
	}

	@Test
	public void aPurchaseWithAnUnknownStoreIsNotInitialized() throws Exception {
		IapHost.start();
		AInAppPurchase.init(OBJECT, "nostore", false, null, null);
		AInAppPurchase.requestPurchase("gold", 1, "p1");
		// An unknown store name leaves the plug-in uninitialised, and the request is answered with
		// an error and not dropped.
		assertEquals("error|IAP is not initialized|gold||||1|0", next("onPurchaseResponse"));
	}

	@Test
	public void managedItemsAreTheListedSkusInAnyCase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> skus = List.of("Gem", "sword", "potion", "vip");
		List<IAPType> types = List.of(INAPPPURCHASE, INAPPPURCHASE, INAPPPURCHASE, SUBSCRIPTION);
		// The listed "gem|SWORD" matches "Gem" and "sword" regardless of case, so both become
		// managed. "potion" is not listed and becomes unmanaged, and the subscription "vip" keeps
		// its type.
		PropertiesHelper listed = new PropertiesHelper(context, new File(IapHost.properties("IAP_MANAGED_ITEMS=gem|SWORD\n")));
		assertEquals(List.of(INAPPPURCHASE_MANAGED, INAPPPURCHASE_MANAGED, INAPPPURCHASE_UNMANAGED, SUBSCRIPTION),
				MiscUtils.adjustTypes(listed, skus, types));
		PropertiesHelper none = new PropertiesHelper(context, new File(context.getFilesDir(), "missing"));
		// With no properties file, no SKU is listed, so every in-app item becomes unmanaged.
		assertEquals(List.of(INAPPPURCHASE_UNMANAGED, INAPPPURCHASE_UNMANAGED, INAPPPURCHASE_UNMANAGED, SUBSCRIPTION),
				MiscUtils.adjustTypes(none, skus, types));
	}
}
