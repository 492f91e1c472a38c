/*
 * Static bridge that Unity calls into, passing each request to one PlayGameServicesImpl held in a
 * static field. Init must run first: on the UI thread it reads the auto sign-in choice from the
 * "asocial" shared preferences and builds the handle, and SignIn and SignOut later write that
 * choice back. Until Init has set the handle, methods that use it do nothing or return an empty
 * string, 0, false or null, and most also skip the work while the handle reports a disconnected
 * client. Achievement updates and score submissions turn a string resource name into its value
 * before passing it to the games client, and offer a sign-in dialog when the player is not signed
 * in.
 */
package com.nordanix.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.plus.GooglePlusUtil;
import com.unity3d.player.UnityPlayer;

public class PlayGameServicesGlu 
{
	/**
	 * Set by Init on the UI thread and null until then; every null check below guards against
	 * calls made before Init.
	 */
	private static PlayGameServicesImpl pgsHandle = null;
	private static String unityGameObject;
	
	/**
	 * Key in the "asocial" shared preferences; true means sign in automatically at start, and Init
	 * falls back to true when the key is absent.
	 */
	private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";
	
	/**
	 * Builds the handle on the UI thread and blocks the caller until that runnable has finished.
	 * On the UI thread runOnUiThread runs the runnable at once, so the flag is already set and
	 * the caller does not wait.
	 */
	public static void Init(final String unityGameObject, final int clientsToUse, final boolean tryToIncludeSocialDuringSignIn)
	{
		Log.d("ASocial", "GoogleGameServicesGlu.Init()");
		
		final Object lock = new Object();
		// A one-element array lets the anonymous Runnable change the flag, because a captured
		// local must be final.
		final boolean[] initialised = { false };
		PlayGameServicesGlu.unityGameObject = unityGameObject;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A player who signed out is not signed in automatically at the next start.
				BaseGameImpl.mAutoSignIn = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
				pgsHandle = new PlayGameServicesImpl(); 
				pgsHandle.Init(unityGameObject, clientsToUse);
				
				ASocial.Log("mAutoSignIn retreived = " + BaseGameImpl.mAutoSignIn);
					
				// The flag is set under the monitor the caller waits on, so the caller is released
				// even when this runs before it starts waiting.
				synchronized (lock) {
					initialised[0] = true;
					lock.notifyAll();
				}
		    }
		});
		// block the caller until the UI thread has finished initialising
		synchronized (lock) {	    
	    	try {
	    		// The loop re-checks the flag, so a spurious wakeup does not end the wait, and a
	    		// runnable that already finished skips the wait altogether.
	    		while (!initialised[0])
	    			lock.wait();
	    	} catch (InterruptedException e) {
	    		ASocial.Log(e.toString());
	    	}
	    }
	}
	
	public static void SetMPMessageDataPath(String Path)
	{
		ASocial.Log("PlayGameServicesGlu.SetMPMessageDataPath(" + Path + ")");
		// Most calls are dropped silently when any client managed by the handle is disconnected,
		// not only when Init has not run.
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;
		pgsHandle.SetMPMessageDataPath(Path);
	}
	
	public static void onStop()
	{
		ASocial.Log("PlayGameServicesGlu.onStop()");
		if (pgsHandle == null)
			return;
		pgsHandle.onStop();
	}

	public static void onResume()
	{
		ASocial.Log("PlayGameServicesGlu.onResume()");
		if (pgsHandle == null)
			return;
		pgsHandle.onResume();
	}
	
	public static void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		ASocial.Log("PlayGameServicesGlu.onActivityResult(" + requestCode + ", " + responseCode + "," + intent + ")");
		// The forwarding call shares a line with the return but is a separate statement, reached
		// only when the handle is non-null.
		if (pgsHandle == null)
			return; pgsHandle.onActivityResult(requestCode, responseCode, intent);
	}	
	
	public static void SetWaitDialogDisplay(boolean display)
	{
		ASocial.Log("PlayGameServicesGlu.SetWaitDialogDisplay(" + display + ")");
		if (pgsHandle == null)
			return; 
		pgsHandle.SetWaitDialogDisplay(display);
	}
	
	/**
	 * Returns the Play services status code, where 0 means available; it does not touch the
	 * handle, so it works before Init.
	 */
	public static int IsPlayGameServicesAvailable()
	{
		ASocial.Log("PlayGameServicesGlu.IsPlayGameServicesAvailable()");
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity); 
	}
	
	/**
	 * Sign-in and the preference write run later on the UI thread, after this method has returned
	 * to the caller.
	 */
	public static void SignIn()
	{
		ASocial.Log("GoogleGameServicesGlu.SignIn()");
		if (pgsHandle == null)
			return;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				pgsHandle.SignIn();
				
				// sign in has occurred - store that the user wants to sign in on future loads and hooks
				SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
				editor.commit();
			}
		});		
	}
	
	/**
	 * Storing false means the next Init reads auto sign-in as off, so the player stays signed out
	 * across restarts until SignIn runs again.
	 */
	public static void SignOut()
	{
		ASocial.Log("GoogleGameServicesGlu.SignOut()");
		if (pgsHandle == null)
			return;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// sign out has occurred - store that the user no longer wants to sign in on future loads and hooks 
				SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
				editor.commit();
				
				pgsHandle.signOut();	
				
			}
		});	
	}
	
	public static void SetRoomVariant(int variant)
	{
		ASocial.Log("GoogleGameServicesGlu.SetRoomVariant(" + variant + ")");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;
		pgsHandle.SetRoomVariant(variant);				
	}	
	
	public static String GetCurrentPlayerID()
	{
		ASocial.Log("GoogleGameServicesGlu.GetCurrentPlayerID()");
		// Callers get an empty string both before Init and while a client is disconnected, so an
		// empty ID does not tell the two cases apart.
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return "";
		return pgsHandle.GetCurrentPlayerID();				
	}	
	
	public static void LoadTopScores(String leaderboardID, int timeSpan, int collection, int maxToReturn)	
	{
		ASocial.Log("PlayGameServicesGlu.LoadTopScores(" + leaderboardID + ", " + timeSpan + ", " + collection + ", " + maxToReturn + ")");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.LoadTopScores(leaderboardID, timeSpan, collection, maxToReturn);		
	}	
	
	public static int GetCountForRetrievedLeaderboards(String leaderboardID)
	{
		ASocial.Log("PlayGameServicesGlu.GetCountForRetrievedLeaderboards(" + leaderboardID + ")");
		// Returns 0 instead of a count when the handle is missing or a client is disconnected.
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return 0; 
		return pgsHandle.GetCountForRetrievedLeaderboards(leaderboardID);		
	}	
	
	public static String GetLeaderboardInfoForIndex(String leaderboardID, int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetLeaderboardInfoForIndex(" + leaderboardID + ", " + index + ")");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return ""; 
		return pgsHandle.GetLeaderboardInfoForIndex(leaderboardID, index);		
	}	
	
	public static int GetFriendsCount()
	{
		ASocial.Log("GoogleGameServicesGlu.GetFriendsCount");
		// The friends accessors below fall back to 0, an empty string or false under the same two
		// conditions.
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return 0;
		return pgsHandle.GetFriendsCount();				
	}
	
	public static String GetFriendsIDAtIndex(int index)
	{
		ASocial.Log("GoogleGameServicesGlu.GetFriendsIDAtIndex");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return "";
		return pgsHandle.GetFriendsIDAtIndex(index);				
	}
	
	public static String GetFriendsDisplayNameAtIndex(int index)
	{
		ASocial.Log("GoogleGameServicesGlu.GetFriendsDisplayNameAtIndex");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return "";
		return pgsHandle.GetFriendsDisplayNameAtIndex(index);				
	}
	
	public static String GetFriendsNameAtIndex(int index)
	{
		ASocial.Log("GoogleGameServicesGlu.GetFriendsNameAtIndex");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return "";
		return pgsHandle.GetFriendsNameAtIndex(index);				
	}	
	
	public static boolean GetFriendsisHasAppAtIndex(int index)
	{
		ASocial.Log("GoogleGameServicesGlu.GetFriendsisHasAppAtIndex");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return false;
		return pgsHandle.GetFriendsisHasAppAtIndex(index);				
	}		

	public static void GetPeoplePlayingApp()
	{
		ASocial.Log("GoogleGameServicesGlu.GetPeoplePlayingApp");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;
		pgsHandle.GetPeoplePlayingApp();				
	}	
	
	public static void ClosePersonBuffer()
	{
		ASocial.Log("GoogleGameServicesGlu.ClosePersonBuffer()");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;
		pgsHandle.ClosePersonBuffer();				
	}	
	
	public static void AutoMatch(int minAutoPlayers, int maxAutoPlayers)
	{
		ASocial.Log("GoogleGameServicesGlu.AutoMatch()");		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected())
			return;
		// The criteria ask for between minAutoPlayers and maxAutoPlayers automatically matched
		// opponents with an exclusive bit mask of 0; null is passed as CreateMatch's second
		// argument.
		pgsHandle.CreateMatch(RoomConfig.createAutoMatchCriteria(minAutoPlayers, maxAutoPlayers, 0), null);
	}
	
	/**
	 * This overload names a target participant; the one below sends without a participant ID.
	 */
	public static void SendMessage(byte[] byteArray, String participantID, boolean Reliable)
	{
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.SendMessage(byteArray, participantID, Reliable);
	}	
	
	public static void SendMessage(byte[] byteArray, boolean Reliable)
	{
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.SendMessage(byteArray, Reliable);
	}	
	
	public static byte[] GetReceivedMessage()
	{
		// Only the null check applies here, so received data can still be read while a client is
		// disconnected; returns null before Init.
		if (pgsHandle == null) 
			return null; return pgsHandle.GetReceivedMessage();
	}	
	
	public static void LeaveMatch()
	{
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.LeaveMatch();
	}
	
	public static void ResolveConflict(boolean takeServerVersion)
	{
		ASocial.Log("ResolveConflict()");
		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.ResolveConflict(takeServerVersion);
	}	
	
	public static boolean SignedIn() 
	{
		ASocial.Log("GoogleGameServicesGlu.SignedIn()");
		if (pgsHandle == null) {
			ASocial.LogError("GoogleGameServicesGlu.SignedIn(), called before Init()");
			return false;
		}
		// Reads the handle's mSignedIn field directly instead of asking the clients for their
		// connection state.
		return pgsHandle.mSignedIn;
	}	
	
	public static String GetDisplayName()
	{
		ASocial.Log("PlayGameServicesGlu.GetDisplayName()");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return ""; 
		return pgsHandle.GetDisplayName();		
	}	
	
	public static String GetParticipantID()
	{
		ASocial.Log("GoogleGameServicesGlu.GetParticipantID()");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return ""; 
		return pgsHandle.GetParticipantID();		
	}
	
	public static String GetParticipantsIdFromPlayerId(String PlayerId)
	{
		ASocial.Log("GoogleGameServicesGlu.GetParticipantsIdFromPlayerId()");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return ""; 
		return pgsHandle.GetParticipantsIdFromPlayerId(PlayerId);		
	}
	
	public static int GetParticipantsCount()
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsCount()");
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return 0; 
		return pgsHandle.GetParticipantsCount();		
	}	
	
	public static String GetParticipantsIdAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsIdAtIndex()");
		// From here to GetRoomCreatorID the participant and room accessors check only that the
		// handle exists, not whether clients are connected.
		if (pgsHandle == null) 
			return ""; 
		return pgsHandle.GetParticipantsIdAtIndex(index);	
	}	
	
	public static String GetParticipantsDisplayNameAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex()");
		if (pgsHandle == null) 
			return ""; 
		return pgsHandle.GetParticipantsDisplayNameAtIndex(index);	
	}	
	
	public static String GetParticipantsHiResUriAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHiResUriAtIndex()");
		if (pgsHandle == null) 
			return ""; 
		return pgsHandle.GetParticipantsHiResUriAtIndex(index);	
	}	
	
	public static String GetParticipantsIconImageUriAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsIconImageUriAtIndex()");
		if (pgsHandle == null) 
			return ""; 
		return pgsHandle.GetParticipantsIconImageUriAtIndex(index);	
	}	
	
	public static int GetParticipantsStatusAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsStatusAtIndex()");
		if (pgsHandle == null) 
			return 0; 
		return pgsHandle.GetParticipantsStatusAtIndex(index);	
	}		
	
	public static int GetParticipantsPlacingAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsPlacingAtIndex()");
		if (pgsHandle == null) 
			return 0; 
		return pgsHandle.GetParticipantsPlacingAtIndex(index);	
	}	
	
	public static boolean GetParticipantsHasPlacingAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHasPlacingAtIndex()");
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.GetParticipantsHasPlacingAtIndex(index);	
	}	
	
	public static int GetParticipantsResultTypeAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsResultTypeAtIndex()");
		if (pgsHandle == null) 
			return 0; 
		return pgsHandle.GetParticipantsResultTypeAtIndex(index);	
	}	
	
	public static boolean GetParticipantsHasResultAtIndex(int index)
	{
		ASocial.Log("PlayGameServicesGlu.GetParticipantsHasResultAtIndex()");
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.GetParticipantsHasResultAtIndex(index);	
	}
	
	public static boolean IsParticipantAtIndexConnectedToRoom(int index)
	{
		ASocial.Log("PlayGameServicesGlu.IsParticipantAtIndexConnectedToRoom()");
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.IsParticipantAtIndexConnectedToRoom(index);	
	}	
	
	public static boolean IsParticipantAtIndexTheRoomCreator(int index)
	{
		ASocial.Log("PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator()");
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.IsParticipantAtIndexTheRoomCreator(index);	
	}		
	
	public static String GetRoomCreatorID()
	{
		ASocial.Log("PlayGameServicesGlu.GetRoomCreatorID()");
		if (pgsHandle == null) 
			return ""; 
		return pgsHandle.GetRoomCreatorID();	
	}	
	
	public static void MPInviteStart(int minimum, int maximum)
	{
		ASocial.Log("PlayGameServicesGlu.MPInviteStart(" + minimum + ", " + maximum + ")");		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.MPInvite(minimum, maximum);
	}	
	
	public static void ViewMPInvites()
	{
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;
		pgsHandle.OpenMPInvitesOverlay();
	}	
		
	public static void OnDestroy()
	{
	    // Only the null check applies, so teardown reaches the handle even when clients are
	    // disconnected.
	    if (pgsHandle == null)
	        return;
	    pgsHandle.onDestroy();
	}

	public static void UpdateAchievement(String achievementID, float newPercentComplete, boolean forceSubmittingEvenIfProgressIsLowerThanBefore)
	{
		ASocial.Log("GoogleGameServicesGlu.UpdateAchievement(" + achievementID + "," + newPercentComplete + ")");
		if (pgsHandle == null) {
			ASocial.LogError("GoogleGameServicesGlu.UpdateAchievement(), called before Init()");
			return;
		}
		// When not signed in nothing is submitted; the dialog appears at most once per handle
		// through hasDisplayedWarning, and never when the force flag is true.
		if (pgsHandle.mSignedIn == false)
		{
			if (pgsHandle.hasDisplayedWarning == false && !forceSubmittingEvenIfProgressIsLowerThanBefore)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage("Achievements Not Available!", "Failed to update Achievements because you are not signed in.");	
			}
		}
		else
		{
			// achievementID names a string resource in the app package; getIdentifier returns 0
			// when none exists, for example when the name is misspelled, and that case is logged
			// and skipped.
			int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier(achievementID, "string", UnityPlayer.currentActivity.getPackageName());
			if (resourceId == 0)
			{
				ASocial.LogError("Unable to find resourceID for achievementID = " 
						+ achievementID + " Will not be updating this achievement at this point.");
				return;
			}

			ASocial.Log("Found ResourceID:" + resourceId);
			// The resource's value, not its name, is the ID passed on: a name such as
			// "ach_first_win" resolves to the string stored under R.string.ach_first_win.
			String resourceIDStr = UnityPlayer.currentActivity.getApplicationContext().getString(resourceId);
			ASocial.Log("ResourceIDStr:" + resourceIDStr);
			pgsHandle.LoadAchievementsAndIncrementAchievement(resourceIDStr,newPercentComplete);
		}	
	}
	
	public static void UnlockAchievement(String achievementID, boolean forceSubmittingEvenIfProgressIsLowerThanBefore)
	{
		if (pgsHandle == null) 
		{
			ASocial.LogError("GoogleGameServicesGlu.UnlockAchievement(), called before Init()");
			return;
		}		
		// The force flag only suppresses the warning dialog here; it is not passed on when the
		// achievement is unlocked.
		if (pgsHandle.mSignedIn == false)
		{
			if (pgsHandle.hasDisplayedWarning == false && !forceSubmittingEvenIfProgressIsLowerThanBefore)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage("Achievements Not Available!", "Failed to update Achievements because you are not signed in.");	
			}
		}
		else
		{
			ASocial.Log("GoogleGameServicesGlu.UnlockAchievement(" + achievementID + ")");
			int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier(achievementID, "string", UnityPlayer.currentActivity.getPackageName());
			if (resourceId == 0)
			{
				ASocial.LogError("Unable to find resourceID for achievementID = " 
						+ achievementID + " Will not be updating this achievement at this point.");
				return;
			}
			ASocial.Log("Found ResourceID:" + resourceId);
			
			String resourceIDStr = UnityPlayer.currentActivity.getApplicationContext().getString(resourceId);
			ASocial.Log("ResourceIDStr:" + resourceIDStr);
							
			// The unlock goes straight to the handle's mGamesClient rather than through a wrapper
			// method on the handle.
			pgsHandle.mGamesClient.unlockAchievement(resourceIDStr);
		}
	}
	
	public static void SubmitScore(String leaderboardID, int scoreToSubmit, boolean forceSubmittingEvenIfProgressIsLowerThanBefore)
	{
		if (pgsHandle == null) 
		{
			ASocial.LogError("GoogleGameServicesGlu.SubmitScore(), called before Init()");
			return;
		}		
		// Same warning rule as the achievement methods, sharing the one hasDisplayedWarning flag,
		// so an earlier achievement warning also suppresses this one.
		if (pgsHandle.mSignedIn == false)
		{			
			if (pgsHandle.hasDisplayedWarning == false && !forceSubmittingEvenIfProgressIsLowerThanBefore)
			{
				pgsHandle.hasDisplayedWarning = true;
				DisplaySignInMessage("Leaderboards Not Available!", "Failed to update Leaderboards because you are not signed in.");
			}
		}
		else
		{
			ASocial.Log("GoogleGameServicesGlu.SubmitScore(" + leaderboardID + "," + scoreToSubmit + ")");
			// leaderboardID is looked up as a string resource name, just like achievementIDs; a
			// missing resource logs an error and submits nothing.
			int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier(leaderboardID, "string", UnityPlayer.currentActivity.getPackageName());
			if (resourceId == 0)
			{
				ASocial.LogError("Unable to find resourceID for leaderboardID = " 
						+ leaderboardID + " Will not be updating this leaderboard at this point.");
				return;
			}
			ASocial.Log("Found ResourceID:" + resourceId);
			
			String resourceIDStr = UnityPlayer.currentActivity.getApplicationContext().getString(resourceId);
			ASocial.Log("ResourceIDStr:" + resourceIDStr);
			
			// scoreToSubmit is sent as given; the force flag does not reach the games client.
			pgsHandle.mGamesClient.submitScore(resourceIDStr, scoreToSubmit);
		}
	}
	
	public static void ShareAPost(String caption, String imageURL)
	{
		ASocial.Log("PlayGameServicesGlu.ShareAPost(" + caption + ", " + imageURL + ")");		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.ShareAPost(caption, imageURL);
	}					
	
	public static void InviteToInstallApp(String caption, String ImageUrl, String RecipientsCommaDelimetedString)
	{
		ASocial.Log("PlayGameServicesGlu.InviteToInstallApp(" + caption + ", " + ImageUrl + ", " + RecipientsCommaDelimetedString + ")");		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return; pgsHandle.InviteToInstallApp(caption, ImageUrl, RecipientsCommaDelimetedString);
	}	
	
	public static boolean IsGooglePlusAppInstalled()
	{
		ASocial.Log("PlayGameServicesGlu.IsGooglePlusAppInstalled()");
		// checkGooglePlusApp returns 0 when the app is installed and usable; any other result code
		// yields false.
		if (GooglePlusUtil.checkGooglePlusApp(UnityPlayer.currentActivity) == 0)
			return true;		
		return false;
	}
	
	public static void onShowAchievementsRequested()
	{
		ASocial.Log("GoogleGameServicesGlu.onShowAchievementsRequested()");
		if (pgsHandle == null) {
			ASocial.LogError("GoogleGameServicesGlu.onShowAchievementsRequested(), called before Init()");
			return;
		}
		
		// Unlike the update methods, this shows the sign-in dialog on every call while signed out,
		// without checking hasDisplayedWarning.
		if (pgsHandle.mSignedIn == true) 
		{
			pgsHandle.onShowAchievementsRequested();
		}
		else
			DisplaySignInMessage("Achievements Not Available!", "Failed to update Achievements because you are not signed in.");	
	}

	public static void onShowLeaderboardsRequested()
	{
		ASocial.Log("GoogleGameServicesGlu.onShowLeaderboardsRequested()");
		if (pgsHandle == null) {
			ASocial.LogError("GoogleGameServicesGlu.onShowLeaderboardsRequested(), called before Init()");
			return;
		}

		if (pgsHandle.mSignedIn == true) 
		{
			pgsHandle.onShowLeaderboardsRequested();
		}			
		else
			DisplaySignInMessage("Leaderboards Not Available!", "Failed to update Leaderboards because you are not signed in.");
	}	
	
	/**
	 * Safe to call from any thread, since the dialog is built and shown inside a runnable posted
	 * to the UI thread.
	 */
	public static void DisplaySignInMessage(final String title, final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				
				builder.setPositiveButton("Sign-in", 
						new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which) 
				            {
				            	// SignIn posts another runnable and stores the auto sign-in
				            	// preference as true, so choosing this button also turns auto
				            	// sign-in back on.
				            	PlayGameServicesGlu.SignIn();
				            }
				        });
				
				builder.setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int which) 
				            {
				            	// Do nothing
				            }
				        });				
				builder.show();
			}
		});	
	}

	public static boolean IsGamesClientConnected()
	{
		// The connection queries below return false before Init rather than reporting an error.
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.IsGamesClientConnected();		
	}	
	
	public static boolean IsAppStateClientConnected()
	{
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.IsAppStateClientConnected();		
	}	
	
	public static boolean IsGooglePlusClientConnected()
	{
		if (pgsHandle == null) 
			return false; 
		return pgsHandle.IsGooglePlusClientConnected();		
	}		
	
	public static void loadFromCloud() 
	{ 
		ASocial.Log("GoogleGameServicesGlu.loadFromCloud()");
		
		// Loading from the cloud needs every client connected; otherwise the request is dropped.
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;

		pgsHandle.loadFromCloud();		
	}
	
	public static void saveToCloud(byte[] data)
	{ 
		ASocial.Log("GoogleGameServicesGlu.saveToCloud()");
		
		if (pgsHandle == null || pgsHandle.IsAnyClientDisconnected()) 
			return;

		pgsHandle.saveToCloud(data);
	}

	public static byte[] GetcloudSave()
	{
		// Returns null before Init; unlike loading and saving, reading back does not check client
		// connections.
		if (pgsHandle == null) 
			return null; 		
		return pgsHandle.GetcloudSave();
	}
	
	public static byte[] GetcloudSaveServerData()
	{
		if (pgsHandle == null) 
			return null; 		
		// Forwards to the handle's GetcloudSaveSaveServerData, whose name differs from this
		// method's.
		return pgsHandle.GetcloudSaveSaveServerData();
	}

}
