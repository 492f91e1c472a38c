package com.nordanix.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.plus.PlusClient;
import com.unity3d.player.UnityPlayer;

import java.util.Vector;

/**
 * Connects the requested Play services clients one at a time, in the order games, plus, appstate.
 * Each onConnected starts the next client, and once all are connected the subclass's
 * onSignInSucceeded runs. Every failure path ends in onSignInFailed.
 */
public abstract class BaseGameImpl implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnSignOutCompleteListener
{

	/**
	 * Bit flags combined with |. CLIENT_ALL is 0x07.
	 */
	public static final int  CLIENT_NONE      = 0x00;
	public static final int  CLIENT_GAMES     = 0x01;
	public static final int  CLIENT_PLUS      = 0x02;
	public static final int  CLIENT_APPSTATE  = 0x04;
	public static final int  CLIENT_ALL       = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;
	
	/** The title of the sign-in error dialog. */
	private static final String DIALOG_SIGNIN_ERROR_TITLE = "Sign-in error";
	/** Name of the Unity game object that receives messages from this class. */
	public static String unityGameObjectName = null;
	/** Whether automatic games sign-in should be  performed after the activity's onStart() method is called. */
	public static boolean mAutoSignIn 	= true;
	/** Whether onStop() was called on the activity. */
	public static boolean mOnStopCalled = false;
	/** Whether onStart() should begin a user-initiated sign-in. */
	protected static boolean mBeginSignIn = false;
	public static BaseGameImpl instance = null;
	/** Whether onSignInFailed() has been called at least once. */
	boolean mHasSignInFailedAlreadyCalled;
	/** The invitation ID we got from the invitation. */
	String mInvitationId;
	/** The OAuth scopes requested for the enabled clients. */
	String[] mScopes;
	/** Set this to true if your game uses Google Play Game Services. */
	protected boolean mGamesEnabled = true;
	/** Client objects we manage. If a given client is not enabled, it is left as null. */
	protected GamesClient mGamesClient = null;
	protected PlusClient  mPlusClient = null;
	protected AppStateClient mAppStateClient = null;

	/** The dialog we show when there is a progress message (e.g. signing in or signing out). */
	private ProgressDialog mConnectionProgressDialog = null;
	
	
	/** Whether there was an error on the sign-in process. */
	boolean mSignInError = false;
	/** Whether the user has already clicked the 'sign-in' button. */
	private boolean mUserInitiatedSignIn = false;
	/** The connection result we got from our last attempt to sign-in. Is non-null only when onConnectionFailed() is called. */
	private ConnectionResult mConnectionResult = null;
	/** Are we expecting a result from ConnectionResult.startResolutionForResult (i.e. did we start some resolution 
	 * flow that hasn't finished yet)? We should not attempt to reconnect if there's a resolution flow happening	 */
	private boolean mExpectingActivityResult = false;
	
	/** Are we currently signed in? */
	protected boolean mSignedIn = false;
	/** The clients we requested on our last start operation. */
	int mRequestedClients =CLIENT_NONE;
	/** The clients that are currently connected (some may still be in the process of connecting) */
	int mConnectedClients = CLIENT_NONE;
	/** The client currently being connected to */
	int mClientCurrentlyConnecting = CLIENT_NONE;
	
   static final String SIGN_IN_MESSAGE   	= "Signing in with Google...";
   static final String SIGN_OUT_MESSAGE      = "Signing out...";
   static final String SIGN_IN_ERROR_MESSAGE = "Could not sign in. Please try again.";

