/*
 * Connects a Unity game to Google Play Games Services for sign-in, achievements, leaderboards,
 * real-time multiplayer rooms, Google+ people and AppState cloud saves. Unity calls the public
 * methods to start a request, and the services answer later through the listener callbacks. Those
 * callbacks store the results in fields and tell the Unity object named in Init with
 * UnitySendMessage, and Unity then reads the stored data through the getters. Multiplayer follows
 * a fixed order: select players or accept an invitation, create or join a room, wait for
 * onRoomConnected (which sets mState to STATE_PLAYING), exchange gzip-compressed messages, then
 * leave. Init must run before any other call, since it creates the collections and the service
 * clients that later methods use.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.GooglePlusUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Bridge between Unity and Google Play Games Services: achievements, leaderboards,
 * real-time multiplayer, Google+ friends and AppState (Cloud save).
 */

public class PlayGameServicesImpl extends 
								BaseGameImpl
								implements OnAchievementsLoadedListener,
								OnLeaderboardScoresLoadedListener, 
								OnStateLoadedListener, // Will receive data from AppState(Cloud save)
								 RealTimeMessageReceivedListener, // Will receive messages during real-time
								 RoomStatusUpdateListener,  // Current room successfully connected etc.
								 RoomUpdateListener,  // Room successfully created etc. 
								 PlusClient.OnPeopleLoadedListener, // Will receive reply for request to load friends of the player 
								 RealTimeReliableMessageSentListener // When we send a reliable message client will receive answer here about the status of the message (ack received or not)
{
	/**
	 * Set by the first Init call and used afterwards to make every later Init return early, so
	 * only one bridge object ever finishes setting up.
	 */
	static private PlayGameServicesImpl instance = null;
	
	/**
	 * One spinner dialog shared by all instances; it is created in Init and dismissed by the
	 * cancel, error and room callbacks, so Init must run before those callbacks.
	 */
	static private ProgressDialog progressDialog = null;
	
	/**
	 * Public flag that onSignInSucceeded resets to false.
	 */
	public boolean hasDisplayedWarning = false;
    
    // Information on leaderboard is being kept in a Retrieved leaderboard object (which is 
    //just a subset of all ScoreSubmitInfo)
    private HashMap<String, ArrayList<RetrievedLeaderboard> > mLeaderBoardsMap;
    
    // Having a legacy requests of type LoadTopScores in which we were keeping a string representing a leaderboardID and were passing in GPG server a resourceID for a leaderboard
    // We were keeping a mapping anyway between this leaderboardID and the stringID that has been provided.
    private HashMap<String, String> mRequestedLeaderboardIDs;
    
    // Instantiating new ArrayList of friends every time we retrieve them fragments unity memory
    // Create it one time and then just reuse the same object by just clearing it.
    private ArrayList<Person> mFriendsList;

    // Last PersonBuffer received back from GooglePlus
    private PersonBuffer mPersonBuffer;
    
    /**
     * Set in GetPeoplePlayingApp and cleared in both branches of onPeopleLoaded, so only one
     * people request is in flight at a time.
     */
    private boolean isPeopleRetrivalStarted; 
    
    // our room's ID
    String mRoomId = null;

    // room we have currently joined
    private Room mCurrentRoom;
    
    // participants who are playing
    ArrayList<Participant> mParticipants = null;

    // my participant ID
    String mMyId = null;

    // are we already playing?
    int mState = STATE_NOT_PLAYING;
    
    /**
     * Set only through SetWaitDialogDisplay; the invite, match and leave methods check it before
     * posting to the UI thread.
     */
    private boolean bShowProgressDialog = false;
    
    // Achievement updates waiting for the achievements list to be loaded
    private Queue<AchievementPendingUpdate> mAchievementPeningUpdate = new LinkedList<AchievementPendingUpdate>();

    // Multi player
    private final static int OUR_STATE_KEY = 0;
    /**
     * States of the real-time match: NOT_PLAYING until onRoomConnected succeeds, PLAYING while
     * sending is allowed, LEAVING after LeaveMatch until onLeftRoom or onDisconnectedFromRoom
     * resets it.
     */
    static final int STATE_NOT_PLAYING = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_LEAVING = 2;
    
    // Queue of received messages; GetReceivedMessage will Dequeue messages out of this.
    private Queue<byte[]> receivedMessages;
    

    // Container for previously received messages
    private ArrayList <byte []> backUpMessages;
    
    // holds data read and written to Google Play Game Services
    private byte[] cloudSave = null;
    /**
     * Server copy from the last onStateConflict, kept so ResolveConflict can send it back if Unity
     * chooses the server version.
     */
    private byte[] cloudSaveServerData = null;
    /**
     * Version token from onStateConflict that ResolveConflict must pass back; it holds a value
     * only between a conflict and its resolution.
     */
    private String resolveVersion = "";

    private byte[] receivedMessage = null;
    
    /**
     * Passed to RoomConfig.Builder.setVariant in CreateMatch; stays -1 unless Unity calls
     * SetRoomVariant first.
     */
    private int mRoomVariant = -1;

    
    /**
     * Used as a plain string prefix: with "/data/mp/" the first message after a room connects is
     * written to "/data/mp/0.txt".
     */
    private String mpMessagesDataPath = "";	// defines the path where the incoming multi-player 
    										//messages should be written at on the file system
    									
    private int fileCounter = 0; // Files will be stored in the following format mpMessagesDataPath + fileCounter++ + fileExtension
    /**
     * Appended after the counter in onRealTimeMessageReceived to form each message file name.
     */
    private String fileExtension = ".txt"; // Extension of the files the incoming messages are written to
    

    /**
     * Unity must call this before anything else; it keeps the screen on, builds the dialog and the
     * collections, then lets the base class create the clients picked by clientsToUse.
     */
    public void Init( final String gameObjName, final int clientsToUse ) {
    	ASocial.Log( "PlayGameServicesImpl.onCreate(" + gameObjName + ")");
    	// A second call returns here, so the game object name and collections from the first call
    	// stay in place.
    	if(instance != null)
    		return;
    	
    	// Do not dim the screen
        UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// Built here on the current Unity activity and reused for every wait; it cannot be
    	// cancelled, so each flow that starts a wait must dismiss it.
    	progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// Needed for communication with Unity when sending Messages to their objects
    	instance = this;
    	// Every UnitySendMessage callback in this class targets this object name; callbacks check
    	// it for null before sending.
    	unityGameObjectName = gameObjName;
    	// Created before super.onCreate so callbacks that arrive once the clients connect find the
    	// collections ready.
    	receivedMessages = new LinkedList<byte[]>();
    	backUpMessages = new ArrayList<byte[]>();
    	mFriendsList = new ArrayList<Person>();
    	mRequestedLeaderboardIDs = new HashMap<String, String>(); 
    	mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard> >();
    	
    	// Create the client(s) that will be used to connect to Google Play Game services.
    	super.onCreate(clientsToUse);
    }
    
    /**
     * Sets the prefix for message file names; call it before joining a room, or files are named
     * with just the counter and extension.
     */
    public void SetMPMessageDataPath( final String sDataPath ){
    	ASocial.Log( "PlayGameServicesImpl.SetMPMessageDataPath(" + sDataPath + ")");
    	mpMessagesDataPath = sDataPath;
    }
    
    /**
     * Only changes the flag; it does not show or hide the dialog itself.
     */
    public void SetWaitDialogDisplay( final boolean bDisplay ){
    	ASocial.Log( "PlayGameServicesImpl.SetWaitDialogDisplay(" + bDisplay + ")");
    	bShowProgressDialog = bDisplay;
    }
    
    /**
     * Takes the head of receivedMessages, so each message is returned once; an empty queue gives
     * null.
     */
    public byte[] GetReceivedMessage() {
    	byte[] data = receivedMessages.poll();
    	ASocial.Log( "PlayGameServicesImpl.GetReceivedMessage() data " + data);
    	return data;
    }

    /**
     * Opens the select-players screen; its result comes back in onActivityResult under
     * RC_SELECT_PLAYERS and goes on to handleSelectPlayersResult.
     */
    public void MPInvite( final int minAutoMatchPlayers,  final int maxAutoMatchPlayers )
    {
    	ASocial.Log( "PlayGameServicesImpl.MPInvite(" + minAutoMatchPlayers + ", " + maxAutoMatchPlayers+")");
    	
        // The two counts set how many auto-match slots the player may add on that screen.
        Intent intent = mGamesClient.getSelectPlayersIntent(minAutoMatchPlayers, maxAutoMatchPlayers);
        UnityPlayer.currentActivity.startActivityForResult(intent, ASocial.RC_SELECT_PLAYERS);
        if( bShowProgressDialog ){
	        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
					// The wait dialog is not shown here.
    			}
    		});
        }
        
    }
    
    // Opens invitations for the primary account in the calling application.
    public void OpenMPInvitesOverlay(){
    	ASocial.Log( "PlayGameServicesImpl.OpenMPInvitesOverlay()");
    	
        // The chosen invitation comes back through onActivityResult under RC_CHOOSE_MATCH and is
        // accepted in handleChooseMatchResult.
        Intent intent = mGamesClient.getInvitationInboxIntent();
        UnityPlayer.currentActivity.startActivityForResult(intent, ASocial.RC_CHOOSE_MATCH);
        if( bShowProgressDialog ){
	        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
					// The wait dialog is not shown here.
    			}
    		});
        }
    }
    
    /**
     * Sends one payload to one participant; data is gzip-compressed first, so the receiver must
     * decompress it, as onRealTimeMessageReceived does.
     */
    public void SendMessage( byte[] data, final String receiverID, boolean reliable ) {
    	data = compress(data);
        // Send to the given participant unless it is ourselves.
    	if (mState == STATE_PLAYING) {
            // Sending to our own participant id is skipped, so a message to ourselves is silently
            // dropped.
            if (!mMyId.equals(receiverID) ) {
            	if( reliable )
            	{
                    // Reliable sends pass this as the listener, so delivery results arrive in
                    // onRealTimeMessageSent.
                    mGamesClient.sendReliableRealTimeMessage(this, data, mRoomId, receiverID);
            	}
            	else
            	{
                    mGamesClient.sendUnreliableRealTimeMessage(data, mRoomId, receiverID);
            	}
            }
        }
    }

    /**
     * Broadcasts to every participant of the connected room except ourselves; nothing is sent
     * unless mState is STATE_PLAYING.
     */
    public void SendMessage( byte[] data, boolean reliable ) {
    	data = compress(data);
    	// Send to every other participant.
    	if (mState == STATE_PLAYING) {
            // mParticipants is filled in onRoomConnected, which is also where mState becomes
            // STATE_PLAYING, so the list is set whenever this loop runs.
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(mMyId)) {
                    continue;
                }
            	if( reliable )
            	{
                    mGamesClient.sendReliableRealTimeMessage(this, data, mRoomId,
                            p.getParticipantId());
            	}
            	else
            	{
                    mGamesClient.sendUnreliableRealTimeMessage(data, mRoomId, p.getParticipantId());
            	}
            }
        }
    	
    }

	/**
	 * Receives the delivery status of reliable messages; it changes no state and tells Unity
	 * nothing.
	 */
	@Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientId) {
	}


	/**
	 * Answers a LoadTopScores request; it replaces the cached score list for that leaderboard and
	 * tells Unity the Unity-side id that was asked for.
	 */
	@Override
    public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer bufferWithJustOneLeaderboard, LeaderboardScoreBuffer scoreBufferWithAllTheScoreOfVisibleRange) {
    	ASocial.Log( "PlayGameServicesImpl.onLeaderboardScoresLoaded(" + statusCode + ", " + bufferWithJustOneLeaderboard+ ", " + scoreBufferWithAllTheScoreOfVisibleRange+")");
    	// On any non-OK status the cache is left as it was and Unity gets the status code through
    	// onLeaderboardScoresRetrievalFailed.
    	if( statusCode == GamesClient.STATUS_OK ){
			// Should contain just one leaderboard
			Leaderboard leaderboard = bufferWithJustOneLeaderboard.get( 0 );
			ASocial.Log( "PlayGameServicesImpl.onLeaderboardScoresLoaded() lb " + leaderboard.getLeaderboardId());
			
			// The cache is keyed by the resource value, which is also the id the service returns,
			// so LoadTopScores and this callback meet on the same key.
			ArrayList<RetrievedLeaderboard> mainLBlist = mLeaderBoardsMap.get(leaderboard.getLeaderboardId());
			
			if( mainLBlist == null )
			{
				mainLBlist = new ArrayList<RetrievedLeaderboard>();
			}

			// Clearing first means a reload replaces the old rows instead of appending to them.
			mainLBlist.clear();
			for( int i=0; i< scoreBufferWithAllTheScoreOfVisibleRange.getCount(); i++ )
			{
				// Each row pairs the leaderboard with one score entry; the first argument turns
				// the service id back into the Unity string id saved by LoadTopScores.
				RetrievedLeaderboard rl = new RetrievedLeaderboard(GetResourceNameFromResourceTxt(leaderboard.getLeaderboardId()),leaderboard,scoreBufferWithAllTheScoreOfVisibleRange.get(i));
				mainLBlist.add(rl);
				
			}
			// put is needed because a list created above for a first load is not yet in the map.
			mLeaderBoardsMap.put(leaderboard.getLeaderboardId(), mainLBlist); // This is one leaderboard from the buffer and we will have the information for it within leaderboard.
			if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
	    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onLeaderboardScoresRetrievalComplete", GetResourceNameFromResourceTxt(leaderboard.getLeaderboardId()));
		}
		else
		{
    		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    			UnityPlayer.UnitySendMessage(unityGameObjectName, "onLeaderboardScoresRetrievalFailed", "" + statusCode);
		}
			
		// Both buffers are closed on success and failure alike, after the rows have been copied
		// into RetrievedLeaderboard objects.
		bufferWithJustOneLeaderboard.close();
		scoreBufferWithAllTheScoreOfVisibleRange.close();
    }
    
    public void LoadTopScores( final String LeaderboardStrId, final int leaderboardTimeSpan,  final int leaderboardCollection, final int maxResults ) {
    	ASocial.Log( "PlayGameServicesImpl.LoadTopScores(" + LeaderboardStrId + ", " + leaderboardTimeSpan+ ", " + leaderboardCollection+ ", " + maxResults+ ")");
    	// Records resource value to Unity id so the callback can report the name Unity used, such
    	// as "lb_main" for the value the service returns.
    	mRequestedLeaderboardIDs.put( GetResourceIDFromStringID(LeaderboardStrId), LeaderboardStrId);
    	String leaderboardResId = GetResourceIDFromStringID(LeaderboardStrId);
    	// The result arrives in onLeaderboardScoresLoaded because this object is passed as the
    	// listener.
    	mGamesClient.loadTopScores(this, leaderboardResId, leaderboardTimeSpan, leaderboardCollection, maxResults, true);
    }
    
    public int GetCountForRetrievedLeaderboards( final String resourceNameForTheLeaderboard ){
    	ASocial.Log( "PlayGameServicesImpl.GetCountForRetrievedLeaderboards(" + resourceNameForTheLeaderboard + ")");
    	String leaderboardResId = GetResourceIDFromStringID(resourceNameForTheLeaderboard);
    	// Takes the Unity string id and looks the cache up by its resource value, the same key
    	// onLeaderboardScoresLoaded stores under.
    	return mLeaderBoardsMap.get(leaderboardResId).size();
    }
    
    /**
     * Returns one cached row as seven fields joined by "|": leaderboard id, leaderboard name, sort
     * order, score, rank, player name and player id.
     */
    public String GetLeaderboardInfoForIndex(final String resourceNameForTheLeaderboard, final int lbIndex){
    	ASocial.Log( "PlayGameServicesImpl.GetLeaderboardInfoForIndex( leaderboardid" + resourceNameForTheLeaderboard + ", " + lbIndex+")");
    	String strResult = "";
    	String leaderboardResId = GetResourceIDFromStringID(resourceNameForTheLeaderboard);
    	ArrayList<RetrievedLeaderboard> mainLBlist = mLeaderBoardsMap.get(leaderboardResId);
    	// Before any scores for this leaderboard are loaded the map has no entry, and the method
    	// returns an empty string.
    	if( mainLBlist != null )
    	{
	    	// lbIndex must be below GetCountForRetrievedLeaderboards for the same leaderboard.
	    	RetrievedLeaderboard lb = mainLBlist.get(lbIndex);
	    	strResult += lb.mLeaderboardID + "|" + lb.mLeaderboardDisplayName
	    				+ "|" + lb.mLeaderboardSortOrder + "|"+lb.mLeaderboardScore
	    				+ "|"+lb.mLeaderboardRank+ "|"+lb.mPlayerDisplayName
	    				+ "|"+lb.mPlayerID;
    	}
    	return strResult;
    }

	/**
	 * Opens the Google+ share screen with plain text and a link; request code 0 is not one
	 * onActivityResult handles.
	 */
	public void ShareAPost( String text, String contentUrl ){
		Intent shareIntent = new PlusShare.Builder(UnityPlayer.currentActivity)
				.setType("text/plain")
				.setText(text)
				.setContentUrl(Uri.parse(contentUrl))
				.getIntent();
		UnityPlayer.currentActivity.startActivityForResult(shareIntent, 0);
	}

	public void InviteToInstallApp( String text, String callToActionUrl, String contentUrl ){
		// checkGooglePlusApp returning 0 is treated as the app being available, the same test
		// IsGooglePlusAppInstalled uses.
		final int errorCode = GooglePlusUtil.checkGooglePlusApp(UnityPlayer.currentActivity);
		if( errorCode == 0 )
		{
			// This builder takes the connected mPlusClient, which the call-to-action button needs;
			// the same URL is given as both the button target and the deep-link id.
			PlusShare.Builder builder = new PlusShare.Builder(UnityPlayer.currentActivity, mPlusClient);
			// The call-to-action URL doubles as the deep link id
			builder.addCallToAction("INSTALL_APP", Uri.parse(callToActionUrl), callToActionUrl);
			builder.setContentUrl(Uri.parse(contentUrl));
			builder.setText(text);
			UnityPlayer.currentActivity.startActivityForResult(builder.getIntent(), 0);
		}
		else
		{
			// The error dialog is shown from a Runnable on the UI thread, because Android dialogs
			// must be shown there.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GooglePlusUtil.getErrorDialog(errorCode, UnityPlayer.currentActivity, 0).show();
				}
			});
		}
	}

	public boolean IsGooglePlusAppInstalled(){
		return GooglePlusUtil.checkGooglePlusApp(UnityPlayer.currentActivity) == 0;
	}

	/**
	 * Answers GetPeoplePlayingApp: on success it rebuilds mFriendsList from the buffer and tells
	 * Unity "success", otherwise "failed".
	 */
	@Override
	public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String page) {
		ASocial.Log( "PlayGameServicesImpl.onPeopleLoaded(" + status.getErrorCode() + ", buffercount = " + personBuffer.getCount()+ ", " + page);
		
		// The failure path closes the buffer and clears the busy flag so another request can
		// start.
		if (status.getErrorCode() != GamesClient.STATUS_OK ) {
			ASocial.LogError(
							"onPeopleLoaded return ConnectionResult status = " + status);
			if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
				UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeopleLoaded", "failed");
			isPeopleRetrivalStarted = false;
			personBuffer.close();
			return;
		}

		// The same list object is cleared and refilled rather than replaced, so index getters
		// always read the latest load.
		mFriendsList.clear();
		for (int i = 0; i < personBuffer.getCount(); i++) {
			Person curPerson = personBuffer.get(i);
			ASocial.Log("PlayGameServicesImpl.onPeopleLoaded() getDisplayName " + curPerson.getDisplayName() + " NicName " + curPerson.getNickname() + " FullName " + curPerson.getName()+" hasAppInstalled " + curPerson.isHasApp());
			if( curPerson != null )
				mFriendsList.add(curPerson);
		}
		
		ASocial.Log("PlayGameServicesImpl.onPeopleLoaded() success, Count = " + mFriendsList.size());
		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeopleLoaded", "success");
    	// The flag is cleared only after Unity has been told, so a request made during
    	// onPeopleLoaded is still blocked.
    	isPeopleRetrivalStarted = false;

		// The buffer is kept open instead of closed, since the Person objects in mFriendsList come
		// from it; Unity releases it through ClosePersonBuffer after reading the friends.
		mPersonBuffer = personBuffer;
	}

	/**
	 * Count of the last successful load; index arguments to the friend getters must be below this
	 * value.
	 */
	public int GetFriendsCount() {
		ASocial.Log("PlayGameServicesImpl.GetFriendsCount()");
		return mFriendsList.size();
	}
	
	public String GetFriendsIDAtIndex( int index ){
		ASocial.Log("PlayGameServicesImpl.GetFriendsIDAtIndex()"); 
		return mFriendsList.get(index).getId();
	}

	public String GetFriendsDisplayNameAtIndex( int index ){
		ASocial.Log("PlayGameServicesImpl.GetFriendsDisplayNameAtIndex()");
		return mFriendsList.get(index).getDisplayName();
	}
	

	public String GetFriendsNameAtIndex( int index ){
		ASocial.Log("PlayGameServicesImpl.GetFriendsNameAtIndex()");
		Person.Name playerName = mFriendsList.get(index).getName();
		// Friends without a name object give an empty string instead of null.
		return playerName!= null ? playerName.getFormatted() : "";
	}
	

	public boolean GetFriendsisHasAppAtIndex( int index ){
		ASocial.Log("PlayGameServicesImpl.GetFriendsisHasAppAtIndex()");
		return mFriendsList.get(index).isHasApp();
	}

	/**
	 * Call this only after the friend getters are done.
	 */
	public void ClosePersonBuffer(){
		ASocial.Log("PlayGameServicesImpl.ClosePersonBuffer()");
		if( mPersonBuffer != null ){
			mPersonBuffer.close();
		}
	}

	/**
	 * Runs after LoadAchievementsAndIncrementAchievement; one load applies and removes every
	 * queued update, and later loads find the queue empty.
	 */
	@Override
	public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
		if( statusCode == GamesClient.STATUS_OK ){
			ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() Success");

			// Dequeue all AchievementPendingUpdate
			AchievementPendingUpdate achPending = null;
			// Each pending update is checked against every achievement in the buffer; an id with
			// no match is dropped without any message.
			while( null != (achPending = mAchievementPeningUpdate.poll()) )	
			{
				for (int i = 0; i < buffer.getCount(); i++) {
					Achievement ach = buffer.get(i);
					
					if (ach.getAchievementId().equals(achPending.mAchievementID)) {
						// Incremental achievements move to the requested percent of their total;
						// other types are unlocked whatever percent was asked for.
						if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
							int totalSteps = ach.getTotalSteps();
							// Steps are the target minus those already done: 50% of 10 total steps
							// with 3 done gives (int)(50 * 10 / 100) - 3 = 2, while with 6 done it
							// gives -1.
							int stepsToIncrement = (int) (achPending.mProgressPercent * (float)totalSteps / 100.0f) - ach.getCurrentSteps();
							// Only positive step counts no larger than the total are sent, so a
							// target at or below current progress never changes it.
							if( stepsToIncrement > 0 && stepsToIncrement <= totalSteps )
							{
								ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() Incrementing AchievmentID" + achPending.mAchievementID + " By " + stepsToIncrement);
								mGamesClient.incrementAchievement(achPending.mAchievementID,
										stepsToIncrement);
							}
							else
							{
								ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded() not incrementing achievementID" + achPending.mAchievementID + " as stepsToIncrement ="+ stepsToIncrement +" is out of range for totalSteps " + totalSteps);
							}
						} else {
							mGamesClient.unlockAchievement(ach.getAchievementId());
						}
					}
				}
			}
		}
		else
		{
			ASocial.Log("PlayGameServicesImpl.onAchievementsLoaded(). Error while trying to LoadAchievements : ErrorCode = " + statusCode);
		}

		// The buffer is closed on both the success and the error path, once all pending updates
		// have been applied.
		buffer.close();
	}

	// By passing in Unity the resourceID of the stringID that we want get the achievementID
	public void LoadAchievementsAndIncrementAchievement( String strId, float percent ){
		ASocial.Log("PlayGameServicesImpl.LoadAchievementsAndIncrementAchievement(" + strId +"," +percent+")");
		// Zero or negative percents and a missing client are ignored; nothing is queued and no
		// load starts.
		if( mGamesClient != null && percent > 0 ){
			AchievementPendingUpdate achUpdate = new AchievementPendingUpdate(strId, percent);
			// Queued before the load starts, so the onAchievementsLoaded that follows finds the
			// update.
			mAchievementPeningUpdate.offer(achUpdate);
			// Each call starts a new load; queued updates are drained by the first result to come
			// back.
			mGamesClient.loadAchievements(this);
		}
	}

	/**
	 * Opens the built-in achievements screen; RC_UNUSED falls to the default case in
	 * onActivityResult.
	 */
	public void onShowAchievementsRequested() {
		ASocial.Log("PlayGameServicesImpl.onShowAchievementsRequested()");
		UnityPlayer.currentActivity.startActivityForResult(mGamesClient.getAchievementsIntent(), ASocial.RC_UNUSED);
	}

	public void onShowLeaderboardsRequested() {
		ASocial.Log("PlayGameServicesImpl.onShowLeaderboardsRequested()");
		UnityPlayer.currentActivity.startActivityForResult(mGamesClient.getAllLeaderboardsIntent(), ASocial.RC_UNUSED);
	}

	@Override
	protected void onSignInFailed() {
		ASocial.Log("PlayGameServicesImpl.onSignInFailed()");
		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
		{
			// The flag is set only when the Unity activity and object name exist, the same test
			// that guards the message.
			mHasSignInFailedAlreadyCalled = true;
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onConnectionFailedToPGS", "");
		}
	}

	@Override
	protected void onSignInSucceeded() {
		ASocial.Log("PlayGameServicesImpl.onSignInSucceeded()");
		hasDisplayedWarning = false;
		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onConnectedToPGS", "");
	}

	/**
	 * Looks up an Android string resource named strID in the app's own package and returns its
	 * text, which is the id the services use; an unknown name gives "".
	 */
	public String GetResourceIDFromStringID( String strID ){
		ASocial.Log("PlayGameServicesImpl.GetResourceIDFromStringID(" + strID + ")");
		int resourceID = UnityPlayer.currentActivity.getResources().getIdentifier(strID, "string", UnityPlayer.currentActivity.getPackageName());
		String resourceIDStr = "";
		// getIdentifier returns 0 when no resource has that name, and callers then get an empty
		// string.
		if(resourceID == 0 )
		{
			ASocial.LogError("Unable to find resourceID for stringID = "+strID + " Will not be updating this achievement at this point.");
		}
		else
   		{
			ASocial.Log("Found ResourceID:" + resourceID);
   			resourceIDStr = UnityPlayer.currentActivity.getApplicationContext().getString(resourceID);
			ASocial.Log("ResourceIDStr:" + resourceIDStr);
   		}
		return resourceIDStr;
	}
	
	public String GetResourceNameFromResourceTxt(String resourceID ){
		ASocial.Log("PlayGameServicesImpl.GetResourceNameFromResourceTxt(" + resourceID + ")");
		// Gives back the Unity id recorded by LoadTopScores, or null for a leaderboard never
		// requested through it.
		return mRequestedLeaderboardIDs.get( resourceID );
	}
	
	/**
	 * Takes effect only for rooms created by later CreateMatch calls.
	 */
	public void SetRoomVariant( int variant ) {
		ASocial.Log("PlayGameServicesImpl.SetRoomVariant(" + variant + ")");
		mRoomVariant = variant;
	}
	
	public String GetDisplayName(){
		ASocial.Log("PlayGameServicesImpl.GetDisplayName() my participantID = " + mGamesClient.getCurrentPlayer().getDisplayName());
		return mGamesClient.getCurrentPlayer().getDisplayName();
	}
	
	
	public String GetCurrentPlayerID(){
		ASocial.Log("PlayGameServicesImpl.GetCurrentPlayerID() my playerID = " + mGamesClient.getCurrentPlayerId());
		return mGamesClient.getCurrentPlayerId();
	}
	
	/**
	 * Holds a value only after onRoomConnected has run with an OK status.
	 */
	public String GetParticipantID(){
		ASocial.Log("PlayGameServicesImpl.GetParticipantID() my participantID = " + mMyId);
		return mMyId;
	}
	
	/**
	 * mParticipants is set only in onRoomConnected, so call this after Unity receives
	 * onRoomConnected.
	 */
	public int GetParticipantsCount() {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsCount()");
		return mParticipants.size();
	}
	
	public String GetParticipantsIdFromPlayerId( String playerId )
	{
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIdFromPlayerId()");
		// Returns "" before a room is created or after leaving, when mCurrentRoom is null.
		if( mCurrentRoom == null ){
			ASocial.LogError("PlayGameServicesImpl.GetParticipantsIdFromPlayerId(), mCurrentRoom is NULL!");
			return "";
		}
		return mCurrentRoom.getParticipantId(playerId);
	}
	
	public String GetParticipantsIdAtIndex( int index ) {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIdAtIndex()");
		return mParticipants.get(index).getParticipantId();
	}
	
	public String GetParticipantsDisplayNameAtIndex( int index ) {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsDisplayNameAtIndex()");
		return mParticipants.get(index).getDisplayName();
	}
	
	public String GetParticipantsHiResUriAtIndex( int index ) {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsHiResUriAtIndex()");
		return (mParticipants.get(index).getHiResImageUri()!= null) ? mParticipants.get(index).getHiResImageUri().toString() : "";
	}
	
	public String GetParticipantsIconImageUriAtIndex( int index ) {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsIconImageUriAtIndex()");
		return (mParticipants.get(index).getIconImageUri()!= null) ? mParticipants.get(index).getIconImageUri().toString() : "";
	}
	
	public int GetParticipantsStatusAtIndex( int index ) {
		ASocial.Log("PlayGameServicesImpl.GetParticipantsStatusAtIndex()");
		return mParticipants.get(index).getStatus();
	}
	
	/**
	 * This and the next three methods always return a fixed value and log an error.
	 */
	public int GetParticipantsPlacingAtIndex( int index ) {
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsPlacingAtIndex() Legacy!!!");
		return -1;
	}
	
	public boolean GetParticipantsHasPlacingAtIndex( int index ) {
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsHasPlacingAtIndex() Legacy!!!");
		return false;
	}
	
	public int GetParticipantsResultTypeAtIndex( int index ) {
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsResultTypeAtIndex() Legacy!!!");
		return -1;
	}
	
	public boolean GetParticipantsHasResultAtIndex( int index ) {
		ASocial.LogError("PlayGameServicesImpl.GetParticipantsHasResultAtIndex() Legacy!!!");
		return false;
	}
	
	/**
	 * Always returns false, whatever the index.
	 */
	public boolean IsParticipantAtIndexConnectedToRoom( int index ) {
		ASocial.Log("PlayGameServicesImpl.IsParticipantAtIndexConnectedToRoom()");
		// Always reports false
		return false;
	}
	
	public boolean IsParticipantAtIndexTheRoomCreator( int index ) {
		ASocial.Log("PlayGameServicesImpl.IsParticipantAtIndexTheRoomCreator()");
		ASocial.Log("RoomCreatorID = " + mCurrentRoom.getCreatorId()+ " PlayerID = " + mGamesClient.getCurrentPlayerId() + "ParticipantID = " + mParticipants.get(index).getParticipantId());
		// Compares the participant's id with the room creator id, so the room must have been
		// created or connected first.
		return mParticipants.get(index).getParticipantId().equals(mCurrentRoom.getCreatorId());
    }
    
    /**
     * Returns "" when no room is held.
     */
    public String GetRoomCreatorID(){
    	ASocial.Log("PlayGameServicesImpl.GetRoomCreatorID()");
		return mCurrentRoom != null ? mCurrentRoom.getCreatorId() : "";
    }
    
    /**
     * Does nothing unless a match is in progress; otherwise it asks the service to leave and marks
     * the state LEAVING until onLeftRoom arrives.
     */
    public void LeaveMatch(){
		ASocial.Log("PlayGameServicesImpl.LeaveMatch()");
        // if we did enter a match...
        if (mState == STATE_PLAYING) {
            // notify Google Play game services
        	ASocial.Log( "Leaving match");
        	if( bShowProgressDialog ){
    	        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
    					// The wait dialog is not shown here.
        			}
        		});
            }
        	// The result arrives in onLeftRoom because this object is the listener.
        	mGamesClient.leaveRoom(this, mRoomId);

            // at this point, we consider ourselves gone; this helps us us ignore any
            // real-time messages that might arrive before we get the
            // onLeftRoom callback.
            mRoomId = null;
            // With mState off PLAYING both SendMessage overloads stop sending, even before the
            // service confirms the leave.
            mState = STATE_LEAVING;
        }
    }

    /**
     * Starts a sign-in the player asked for; the outcome arrives in onSignInSucceeded or
     * onSignInFailed.
     */
    public void SignIn(){
		ASocial.Log("PlayGameServicesImpl.SignIn()");
        beginUserInitiatedSignIn();
    }
    
    @Override
	protected void onStart() {
		ASocial.Log("PlayGameServicesImpl.onStart()");
    	super.onStart();
	}

	@Override
	protected void onStop() {
		ASocial.Log("PlayGameServicesImpl.onStop()");
		// Leave the room if we are in one
		if( mRoomId != null){
			LeaveMatch();
		}
    	// The room is left before the base class runs its stop logic.
    	super.onStop();
	}

	@Override
	protected void onResume() {
		ASocial.Log("PlayGameServicesImpl.OnResume()");
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		ASocial.Log("PlayGameServicesImpl.onActivityResult(" + requestCode + ", " + responseCode + "," + intent + ")");
		// The base class sees every result first; only the two multiplayer request codes are
		// handled here.
		super.onActivityResult(requestCode, responseCode, intent);
		switch (requestCode) {
		case ASocial.RC_SELECT_PLAYERS:
			// Select players UI
			handleSelectPlayersResult(responseCode, intent);
			break;
		case ASocial.RC_CHOOSE_MATCH:
			// Invitation inbox UI
			handleChooseMatchResult(responseCode, intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		ASocial.Log("PlayGameServicesImpl.onDestroy()");
		super.onDestroy();
	}

    /**
     * Accepts the select-players result only with an intent, extras and a "players" list; an empty
     * list still passes.
     */
    boolean sanityCheckSelectPlayersResponse(Intent data) {
        if (data == null) {
        	ASocial.Log( "*** select-players UI gave us null data");
            return false;
        }
        if (data.getExtras() == null) {
        	ASocial.Log( "*** select-players UI gave us no extras");
            return false;
        }
        ArrayList<String> invitees = data.getStringArrayListExtra("players");
        if (invitees == null) {
            ASocial.Log( "*** select-players UI gave us no invitee list");
            return false;
        }
        ASocial.Log( "List of invitees (" + invitees.size() + " invitees)");
        for (String inv : invitees) {
        	ASocial.Log("  - " + inv);
        }
        // Returning true means handleSelectPlayersResult can read the "players" list without a
        // null check.
        return true;
    }
    
    // Callback for Choose Players UI, we have created and used to either choose other players to
    // play with or already people inviting us (it can be automatach, or just create room and com back to Unity with RoomID)
    private void handleSelectPlayersResult(int response, Intent data) {
        // Any result but RESULT_OK counts as cancelled: the dialog is dismissed and Unity gets
        // onUserCancelledInvitingFriends.
        if (response != Activity.RESULT_OK) {
        	ASocial.Log( "*** select players UI cancelled, " + response);
        	progressDialog.dismiss();
        	if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
        		UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserCancelledInvitingFriends", "" );
            return;
        }

        ASocial.Log( "Select-players UI succeeded.");

        // get the invitee list
        if( !sanityCheckSelectPlayersResponse(data)){
        	// A malformed result shows an alert and ends the flow without telling Unity.
        	showAlert("Error", "Error selecting invitees.");
        	progressDialog.dismiss();
            return;
        }
        final ArrayList<String> invitees = data.getStringArrayListExtra("players");
        // get auto-match criteria
        Bundle autoMatchCriteria = null;
        // Both counts default to 0 when the extra is missing.
        int autoMatchMin = data.getIntExtra("min_automatch_players", 0);
        int autoMatchMax = data.getIntExtra("max_automatch_players", 0);
        ASocial.Log( "automatch players: " + autoMatchMin + " - " + autoMatchMax);

        // Auto-matching is turned on if either count is positive: min 1 and max 3 add criteria for
        // one to three random players, while 0 and 0 give an invite-only room.
        boolean autoMatch = (autoMatchMin > 0 || autoMatchMax > 0);

        if (autoMatch) {
            // The third argument 0 is the exclusive bit mask, so no role limits apply to the
            // random players.
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(autoMatchMin, autoMatchMax, 0);
        }

		// A null criteria bundle means CreateMatch adds no auto-match settings.
		CreateMatch(autoMatchCriteria, invitees);
    }
    
    /**
     * Builds and requests a new room; the services then call onRoomCreated and later
     * onRoomConnected, and only that last call makes sending possible.
     */
    public void CreateMatch(final Bundle autoMatchCriteria, final ArrayList<String> invitees)
    {
    	ASocial.Log( "PlayGameServicesImpl.CreateMatch(" + autoMatchCriteria+ "," + invitees + ") + mRoomVariant "+ mRoomVariant);
		// This object takes room updates, messages and status changes, so every room callback
		// below comes back here.
		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
       rtmConfigBuilder.setMessageReceivedListener(this);
       rtmConfigBuilder.setRoomStatusUpdateListener(this);
       // Uses the value from SetRoomVariant, or -1 if it was never called.
       rtmConfigBuilder.setVariant(mRoomVariant);
       // A null invitee list becomes an empty one, so a room can be started with auto-match
       // criteria only.
       if( invitees == null ){
	       rtmConfigBuilder.addPlayersToInvite(new ArrayList<String>());
	       if( bShowProgressDialog ){
		        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
						// The wait dialog is not shown here.
	    			}
	    		});
	       }
       }
       else
       {
	       rtmConfigBuilder.addPlayersToInvite(invitees);
       }
       if (autoMatchCriteria != null) {
           rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
       }
           
		// Returns at once; success or failure is reported later in onRoomCreated.
		mGamesClient.createRoom(rtmConfigBuilder.build());
    	ASocial.Log( "Match created, waiting for it to be ready...");
    }

    /**
     * Accepts the inbox result only when it has an intent, extras and an "invitation" parcel.
     */
    boolean sanityCheckChooseMatchResponse(Intent data) {
        if (data == null) {
        	ASocial.Log( "*** select-match UI gave us null data");
            return false;
        }
        
        Bundle extras = data.getExtras();
        if (extras == null) {
        	ASocial.Log( "*** select-match UI gave us no extras");
            return false;
        }
        
        Invitation invitation = extras.getParcelable("invitation");
        if (invitation == null) {
        	ASocial.Log( "*** select-match UI gave us a null invitation");
            return false;
        }
        // Returning true means handleChooseMatchResult can read the invitation without a null
        // check.
        return true;
    }

    // Callback used when user rejected, approved or joined directly someone else game 
    // which is also this game (not necessary that user will be joining a game even when approving an invite)
    private void handleChooseMatchResult(int response, Intent data) {
        // Cancelling the inbox dismisses the dialog and tells Unity through
        // onUserCancelledAcceptingInvites.
        if (response != Activity.RESULT_OK) {
        	ASocial.Log( "*** select match UI cancelled, " + response);
        	progressDialog.dismiss();
        	if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
        		UnityPlayer.UnitySendMessage(unityGameObjectName, "onUserCancelledAcceptingInvites", "" );
        	return;
        }

        ASocial.Log( "Select-match UI succeeded.");

        // A malformed result shows an alert and ends the flow without telling Unity.
        if( !sanityCheckChooseMatchResponse(data) ){
        	showAlert("Error", "Error accepting invite.");
        	progressDialog.dismiss();
            return;
        }
        // get the invitation ID
        Invitation invitation = data.getExtras().getParcelable(
                "invitation");
        // The invitation id picked in the inbox is the one the room builder accepts.
        ASocial.Log( "Accepting match invite to match " + invitation.getInvitationId());
        // accept the invitation
        RoomConfig.Builder configBuilder = RoomConfig.builder(this);
        // The same listeners are set as in CreateMatch, so a joined room reports through the same
        // callbacks.
        configBuilder.setInvitationIdToAccept(invitation.getInvitationId())
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        // Socket communication is turned off, so messages go only through the send calls used in
        // SendMessage.
        configBuilder.setSocketCommunicationEnabled(false);
        // The join result comes back in onJoinedRoom, and onRoomConnected follows when the room is
        // fully connected.
        mGamesClient.joinRoom(configBuilder.build());

    }
    
    public void GetPeoplePlayingApp()
    {
    	// Loads only while the games client is connected and no other load is running; any other
    	// call is ignored.
    	if( mGamesClient.isConnected() && isPeopleRetrivalStarted == false ){
    		ASocial.Log("PlayGameServicesImpl.GetPeoplePlayingApp");
    		isPeopleRetrivalStarted = true;
    		// The people list arrives in onPeopleLoaded because this object is the listener.
    		mPlusClient.loadPeople(this, 0);
    	}
    }

    @Override
    public void onInvitedToRoom(String invitationID) {
	   // Any invitation that arrives while the game runs is accepted at once, without asking the
	   // player.
	   ASocial.Log("PlayGameServicesImpl.onInvitedToRoom(). Accepting (via notification) invite to match " + invitationID);
	   progressDialog.dismiss();
       RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
       rtmConfigBuilder.setInvitationIdToAccept(invitationID)
               .setMessageReceivedListener(this)
               .setRoomStatusUpdateListener(this);
      
       // Same room setup as the inbox path in handleChooseMatchResult.
       rtmConfigBuilder.setSocketCommunicationEnabled(false);
      
       mGamesClient.joinRoom(rtmConfigBuilder.build());
    }
    
    @Override
    public void onLeftRoom(int statusCode, String roomId) {
	   ASocial.Log("PlayGameServicesImpl.onRealTimeMatchLeft(" + statusCode + ", " + roomId + ")");
	   // Resetting the state and room here ends the LEAVING phase that LeaveMatch started.
	   mState = STATE_NOT_PLAYING;
       mCurrentRoom = null;
       progressDialog.dismiss();
	   if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
       		UnityPlayer.UnitySendMessage(unityGameObjectName, "onLeftRoom", "" );
    }

    @Override
	public void onRealTimeMessageReceived(RealTimeMessage messageRealTime) {
    	ASocial.Log("PlayGameServicesImpl.onRealTimeMessageReceived()" + messageRealTime.getMessageData());
    	byte[] messageData;
    	// A payload that is not valid gzip data is logged and dropped; Unity is not told.
    	try {
    		messageData = decompress(messageRealTime.getMessageData());
    	} catch (RuntimeException e) {
    		ASocial.LogError("Unable to decompress real-time message: " + e);
    		return;
    	}
    	// The counter wraps once it passes 500, so file names run from 0 to 500 and files from
    	// earlier rounds are overwritten.
    	if( fileCounter > 500 )
    	{
    		fileCounter = 0; // Wrap around after 500 files.
    	}
    	// Example: prefix "/data/mp/" and counter 7 give "/data/mp/7.txt", and the counter then
    	// moves to 8.
    	String pathOfTheFileNameToBeWritten = mpMessagesDataPath + fileCounter++ + fileExtension;
    	// Write errors are only logged, so Unity still gets the path even if the file was not
    	// written.
    	write(messageData,pathOfTheFileNameToBeWritten);
    	// Unity is sent the file path, not the bytes, and reads the message from disk.
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onReceivedMessage", pathOfTheFileNameToBeWritten );
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
    	ASocial.Log("PlayGameServicesImpl.onJoinedRoom(" + statusCode + ", " + room + ")");

		// Only tells Unity; the room is stored when onRoomConnected arrives.
		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onJoinedRoom", "");

    }
    
    @Override
    public void onConnectedToRoom(Room room){
    	ASocial.Log("PlayGameServicesImpl.onConnectedToRoom(" + room+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onConnectedToRoom", "");
    }
    
    @Override
    public void onDisconnectedFromRoom(Room room){
    	ASocial.Log("PlayGameServicesImpl.onDisconnectedToRoom()");
    	// Losing the room connection resets the match state the same way as leaving it.
    	mState = STATE_NOT_PLAYING;
    	mCurrentRoom = null;
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onDisconnectedFromRoom", "");
    }
    
    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeerDeclined(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeerDeclined", "");
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeerInvitedToRoom(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeerInvitedToRoom", "");
    }
    
    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeerJoined(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeerJoined", "");
    }

    @Override
    public void onPeerLeft(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeerLeft(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeerLeft", "");
    }
        
    @Override
    public void onPeersConnected(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeersConnected(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeersConnected", "");
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> participantIds) {
    	ASocial.Log("PlayGameServicesImpl.onPeersDisconnected(" + room+", " +participantIds+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onPeersDisconnected", "");
    }
    
    @Override
    public void onRoomAutoMatching(Room room) {
    	ASocial.Log("PlayGameServicesImpl.onRoomAutoMatching(" + room+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onRoomAutoMatching", "");
    }

    @Override
    public void onRoomConnecting(Room room) {
    	ASocial.Log("PlayGameServicesImpl.onRoomConnecting(" + room+ ")");
    	if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onRoomConnecting", "");
    
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
    	ASocial.Log("PlayGameServicesImpl.onRoomCreated("+statusCode+", "+room+")");
    	// A null room tells Unity onRoomCreated with an empty creator id, which marks the failure.
    	if( room == null ) UnityPlayer.UnitySendMessage(unityGameObjectName, "onRoomCreated", "");
    	else
    	{
    		// Keeping the room here lets GetRoomCreatorID and the creator checks work before the
    		// room is fully connected.
    		mCurrentRoom = room;
    		if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    			UnityPlayer.UnitySendMessage(unityGameObjectName, "onRoomCreated", mCurrentRoom.getCreatorId());
    	}
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
    	ASocial.Log("PlayGameServicesImpl.onRoomConnected("+statusCode+", "+room+")");
    	// The room is stored before the null and status checks, so it is set even when the
    	// connection failed.
    	progressDialog.dismiss();
    	mCurrentRoom = room;
    	
    	// Called when room is fully connected.
    	if (room == null) {
            // A null room stops execution with an AssertionError instead of going on with no room
            // data.
            throw new AssertionError("room == null in onRTMConnecting.");
        }
        if (statusCode != GamesClient.STATUS_OK) {
            ASocial.Log("Error: onRoomConnected, statusCode " + statusCode );
            // Unity is told as when a room is lost, so it stops waiting for the match.
            onDisconnectedFromRoom(room);
            // After a failed connection onDisconnectedFromRoom has cleared the room and state, so
            // mState stays NOT_PLAYING.
            return;
        }
        
        // get room ID, participants and my ID:
        mRoomId = room.getRoomId();
        // Room, participant list and our id are all read from this one room, so the send methods
        // and index getters agree.
        mParticipants = room.getParticipants();
        // Participant ids differ from player ids, so our own id is looked up through the current
        // player id.
        mMyId = room.getParticipantId(mGamesClient.getCurrentPlayerId());
        // Each new match starts its message files again at 0.
        fileCounter = 0;

        // print out the list of participants (for debug purposes)
        ASocial.Log("Room ID: " + mRoomId);
        ASocial.Log( "Participants, count " + mParticipants.size());
        for (Participant p : mParticipants) {
        	ASocial.Log(" - " + p.getDisplayName() + ", id " + p.getParticipantId() );
        }
        ASocial.Log( "My ID " + mMyId);
        ASocial.Log( "<< MATCH READY! >>");
        // Set only after the room fields are filled, which is what the send methods rely on.
        mState = STATE_PLAYING;
        // also notify unity component
        if( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    		UnityPlayer.UnitySendMessage(unityGameObjectName, "onRoomConnected", "");
    }
    
	public boolean IsGamesClientConnected()
	{
		ASocial.Log("PlayGameServicesImpl.IsGamesClientConnected");
		return mGamesClient.isConnected();
	}
	
	public boolean IsAppStateClientConnected()
	{
		ASocial.Log("PlayGameServicesImpl.IsAppStateClientConnected");
		return mAppStateClient.isConnected();
	}
	
	public boolean IsGooglePlusClientConnected()
	{
		ASocial.Log("PlayGameServicesImpl.IsGooglePlusClientConnected");
		return mPlusClient.isConnected();
	}
	
	
	// Load data from Google Play Game Services
    public void loadFromCloud() {

    	ASocial.Log("PlayGameServicesImpl.loadFromCloud()");

		// When the AppState client is not connected the call does nothing, and no callback reaches
		// Unity.
		if ( mAppStateClient.isConnected() ) {
			// All saves use the single key OUR_STATE_KEY; the result comes to onStateLoaded, or to
			// onStateConflict when versions differ.
			mAppStateClient.loadState(this, OUR_STATE_KEY);
		}
	}

	// Save data to Google Play Game Services
    public void saveToCloud(byte[] data) {

    	ASocial.Log("PlayGameServicesImpl.saveToCloud()");
		
		// Saving while disconnected does nothing and reports nothing.
		if ( mAppStateClient.isConnected() ) {
			// No listener is given here, so nothing in this class hears back from this save.
			mAppStateClient.updateState(OUR_STATE_KEY, data);
		}
	}

    // Callbacks called when progress is made, or errors occur, dealing with GPGS
	@Override
	public void onStateConflict( int stateKey, String resolvedVersion,
			byte[] localData, byte[] serverData) {
		ASocial.LogError("PlayGameServicesImpl.onStateConflict("+stateKey+", "+resolvedVersion+",localData[], serverData)");
		// Both copies and the version token are kept so ResolveConflict can later send whichever
		// copy Unity picks.
		cloudSaveServerData = serverData;
		cloudSave = localData;
		resolveVersion = resolvedVersion;
		// Unity gets the version token and should answer with ResolveConflict.
		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudConflict", "" + resolveVersion );
	}
	
	// Method to use when user selects a version from Unity.
	public void ResolveConflict( boolean useServerData )
	{
		ASocial.Log("PlayGameServicesImpl.ResolveConflict("+useServerData+")");
		// Sends the chosen copy with the stored token; the answer comes back to onStateLoaded, or
		// onStateConflict again if the data changed meanwhile.
		if(useServerData){
			mAppStateClient.resolveState(this, OUR_STATE_KEY, resolveVersion, cloudSaveServerData);
		}else{
			mAppStateClient.resolveState(this, OUR_STATE_KEY, resolveVersion, cloudSave);
		}
		// The token is cleared, so each conflict can be resolved only once.
		resolveVersion = "";
	}

	// Callback for AppState client.
	@Override
	public void onStateLoaded(int statusCode, int stateKey, final byte[] data) {

		ASocial.Log("onStateLoaded() statusCode " + statusCode + " stateKey = " + stateKey);

		// Every branch reports the status code to Unity except the default case, which only logs.
		switch (statusCode) {
		// Status 3 is passed to Unity as onCloudLoadNetworkError; cloudSave keeps its previous
		// value.
		case 3:

			ASocial.Log("Can't load recent progress Your most recent game progress could not be loaded. However, you can continue to play normally and any new progress will be automatically synchronized once a connection is available.");
				if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudLoadNetworkError", "" + statusCode );
			break;
		// A successful load replaces cloudSave, and Unity reads it through GetcloudSave after
		// onCloudLoadSuccess.
		case AppStateClient.STATUS_OK:
			cloudSave = data;
				ASocial.Log("onStateLoaded() statusCode = STATUS_OK");
				if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudLoadSuccess", "" + statusCode );

			break;
		// Also reported as onCloudLoadSuccess; the status code in the message lets Unity tell an
		// empty slot from real data.
		case AppStateClient.STATUS_STATE_KEY_NOT_FOUND:

			// There is no data on the cloud yet, but that's okay.
			// We will just start writing some!

			cloudSave = data;
			ASocial.Log("onStateLoaded() statusCode = STATUS_STATE_KEY_NOT_FOUND");
				if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudLoadSuccess", "" + statusCode );

			break;

		// Status 4 is sent as onCloudLoadNoData and cloudSave is left unchanged.
		case 4:
			ASocial.Log("Can't load your progress Your game progress can't be loaded at the moment. You can play normally and any progress you make will be automatically synchronized once a connection is available.");
				if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
					UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudLoadNoData", "" + statusCode );
			break;
		// Status 2 tells Unity first, then reconnects only the AppState client.
		case 2:
			ASocial.Log("Reconnection required. Reconnecting.");
			if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
				UnityPlayer.UnitySendMessage(unityGameObjectName, "onCloudReconnectRequired", "" + statusCode );
			reconnectClients(CLIENT_APPSTATE);
			break;

		// Other codes only log an error; Unity gets no callback.
		default:
			ASocial.LogError("Error (#" + statusCode + ") while loading from cloud.");
		}

	}
	
	public byte[] GetcloudSave(){
		ASocial.Log("PlayGameServicesImpl.GetcloudSave()");
		// Holds the last loaded data or the local copy from a conflict, or null if neither has
		// happened.
		return cloudSave;
	}
	
	public byte[] GetcloudSaveSaveServerData(){
		ASocial.Log("PlayGameServicesImpl.GetcloudSaveSaveServerData()");
		return cloudSaveServerData;
	}

	
	/**
	 * Writes the bytes to filePath, replacing any existing file; errors are logged and not
	 * rethrown.
	 */
	void write( byte[] bytes, String filePath ) {
		ASocial.Log("Writing binary file to "+ filePath);
		OutputStream os = null;

		try {
			try {
				// The buffered stream must be closed for its bytes to reach the file, which the
				// finally block ensures even after a write error.
				os = new BufferedOutputStream(new FileOutputStream(filePath));
				os.write(bytes);
			} finally {
				// os is still null if opening the file failed, so close is skipped.
				if (os != null)
					os.close();
			}
		} catch (FileNotFoundException fnfe) {
			ASocial.LogError("File not found.");
		} catch (IOException ioe) {
			ASocial.LogError(ioe.toString());
		}
	}

	
	// Opposite side should match decompression call
	public static byte[] compress(byte[] data) {
		// Gzips the whole array in memory; an I/O error becomes a RuntimeException.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream;
		try {
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			gzipOutputStream.write(data);
			// Closing writes the gzip trailer, so the bytes are complete only after this call.
			gzipOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ASocial.Log("Original size "+data.length+" Compressed size "+ byteArrayOutputStream.size()+"Compression ratio "+1f*data.length/byteArrayOutputStream.size());
		// Returns the compressed bytes, which decompress turns back into the original array.
		return byteArrayOutputStream.toByteArray();
	  }
	
	/**
	 * Reverses compress; input that is not gzip data makes this throw a RuntimeException, which
	 * onRealTimeMessageReceived catches.
	 */
	public static byte[] decompress(byte[] data) {
		GZIPInputStream gis;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			gis = new GZIPInputStream(new ByteArrayInputStream(data));
			 // Copies until the stream ends, so the whole payload is expanded into memory at once.
			 IOUtils.copy(gis, os);
			 gis.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        
        // Returns all the decompressed bytes.
        return os.toByteArray();
    }
	
}
