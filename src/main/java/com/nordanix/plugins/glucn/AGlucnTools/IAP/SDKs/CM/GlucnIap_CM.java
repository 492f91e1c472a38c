/*
 * Connects the shared in-app purchase base to the GameInterface billing SDK: Init keeps the
 * activity and initializes the SDK, and BuyProduct either reports an already-activated one-time
 * product as bought or starts billing and maps the SDK result to BuyComplete codes. Sound,
 * more-games and exit calls pass straight to GameInterface.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CM;

import android.app.Activity;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;

public class GlucnIap_CM extends GlucnIapBase
{
	public static final String SDK_NAME = "cm";

	private Activity activity;
	

	@Override
	public String GetSdkName() { return SDK_NAME; }

	@Override
	public boolean IsSdkRequiresExtraData(){ return false; }

	@Override
	public void Init(Activity activity)
	{
		// The stored activity is used later for result toasts, so Init must run before any
		// purchase completes.
		this.activity = activity;
		GameInterface.initializeApp(activity);
	}

	@Override
	public void UnInit(Activity activity)
	{
		
	}

	@Override
	public void BuyProduct(final Activity activity, final String productId, final String productName, String[] data)
	{
		// Payload must hold at least two entries, data[0] parsed as the one-time flag and data[1]
		// as the billing index; otherwise the purchase fails at once with -2.
		if (data == null || data.length < 2)
		{
			Debug.w("GlucnIap_CM.BuyProduct: Invalid payload data.");
			BuyComplete(-2, productId);
			return;
		}
		
		// Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes" mean a
		// repeatable purchase.
		final boolean onlyPayOneTime = Boolean.valueOf(data[0]);
		final String indexStr = data[1];
		
		Debug.w(String.format("GlucnIap_CM.BuyProduct: onlyPayOneTime = '%s', indexStr = '%s'", onlyPayOneTime, indexStr));
		
		// A one-time product whose activate flag is already set reports success without billing
		// again.
		if (onlyPayOneTime && GameInterface.getActivateFlag(indexStr))
		{
			Debug.w("GlucnIap_CM.BuyProduct: Product already purchased. Return with success.");
			BuyComplete(0, productId);
		}
		else
		{
			GameInterface.doBilling(activity, true, !onlyPayOneTime, indexStr, new GameInterface.IPayCallback()
			{
				public void onResult(int resultCode, String billingIndex, Object obj) 
			 	{
			 		// 1 = success, 2 = failure, 3 = cancelled by user
			 		switch (resultCode) 
			 		{
			 		case 1: 
			 			Toast.makeText(GlucnIap_CM.this.activity, "购买成功", Toast.LENGTH_SHORT).show();
						BuyComplete(0, productId);	
			 		
			 		break;
			 		case 2: 
			 		   
			 			Toast.makeText(GlucnIap_CM.this.activity, "购买失败", Toast.LENGTH_SHORT).show();
			 			BuyComplete(-2, productId);
			 		
			 		break;
			 		case 3:
			 			
			 			Toast.makeText(GlucnIap_CM.this.activity, "取消购买", Toast.LENGTH_SHORT).show();
					BuyComplete(-1, productId);
			 		break;
			 		default:
			 		break;
			 		}
			 	}
			});

		}
	}
	
	@Override
	public boolean SdkIsExitSupported()
	{
		return true;
	} 

	@Override
	public boolean SdkIsSoundEnabled()
	{
		return GameInterface.isMusicEnabled();
	}
	
	@Override
	public void SdkViewMoreGame(Activity activity)
	{
		GameInterface.viewMoreGames(activity);
	}
	
	@Override
	public void SdkExitGame(Activity activity)
	{
		GameInterface.exit(activity, new GameInterface.GameExitCallback() {
			@Override
			public void onCancelExit() {
			}
			
			@Override
			public void onConfirmExit() {
			}
		});
	}
}