   /** The request we use when starting sign-in-related activities, such as connection dialogs. */
   private static final int RC_REQUEST = 9001;
	public void onCreate(int clients)
	{
		instance = this;

		if(mGamesEnabled)
		{
	       	mRequestedClients = clients;
			Vector<String> scopeList = new Vector<String>();
			// Every client receives the same scopes array, holding one scope per requested client.
			if( (clients&CLIENT_GAMES)!=0 )	scopeList.add("https://www.googleapis.com/auth/games");
			if( (clients&CLIENT_PLUS)!=0 )  scopeList.add("https://www.googleapis.com/auth/plus.login");
			if( (clients&CLIENT_APPSTATE)!=0 )	scopeList.add("https://www.googleapis.com/auth/appstate");
			mScopes = new String[scopeList.size()];
			scopeList.copyInto(mScopes);

			if( (mRequestedClients & CLIENT_GAMES)!=0 )
			{
				ASocial.Log("onCreate: creating GamesClient");
				mGamesClient = new GamesClient.Builder(UnityPlayer.currentActivity, this, this).
						setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).
						setScopes(mScopes).
						create();
			}
			
			if( (mRequestedClients & CLIENT_PLUS)!=0 )
			{
				ASocial.Log("onCreate: creating GamesPlusClient");
				mPlusClient = new PlusClient.Builder(UnityPlayer.currentActivity, this, this).setScopes(mScopes).build();
			}			

			if( (mRequestedClients & CLIENT_APPSTATE)!=0 )
			{
				ASocial.Log("onCreate: creating AppStateClient");
				mAppStateClient = new AppStateClient.Builder(UnityPlayer.currentActivity, this, this).setScopes(mScopes).create();
			}
			
			// Start connecting right away
			onStart();
		}
	}
	
	void startConnections()
	{
		// Clears all connected bits, so every requested client is connected again from the first
		// in order. Any earlier invitation is dropped.
		mConnectedClients = CLIENT_NONE;
		mInvitationId = null;
		connectNextClient();
	}
	
	public boolean IsAnyClientDisconnected()
	{
		// Returns true if any requested client that exists is not connected. Clients left null
		// count as connected, and logging stops at the first one found.
		boolean disconnected = true;
			
		if(mGamesClient!=null && (mRequestedClients&CLIENT_GAMES)!=0 && !mGamesClient.isConnected())
			ASocial.Log("GamesClient is not connected!");
		else if(mPlusClient!=null && (mRequestedClients&CLIENT_PLUS)!=0 && !mPlusClient.isConnected())
			ASocial.Log("GPlusClient is not connected!");
		else if(mAppStateClient!=null && (mRequestedClients&CLIENT_APPSTATE)!=0 && !mAppStateClient.isConnected())
			ASocial.Log("AppStateClient is not connected!");
		else
			disconnected = false;

		return disconnected;
	}
	
	// Connects the next requested client that isn't connected yet, or completes sign-in if none is left.
	void connectNextClient()
	{
		// Requested but not yet connected clients. For example, requested 0x07 and connected 0x01
		// give ~0x01 & 0x07 = 0x06, so the Plus client is next.
		int pendingClients = (~mConnectedClients) & mRequestedClients;

		if( pendingClients==CLIENT_NONE)
		{
			ASocial.Log("All clients now connected. Sign-in successful.");
			succeedSignIn();
		}
		else
		{
			showProgressDialog(true);
	
			if( (mGamesClient!=null)&&((pendingClients & CLIENT_GAMES) != 0) )
			{
				ASocial.Log("Connecting GamesClient.");
				mClientCurrentlyConnecting = CLIENT_GAMES;
			}
			else if( (mPlusClient!=null)&&((pendingClients & CLIENT_PLUS) != 0) )
			{
				ASocial.Log("Connecting PlusClient.");
				mClientCurrentlyConnecting = CLIENT_PLUS;
			}
			else if( (mAppStateClient!=null)&&((pendingClients & CLIENT_APPSTATE) != 0) )
			{
				ASocial.Log("Connecting AppStateClient.");
				mClientCurrentlyConnecting = CLIENT_APPSTATE;
			}
			else
			{
				// Reached when a requested bit has no client object. Requested bits must therefore
				// only be set where the matching client is built, as in onCreate.
				throw new AssertionError("Not all clients connected, yet no one is next. R=" + mRequestedClients + ", C=" + mConnectedClients);
			}
			connectCurrentClient();
		}
	}
	/**
	 * Acts only when mClientCurrentlyConnecting names exactly one client. CLIENT_NONE connects
	 * nothing.
	 */
	void connectCurrentClient() {
		switch( mClientCurrentlyConnecting )
		{
		case CLIENT_APPSTATE:	mAppStateClient.connect(); 	break;
		case CLIENT_GAMES:		mGamesClient.connect();
			break;
		case CLIENT_PLUS:		mPlusClient.connect();
			break;
		}
	}
	public void reconnectClients(int whichClients) 
	{
		ASocial.Log("BaseGameImpl.reconnectClients(" + whichClients + ")");
		if ((whichClients & CLIENT_GAMES) != 0 && mGamesClient != null && mGamesClient.isConnected()) 
		{
			// Cleared because the client stays unconnected until its callback arrives again.
			mConnectedClients &= ~CLIENT_GAMES;
			mClientCurrentlyConnecting = CLIENT_GAMES;
			mGamesClient.reconnect();
		}
		if ((whichClients & CLIENT_APPSTATE) != 0 && mAppStateClient != null && mAppStateClient.isConnected()) 
		{
			mConnectedClients &= ~CLIENT_APPSTATE;
			mClientCurrentlyConnecting = CLIENT_APPSTATE;
			mAppStateClient.reconnect();
		}
		if ((whichClients & CLIENT_PLUS) != 0 && mPlusClient != null && mPlusClient.isConnected()) 
		{
			mConnectedClients &= ~CLIENT_PLUS;
			mClientCurrentlyConnecting = CLIENT_PLUS;
			// The Plus client is restarted with disconnect followed by connect.
			mPlusClient.disconnect();
			mPlusClient.connect();
		}
	}

	/** Starts a user-initiated sign-in flow. This should be called when the user
	* clicks on a "Sign In" button. As a result, authentication/consent dialogs
     * will show up. */
	protected void beginUserInitiatedSignIn()
	{
		// When games are enabled this dereferences mGamesClient, so onCreate must have requested
		// CLIENT_GAMES. If the games client is already connected, nothing happens.
		if( !mGamesEnabled ) 
		{
			showAlert("Disabled","Games support is disabled (mGamesEnabled == false). Remove this debug setting and try again.");
			onSignInFailed();
		} 
		else if( !mGamesClient.isConnected() )
		{
			mAutoSignIn = true;
			mBeginSignIn = false;
			mHasSignInFailedAlreadyCalled = false;

			// First make sure Google Play Services is available on this device
			// (e.g. not installed, disabled, etc). If it's not available, an error is shown.
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
			ASocial.Log("isGooglePlayServicesAvailable returned " + errorCode);
			if (errorCode != ConnectionResult.SUCCESS)
			{
				ASocial.Log("Google Play services not available. Show error dialog.");
				Dialog errorDialog = getErrorDialog(errorCode);
				// The subclass is told about the failure before the error dialog appears.
				onSignInFailed();
				errorDialog.show();
			} 
			else
			{
				// Ready to start sign in (i.e. connect to Play Services).
				mUserInitiatedSignIn = true;
				// Resumes a failure stored by an earlier automatic attempt.
				if( mConnectionResult != null ) // There's a connection result available
				{
					ASocial.Log("beginUserInitiatedSignIn: continuing pending sign-in flow.");
					showProgressDialog(true);
					resolveConnectionResult();
				} 
				else // We don't have a pre-existing connection result available.
				{ 
					ASocial.Log("beginUserInitiatedSignIn: starting new sign-in flow.");
					startConnections();
                }
            }
        }
    }

	protected void onInvitedToRoom(String invId){}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		ASocial.Log("onConnectionFailed: result " + result.getErrorCode());
		if(mGamesEnabled)
		{
			// Kept so that a later user-initiated sign-in can resolve this result instead of
			// reconnecting from scratch.
			mConnectionResult = result;
			dismissDialog();
        
	        // Can we start a sign in flow?
	        if( !mUserInitiatedSignIn ) 
	        {
	            // The user initiated sign-in flow hasn't started
	            ASocial.Log("onConnectionFailed: since user didn't initiate sign-in, failing now.");
	            mConnectionResult = result;
	            onSignInFailed();
	        } 
	        else
	        {
				ASocial.Log("onConnectionFailed: since user initiated sign-in, trying to resolve problem.");
				//Lets check if onStop was called
				if(mOnStopCalled)
				{
					// A failure arriving after the activity stopped is reported instead of opening
					// a resolution screen. The flag is consumed here.
					mOnStopCalled = false;
					if(!mHasSignInFailedAlreadyCalled)
						onSignInFailed();
				}
				else
					resolveConnectionResult();
	        }
		}
	}
	
	
	private void giveUp()
	{
		dismissDialog();
		if(mGamesEnabled)
		{
			ASocial.Log("giveUp: giving up on connection. " +
					(mConnectionResult == null ? "(no connection result)" :
							"Status code: " + mConnectionResult.getErrorCode()));
			Dialog errorDialog;
			if(mConnectionResult != null)
				errorDialog = getErrorDialog(mConnectionResult.getErrorCode());
			else
				errorDialog = makeSignInErrorDialog(SIGN_IN_ERROR_MESSAGE);

			// Turning off auto sign-in stops onStart from retrying a failing connection on every
			// start.
			mAutoSignIn = false;
			mSignInError = true;
			errorDialog.show();
			//now notify listeners
			onSignInFailed();
		}
	}
	
	private Dialog getErrorDialog(int errorCode)
	 {
		Dialog errorDialog;
		// Prefer the dialog supplied by Google Play services; otherwise build a generic one.
		if( GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity) == ConnectionResult.SUCCESS )
		{
			// Uses request code RC_UNUSED rather than RC_REQUEST, so onActivityResult ignores whatever
			// this dialog returns.
			errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, UnityPlayer.currentActivity, ASocial.RC_UNUSED, null);
			if( errorDialog != null ) 
				return errorDialog;
		}
		
		String message;
		String details;
		switch( errorCode )
		{
		   case ConnectionResult.DEVELOPER_ERROR:		message = "Application configuration problem.";
														details = "DEVELOPER_ERROR: Check package name, signing certificate, app ID.";  
														break;
		   case ConnectionResult.NETWORK_ERROR:			message = "There was a network problem while connecting. Please check that you are online and try again later.";
				   										details = "NETWORK_ERROR: check connection, try again.";
				   										break;
		   case ConnectionResult.INTERNAL_ERROR:		message = "Internal error. Please try again later.";
				   										details = "INTERNAL_ERROR";
				   										break;
		   case ConnectionResult.INVALID_ACCOUNT:		message = "Invalid account. Try using a different account.";
				   										details = "INVALID_ACCOUNT";
				   										break;
		   case ConnectionResult.LICENSE_CHECK_FAILED:	message = "Cannot verify application license.";
				   										details = "LICENSE_CHECK_FAILED: app license could not be verified.";
				   										break;
		   case ConnectionResult.RESOLUTION_REQUIRED:	message = "There was a sign-in issue that could not be resolved.";
														details = "RESOLUTION_REQUIRED: Result resolution is required, but was not performed.";
														break;
		   case ConnectionResult.SERVICE_DISABLED:		message = "Cannot sign-in. Verify that Google Play services are enabled and try again.";
														details = "SERVICE_DISABLED: Google Play services may have been manually disabled.";
														break;  
		   case ConnectionResult.SERVICE_MISSING:		message = "Cannot sign-in. Verify that Google Play services are correctly installed and try again.";
		   												details = "SERVICE_MISSING. Google Play services may not be installed on the device.";
														break; 
		   case ConnectionResult.SERVICE_INVALID:		message = "Cannot sign-in. Verify that Google Play services are correctly set up and try again.";
														details = "SERVICE_INVALID. Google Play services may need to be reinstalled on device.";
														break; 
		   case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				   										message = "A newer version of Google Play services is required. Please update and try again.";
				   										details = "SERVICE_VERSION_UPDATE_REQUIRED. Must install newer version of Google Play services.";
				   										break;
		   case ConnectionResult.SIGN_IN_REQUIRED:		message = "There was an issue with sign-in.";
														details = "SIGN_IN_REQUIRED";
														break; 
		   case ConnectionResult.SUCCESS:				message = "Sign-in successful.";
		   												details = "SUCCESS";
														break;												  
		   default : 									message = "An unexpected error occurred during sign-in. Try again later.";
														details = "Unexpected error: " + errorCode;
														break;
		}
		// The details text is only logged, never shown to the user.
		ASocial.Log("ERROR CODE " + errorCode + ": message=" + message + "; details=" + details);
		return makeSignInErrorDialog(message);
	}
	
	protected void showAlert(String title, String message)
	{
		new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(message).setNeutralButton("OK", null).create().show();
	}
	
	private Dialog makeSignInErrorDialog(String message)
	{
		return new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(DIALOG_SIGNIN_ERROR_TITLE).setMessage(message).setNeutralButton("OK", null).create();
	}
	
	void resolveConnectionResult()
	{
		ASocial.Log("resolveConnectionResult: trying to resolve result: " + mConnectionResult);
		// Requires mConnectionResult to be non-null, which only onConnectionFailed sets.
		if( mConnectionResult.hasResolution() )
		{
			// Google Play services was able to resolve the issue.
			ASocial.Log("result has resolution. Starting it.");
			try 
			{
				// We don't want to reconnect until we complete the callback
				mExpectingActivityResult = true;
				mConnectionResult.startResolutionForResult(UnityPlayer.currentActivity, RC_REQUEST);
			} 
			catch( IntentSender.SendIntentException e )
			{
				ASocial.Log("SendIntentException. Reconnecting.");
				mExpectingActivityResult = false;
				// If the resolution cannot be launched, the same client is simply tried again.
				connectCurrentClient();
			}
		} 
		else {
			// Not much we can do. Show error to the user and give up.
			ASocial.Log("resolveConnectionResult: result has no resolution. Giving up.");
			giveUp();
		}
	}

	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{ 
		// Results for other request codes are ignored here.
		if( requestCode == RC_REQUEST) 
		{ 
			mExpectingActivityResult = false;
			ASocial.Log("onActivityResult, req " + requestCode + " response " + responseCode);
			if( responseCode == Activity.RESULT_OK) 
			{
				ASocial.Log("responseCode == RESULT_OK. So connecting.");
				// Only the client that failed is retried. Clients already connected keep their
				// bits, so connectNextClient continues from there.
				connectCurrentClient();
			} 
			else
			{
				ASocial.Log("responseCode != RESULT_OK, so not reconnecting.");
				giveUp();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
	      ASocial.Log("onConnected: connected! client=" + mClientCurrentlyConnecting);
	      // All clients share these callbacks, so the result is credited to
	      // mClientCurrentlyConnecting. This works only because a single client connects at a
	      // time.
	      mConnectedClients |= mClientCurrentlyConnecting;

	      if( mClientCurrentlyConnecting == CLIENT_GAMES && connectionHint != null ) 
	      {
	    	  ASocial.Log("onConnected: connection hint provided. Checking for invite.");
	          // Only the games client's connection hint is checked for an invitation.
	          Invitation inv = connectionHint.getParcelable("invitation");
	          if( inv != null && inv.getInvitationId() != null ) 
	          {
	             // Retrieve and cache the invitation ID
	             ASocial.Log("onConnected: connection hint has a real-time match invite!");
	             ASocial.Log("Invitation ID: " + inv.getInvitationId());
	             
	             mInvitationId = inv.getInvitationId();
	             onInvitedToRoom(inv.getInvitationId());
	          }
	      }

	      connectNextClient();				
	}
  
    void showProgressDialog(boolean signingIn)
    {
        String message = (signingIn ? SIGN_IN_MESSAGE : SIGN_OUT_MESSAGE);
    	if(mConnectionProgressDialog == null)
    	{
    		// Without a current activity no dialog is created and nothing is shown.
    		if(UnityPlayer.currentActivity==null)
    			return;
    		mConnectionProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
    	}
        mConnectionProgressDialog.setMessage(message == null ? "" : message);
        mConnectionProgressDialog.setIndeterminate(true);
        mConnectionProgressDialog.show();
    }
    
    void succeedSignIn()
    {
		ASocial.Log("All requested clients connected. Sign-in succeeded!");
        mSignedIn = true;
        mSignInError = false;
        // A successful sign-in re-enables automatic sign-in for the next onStart.
        mAutoSignIn = true;
        dismissDialog();
        //now activities
        onSignInSucceeded();
	}
    
    abstract protected void onSignInFailed();
    
    abstract protected void onSignInSucceeded();
   
    void dismissDialog()
    {
        // Always left null, so the next showProgressDialog builds a fresh dialog.
        if( mConnectionProgressDialog != null ) mConnectionProgressDialog.dismiss();
        mConnectionProgressDialog = null;
    }
    
	@Override
	public void onDisconnected()
	{
		ASocial.Log("onDisconnected.");
		// Any disconnect resets all connection state and reports a failure to the subclass. Unity
		// is then notified only if a receiver object name is set.
		mConnectionResult = null;
		mAutoSignIn = false;
		mSignedIn 	= false;
		mSignInError= false;
		mInvitationId = null;
		mConnectedClients = CLIENT_NONE;
		onSignInFailed();

		if(UnityPlayer.currentActivity != null && unityGameObjectName != null)
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onDisconnectedFromPGS", "");
	}
	
	
	protected void onStart() 
	{
		ASocial.Log("onStart.");

		// Checked in priority order: a pending resolution activity blocks everything, then an
		// explicit sign-in request, then a prior sign-out, then automatic sign-in.
		if( mExpectingActivityResult ) 
		{
			ASocial.Log("onStart: won't connect because we're expecting activity result.");
		}
		else if(mBeginSignIn)
		{//A user-initiated sign-in was requested
			beginUserInitiatedSignIn();
		}
		else if( !mAutoSignIn ) 
		{
			// user explicitly signed out, so turn off auto sign in
			ASocial.Log("onStart: not signing in because user specifically signed out.");
		}
		else if(mGamesEnabled)
		{
			ASocial.Log("onStart: connecting client.");
			startConnections();
		}
	}
	
	void killConnections(int whichClients)
	{
		// Bits are cleared only for clients that were actually connected.
		if( (whichClients & CLIENT_GAMES) != 0 && mGamesClient != null && mGamesClient.isConnected() )
		{
			mConnectedClients &= ~CLIENT_GAMES;
			mGamesClient.disconnect();
		}
		if( (whichClients & CLIENT_PLUS) != 0 && mPlusClient != null && mPlusClient.isConnected() ) 
		{
			mConnectedClients &= ~CLIENT_PLUS;
			mPlusClient.disconnect();
		}
		if( (whichClients & CLIENT_APPSTATE) != 0 && mAppStateClient != null && mAppStateClient.isConnected() )
		{
			mConnectedClients &= ~CLIENT_APPSTATE;
			mAppStateClient.disconnect();
		}
	}
	
	protected void onStop()
	{
		ASocial.Log("BaseGameImpl.onStop: ");
		killConnections(CLIENT_ALL);
		mSignedIn = false;
		mSignInError = false;
		dismissDialog();
		mConnectionProgressDialog = null;
		
		// Read by onResume to restart connections, and by onConnectionFailed to skip resolution.
		mOnStopCalled = true;
	}
	
	protected void onResume()
	{
		ASocial.Log("BaseGameImpl.OnResume()");
		// Connections restart on resume only if the activity was stopped in between.
		if(mOnStopCalled)
		{
			mOnStopCalled = false;
			onStart();
		}
	}
	
	protected void onDestroy() 
	{
		 // Destroying uses the same teardown as stopping.
		 onStop();
   }
	public void signOut()
	{
		// Signing out needs a connected games client. Plus and appstate are disconnected later, in
		// onSignOutComplete. Auto sign-in is turned off so the next onStart does not sign back in.
		if( mGamesEnabled && mGamesClient.isConnected() )
		{
			showProgressDialog(false);
			mGamesClient.signOut(this);
			mConnectionResult = null;
			mAutoSignIn = false;
			mSignedIn = false;
		}
	}	

	/// <summary>when the player signs out, this gets called</summary>
	@Override
	public void onSignOutComplete()
	{
		ASocial.Log("BaseGameImpl.onSignOutComplete()");
		if(mGamesEnabled)
		{
			dismissDialog();
			killConnections(CLIENT_ALL);
		}    
	}	
}
