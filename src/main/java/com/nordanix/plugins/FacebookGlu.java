/*
 * Static entry points that Unity calls to drive Facebook login, posting, app requests and FQL
 * queries through one FacebookImpl. Init records the Unity game object name and posts the creation
 * of that FacebookImpl to the activity's UI thread. Until that runnable has run, every other
 * method finds no instance, logs an error and returns a default. Lifecycle calls are passed on
 * unchanged, while the data methods also require IsLoggedIn. Request and Post copy the caller's
 * Map into a Bundle of string pairs, emptying the Map as they go.
 */
package com.nordanix.plugins;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

public class FacebookGlu
{
	/**
	 * Written on the UI thread by Init's runnable and read by whatever thread calls these methods;
	 * volatile makes the new instance visible to those threads.
	 */
	private static volatile FacebookImpl instance = null;
	private static String unityGameObjectName;
	
	//INIT METHODS
	public static void Init( String inUnityGameObjectName )
	{
		ASocial.Log( "FacebookGlu.Init()" );

		// A null or empty name keeps the one from an earlier call, so Init("") after
		// Init("Facebook") still sends to "Facebook".
		if (inUnityGameObjectName != null && !inUnityGameObjectName.equals("") )
		{
			unityGameObjectName = inUnityGameObjectName;
		}
		// Checked on the calling thread, but the instance is only set once the posted runnable
		// runs, so two quick Init calls can each post one.
		if ( instance == null )
		{
			UnityPlayer.currentActivity.runOnUiThread( 
			        new Runnable()
			        {
						public void run()
						{
							// A second Init posted before this ran finds the instance made here.
							if ( instance != null )
							{
								return;
							}
							instance = new FacebookImpl();
							// The static name is read when the runnable runs, so a name set by a
							// later Init before then is the one passed.
							instance.Init(unityGameObjectName);
						}
					} );
		}
	}

	public static void onDestroy()
	{
		ASocial.Log( "FacebookGlu.onDestroy()" );
		if ( instance == null )
		{
			ASocial.LogError("onDestroy() called before Init()");
		}
		else
		{
			instance.onDestroy();
		}
	}
	
	public static void onResume()
	{
		ASocial.Log( "FacebookGlu.onResume()" );
		if ( instance == null )
		{
			ASocial.LogError("onResume() called before Init()");
		}
		else
		{
			instance.onResume();
		}
	}
	
	public static void onPause()
	{
		ASocial.Log( "FacebookGlu.onPause()" );
		if ( instance == null )
		{
			ASocial.LogError("onPause() called before Init()");
		}
		else
		{
			instance.onPause();
		}
	}
	
	public static void onSaveInstanceState( Bundle outState )
	{
		ASocial.Log( "FacebookGlu.onSaveInstanceState(" + outState + ")" );
		if ( instance == null )
		{
			ASocial.LogError("onSaveInstanceState() called before Init()");
		}
		else
		{
			instance.onSaveInstanceState(outState);
		}
	}

	public static void onActivityResult( int requestCode, int responseCode, Intent data )
	{
		ASocial.Log( "onActivityResult( "
				+ requestCode + ", "
				+ responseCode + ", "
				+ ( data == null ? "null" : data.getAction() ) + " )" );
		
		// Unlike the other lifecycle calls, a result that arrives before Init is dropped without
		// an error log.
		if ( instance != null )
		{
			instance.onActivityResult(requestCode, responseCode, data);
		}
	}
	
	
	//Facebook wrapper methods
	public static String GetAppID()
	{
		ASocial.Log( "FacebookGlu.GetAppID()" );
		String ret = "";
		
		// Returns "" when not initialised or not logged in; otherwise the value stored in
		// FacebookImpl.
		if (instance != null && IsLoggedIn() )
		{
			ret = instance.GetAppID();
		}
		else
		{
			ASocial.LogError("GetAppID() called before Init() OR user not logged in.");
		}
		return ret;
	}
	
