/*
 * Tests GlucnIap_CM against the GameInterface stub. setUp runs the launcher and initialises the
 * plugin with the activity left in UnityPlayer.currentActivity. Each billing is answered by
 * answerNextBilling, or otherwise fails. Results are read from the messages UnityMessages records
 * and from Robolectric's toast, log and dialog shadows.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.cmgame.billing.api.GameInterface;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlucnIap_CMTest {
	private final GlucnIap_CM iap = new GlucnIap_CM();
	private Activity activity;

	@Before
	public void setUp() {
		Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		activity = UnityPlayer.currentActivity;
		iap.Init(activity);
	}

	@Test
	public void paidOneTimeProductStaysBought() {
		GameInterface.answerNextBilling(GameInterface.BILLING_SUCCESS);
		// The extras are the one-time flag and the billing index. With "true" a paid purchase
		// sticks, so the second buy reports 0 although no answer was set, and it shows no toast.
		iap.BuyProduct(activity, "gems", "Gems", new String[] {"true", "001"});
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertEquals("GlucnIap.BuyComplete: 0|gems", UnityMessages.last());

		ShadowToast.reset();
		iap.BuyProduct(activity, "gems", "Gems", new String[] {"true", "001"});
		assertEquals("GlucnIap.BuyComplete: 0|gems", UnityMessages.last());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void unpaidCancelledAndBadPayloadFail() {
		GameInterface.answerNextBilling(GameInterface.BILLING_SUCCESS);
		iap.BuyProduct(activity, "coins", "Coins", new String[] {"false", "002"});
		// With "false" nothing is kept, so the repeat meets the default failure and reports -2. A
		// cancel reports -1, and extras without a billing index also give -2.
		iap.BuyProduct(activity, "coins", "Coins", new String[] {"false", "002"});
		GameInterface.answerNextBilling(GameInterface.BILLING_CANCELLED);
		iap.BuyProduct(activity, "coins", "Coins", new String[] {"true", "003"});
		iap.BuyProduct(activity, "coins", "Coins", new String[] {"true"});
		assertEquals(List.of("GlucnIap.BuyComplete: 0|coins", "GlucnIap.BuyComplete: -2|coins",
				"GlucnIap.BuyComplete: -1|coins", "GlucnIap.BuyComplete: -2|coins"), UnityMessages.all());
	}

	@Test
	public void sdkExtrasRunInTheApplicationThatLoadedTheNativeLibrary() {
		// Robolectric builds the application class the manifest names, which this expects to be
		// CmgameApplication.
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		assertEquals("cm", iap.GetSdkName());
		assertTrue(iap.SdkIsSoundEnabled());
		assertTrue(iap.SdkIsExitSupported());
		iap.SdkViewMoreGame(activity);
		// viewMoreGames in the stub only logs, so one entry under its tag shows the call went
		// through; exit shows a dialog.
		assertEquals(1, ShadowLog.getLogsForTag(GameInterface.TAG).size());
		iap.SdkExitGame(activity);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
