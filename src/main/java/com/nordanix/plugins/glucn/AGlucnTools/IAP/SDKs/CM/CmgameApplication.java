/*
 * Loads the native library "megjb" when this Application subclass is created.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CM;

import android.app.Application;

public class CmgameApplication extends Application {

	@Override
	public void onCreate() 
	{
		System.loadLibrary("megjb");
	}
}