	public static boolean IsLoggedIn()
	{
		ASocial.Log( "FacebookGlu.IsLoggedIn()" );
		boolean ret = false;
		
		if ( instance == null )
		{
			ASocial.LogError("IsLoggedIn() called before Init()");
		}
		else if ( Session.getActiveSession().isOpened() )
		{
			ret = true;
		}
		return ret;
	}
	
	public static void Login()
	{
		ASocial.Log("FacebookGlu.Login()");
		if ( instance == null )
		{
			ASocial.LogError("Login() called before Init()");
		}
		else
		{
			instance.Login();
		}
	}
	
	public static void Logout()
	{
		ASocial.Log("FacebookGlu.Logout()");
		if ( instance == null )
		{
			ASocial.LogError("Logout() called before Init()");
		}
		else
		{
			instance.Logout();
		}
	}

	public static void Request(boolean showDialog,Map inParams)
	{
		ASocial.Log("FacebookGlu.Request(" + showDialog + ",params)");
		if ( instance == null || !IsLoggedIn())
		{
			ASocial.LogError("Request() called before Init() OR user not logged in.");
		}
		else
		{
    		// Each key and value is cast to String, so a non-string entry throws
    		// ClassCastException; it.remove() deletes each entry, leaving the caller's map empty
    		// when the loop ends.
    		Iterator it = inParams.entrySet().iterator();		
			Bundle params = new Bundle();
			Map.Entry pairs = null;
			while( it.hasNext() )
			{
				pairs = (Map.Entry) it.next();
				params.putString((String)pairs.getKey(), (String)pairs.getValue());
				
				if ( ASocial.DEBUG && params != null )
		        {
		        	ASocial.Log("Key:" + pairs.getKey() + " | Value:" + pairs.getValue());
		        }
		        it.remove();
		    }
			instance.Request(showDialog, params);
		}
	}
	
	public static void Post(Map inParams, boolean showFeedDialog)
	{
		ASocial.Log("FacebookGlu.Post( params )");
		if ( instance != null && IsLoggedIn())
		{
    		// Same conversion as in Request: every pair is cast to String and the caller's map is
    		// emptied entry by entry.
    		Iterator it = inParams.entrySet().iterator();
			Map.Entry pairs = null;
			Bundle params = new Bundle();
			while( it.hasNext() )
			{
				pairs = (Map.Entry) it.next();
				params.putString((String)pairs.getKey(), (String)pairs.getValue());
				
				if ( ASocial.DEBUG && inParams != null )
		        {
		        	ASocial.Log("Key:" + pairs.getKey() + " | Value:" + pairs.getValue());
		        }
		        it.remove();
		    }
			instance.Post(params, showFeedDialog);
		}
		else
		{
			ASocial.LogError("Post() called before Init() OR user not logged in.");
		}
	}
	
	public static String GetUserInfo(String inKey) 
	{
		ASocial.Log("FacebookGlu.GetUserInfo( " + inKey + " )");
		String ret = "";

		if (instance != null && IsLoggedIn())
		{
			// Only a failed guard yields ""; past it, the result is null for a key FacebookImpl
			// has not stored.
			ret = instance.GetUserInfo(inKey);
		} 
		else
		{
			ASocial.LogError("GetUserInfo() called before Init() OR user not logged in.");
		}
		return ret;
	}
	
	public static void FQLQuery(String inQuery)
	{
		ASocial.Log("FacebookGlu.FQLQuery( " + inQuery + " )");
		
		if (instance != null && IsLoggedIn())
		{
			// FQLQuery is static on FacebookImpl, so the instance serves only as a guard here;
			// rows arrive later through the "onFQLQueryComplete" message.
			FacebookImpl.FQLQuery(inQuery);
		}
		else
		{
			ASocial.LogError("FQLQuery() called before Init() OR user not logged in.");
		}
	}
}
