/*
 * Keeps one shared Chartboost instance in a static field and forwards ad, session, analytics and
 * lifecycle calls to it. Init checks the credentials, then posts setup to the UI thread, where the
 * instance is fetched, created, started and given a session. Every other method logs an error
 * instead of acting while the field is still null, and the field is only set once that posted
 * runnable has run.
 */
package com.nordanix.plugins;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

public class ChartBoostGlu
{
	/**
	 * Stays null until Init's UI-thread runnable runs; each method below checks it before use.
	 */
	private static Chartboost cb = null;
	
	public static void Init(final String AppID, final String AppSecret)
	{
		AAds.Log("ChartBoostGlu.Init(" + AppID + ",***)");
		
		// A null or empty ID or secret leaves cb null, so every later call only logs an error.
		if(AppID==null || AppID.equals("") || AppSecret==null || AppSecret.equals(""))
			{
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				AAds.LogError("**********                WARNING                **********");
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				AAds.LogError("ChartBoostGlu is disabled, because no AppID/AppSecret were passed in.");				
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				AAds.LogError("***********************************************************");
				return;			
			}
		
		// Init returns before this runs, so cb can still be null just after Init.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{				
					cb = Chartboost.sharedChartboost();
					cb.onCreate(UnityPlayer.currentActivity, AppID, AppSecret, null);
					cb.onStart(UnityPlayer.currentActivity);
					// Called after cb is assigned, so StartSession's null check passes here.
					StartSession();
				}
			});
	}
	
	public static void StartSession()
	{
		AAds.Log("ChartBoostGlu.StartSession()");		
		if(cb==null)
			AAds.LogError("ChartBoostGlu.StartSession() called before Init()");
		else
			cb.startSession();
	}

	public static void SendEvent(String eventName)
	{
		AAds.Log("ChartBoostGlu.SendEvent(" + eventName + ")");
		// Analytics goes through its own shared instance; cb is checked only as a sign that Init
		// has finished.
		if(cb==null)
			AAds.LogError("ChartBoostGlu.SendEvent called before Init()");
		else
			CBAnalytics.sharedAnalytics().trackEvent(eventName);
	}
	
	public static void Show(String location)
	{
		AAds.Log("ChartBoostGlu.Show(" + location + ")");
		if(cb==null)
			AAds.LogError("ChartBoostGlu.Show called before Init()");
		else
			cb.showInterstitial(location);
	}

	public static void OnDestroy()
	{
		AAds.Log("ChartBoostGlu.OnDestroy()");
		if(cb==null)
			AAds.LogError("ChartBoostGlu.StartSession() called before Init()");
		else
			cb.onDestroy(UnityPlayer.currentActivity);
	}	

	public static boolean onBackPressed()
	{
		// Reports the back press as not handled until Init has set cb.
		return cb==null? false : cb.onBackPressed();
	}
}
