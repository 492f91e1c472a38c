/*
 * Static hub for the social plugins that holds a debug switch, the saved instance bundle and the
 * activity callbacks, passing those callbacks on to PlayGameServicesGlu and FacebookGlu. Init
 * should run first, because it sets DEBUG, and Log and LogError check DEBUG on every call. The
 * bundle given to SetBundleInstance is stored in a public static field.
 */
package com.nordanix.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ASocial {
	public static final int RC_RESOLVE 							= 9001;
    public static final int RC_UNUSED 							= 9002;
    public static final int RC_SELECT_PLAYERS 					= 10000;
    public static final int RC_CHOOSE_MATCH 					= 10001;

    
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE 	= 0x7f99;
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 	= 0xface;
	
	public static boolean DEBUG = false;
	public static Bundle mSavedInstanceState = null;
	public static final String SHAREDPREF_NAME = "asocial";
	private static final String VERSION = "3.0.1";
	
	public static void Init(boolean arg_DEBUG)
	{
		// Debug turns on if the argument is true or if a .gludebug file exists at the root of
		// external storage.
		DEBUG = arg_DEBUG || (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists());
		Log("ASocial Version: " + VERSION);
	}
	
	public static void SetBundleInstance(Bundle savedInstanceState)
	{
		mSavedInstanceState = savedInstanceState;
	}
	
	public static void Log(String msg)
	{
		if (DEBUG)
		{
			Log.d("ASocial", msg);
		}
	}
	
	public static void LogError(String errMsg)
	{
		if (DEBUG) {
			Log.e("ASocial", errMsg);
		}
	}
	
	public static void onStart()
	{
		// Only logs, while onStop and onResume forward to PlayGameServicesGlu.
		Log("ASocial.onStart()");	
	}
	
	public static void onStop()
	{
		PlayGameServicesGlu.onStop();
	}
	
	public static void onResume()
	{
		PlayGameServicesGlu.onResume();
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code picks the receiver: the four RC_ codes go to PlayGameServicesGlu, the
		// two Facebook codes go to FacebookGlu, and any other code is dropped.
		switch (requestCode) {
		case RC_RESOLVE:
		case RC_UNUSED:
		case RC_SELECT_PLAYERS:
		case RC_CHOOSE_MATCH:
			PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
			break;
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
			FacebookGlu.onActivityResult(requestCode, resultCode, data);
			break;	
		default:
			break;
		}
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		FacebookGlu.onSaveInstanceState(outState);
	}
}
