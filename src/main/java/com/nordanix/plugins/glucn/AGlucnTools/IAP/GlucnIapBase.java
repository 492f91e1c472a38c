/*
 * Subclasses implement the SDK-specific members, and BuyComplete is the shared way back to Unity.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the billing adapters: Unity calls these members, and each purchase result goes back to
 * Unity's BuyComplete as "result|productId".
 */
public abstract class GlucnIapBase
{
	/**
	 * The Unity scene needs a game object with exactly this name to receive the messages.
	 */
	public static final String UNITY_GAME_OBJECT = "GlucnIap";

	public abstract String GetSdkName();

	public abstract boolean IsSdkRequiresExtraData();

	public abstract void Init(Activity activity);

	public abstract void UnInit(Activity activity);

	public abstract void BuyProduct(Activity activity, String productId, String productName, String[] data);

	public abstract boolean SdkIsExitSupported();

	public abstract boolean SdkIsSoundEnabled();

	public abstract void SdkViewMoreGame(Activity activity);

	public abstract void SdkExitGame(Activity activity);

	protected void BuyComplete(int result, String productId)
	{
		// Result 1 for product gem_pack is sent as "1|gem_pack", so Unity must split the message
		// on the bar.
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "BuyComplete", result + "|" + productId);
	}
}
