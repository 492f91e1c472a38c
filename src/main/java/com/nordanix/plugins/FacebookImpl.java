/*
 * Wraps the Facebook SDK session for Unity and reports every outcome back through UnitySendMessage
 * strings such as "success|<id>" or "cancelled". Init stores shared static state, moves a legacy
 * access token into a new session, then creates the UiLifecycleHelper with statusCallback, so
 * every session change runs onSessionStateChange. When the session is open, that method stores the
 * app id, starts the friends FQL query and the me request, and it always tells Unity the new
 * state. Post keeps the story bundle in statics and calls publishStory. If publish permission is
 * missing, publishStory requests it and sets pendingPublishReauthorization, and the
 * OPENED_TOKEN_UPDATED change that follows resumes the post. Lifecycle methods use uiHelper, so
 * Init must run first.
 */
package com.nordanix.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl {
	/**
	 * Key under which pendingPublishReauthorization is written in onSaveInstanceState and read
	 * back in Init.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final String SHAREDPREF_KEY_ACCESS_TOK = "ACCESS_TOKEN";
    private static final String SHAREDPREF_KEY_ACCESS_EXP = "ACCESS_EXPIRES";

	/**
	 * Permissions a post needs; publishStory asks for them when the session lacks any of them.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Static so the SDK callbacks can reach it; each send checks it for null first.
	 */
	private static String unityGameObjectName;
	public static FacebookImpl mInstance = null;
	/**
	 * Set to PostFeedRequestPermissions when publish permission is requested and to
	 * PostFeedComplete when either post path finishes.
	 */
	public static States currentState = FacebookImpl.States.Invalid;
	private Bundle mSavedInstanceState; 
	/**
	 * Story fields held from Post until the dialog or the me/feed request uses them; each
	 * completion callback sets it back to null.
	 */
	private static Bundle mPostFeedBundle = null;
	/**
	 * Chooses the dialog path in publishStory; it is only reset when that path is taken, so a post
	 * that first waits for permission keeps its choice.
	 */
	private static boolean mShowFeedDialog = false;
	/**
	 * Holds the app-request dialog from build until its completion listener clears it.
	 */
	private static WebDialog mRequestDialog = null;
	private String mAppID = null;
	private UiLifecycleHelper uiHelper = null;
    private boolean isResumed = false;
    /**
     * True while a publish permission request is outstanding; it survives activity recreation
     * through the saved state bundle.
     */
    private boolean pendingPublishReauthorization = false;
    /**
     * Static so the migration runnable in Init can clear the legacy token.
     */
    private static SharedPreferences sprefs; 
	
	//Added extra storage for the Users information...
	private HashMap<String,String> mUserInfo = null;
	
	//checks if session state has changed and acts accordingly ...
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) 
	    {
	    	onSessionStateChange(session, state, exception);
	    }
	};
	
	
	public void Init(String inUnityGameObjectName) {
		ASocial.Log("FacebookImpl.Init()");

		unityGameObjectName = inUnityGameObjectName;
		mInstance = this;
		
		// The migration check below reads the private "asocial" preferences file.
		sprefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE );
		
		// A value under this key is a token saved by the older SDK path; the newer session stores
		// its own token.
		String accessToken = sprefs.getString("access_token", null );
	    if ( accessToken != null ) //if accesstoken is not null
	    {
	    	ASocial.Log("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
	    	
	    	// Init runs on the UI thread when called from FacebookGlu, so this runnable runs only
	    	// after Init returns; a session is built from the token only if none is active by
	    	// then.
	    	UnityPlayer.currentActivity.runOnUiThread (
			        new Runnable() {
			            public void run() {
				    		if( Session.getActiveSession() == null)
				    	    {
				   				Session session = new Session(UnityPlayer.currentActivity.getApplicationContext());
				   				// Putting null removes the key, so the migration happens at most
				   				// once.
				   				SharedPreferences.Editor editor = sprefs.edit();
				    			editor.putString("access_token", null );
				    			editor.commit();
				   				session.open(AccessToken.createFromExistingAccessToken(accessToken, null, null, null, null), statusCallback);				    
				   				Session.setActiveSession(session);
				    	    }
			            }
			        });
	    }
	    else //carry on with 3.0
	    {
	    	// Without a legacy token, a pending publish flag is restored from the state that
	    	// ASocial holds, if any.
	    	if ( ASocial.mSavedInstanceState != null ) 
	        {
				pendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
	        }
	    }
		// The helper gets statusCallback, so session changes it sees go through
		// onSessionStateChange.
		uiHelper = new UiLifecycleHelper(UnityPlayer.currentActivity, statusCallback);
		uiHelper.onCreate(ASocial.mSavedInstanceState);

        ASocial.Log("SessionState = "+Session.getActiveSession().getState());
        
        //log in right away when a session was restored from tokens on disk
        if(SessionState.CREATED_TOKEN_LOADED == Session.getActiveSession().getState())
        {
        	Login();
        }
	}

	public void Login()
	{
		ASocial.Log("FacebookImpl.Login()");
		
	    if (!Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed()) 
	    {
	    	ASocial.Log("FacebookImpl.Login(), calling Session.getActiveSession().openForRead()");
	    	// A session that is neither open nor closed, such as one created or loaded from a
	    	// token, is opened in place, trying single sign-on before the web login.
	    	Session.getActiveSession().openForRead( new Session.OpenRequest(UnityPlayer.currentActivity)
														.setCallback(statusCallback)
														.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
	    } 
	    else 
	    {
	    	ASocial.Log("FacebookImpl.Login(), calling Session.openActiveSession()");
	    	// An open or closed session cannot be reopened, so the SDK is asked to open a new
	    	// active session with login UI allowed.
	    	Session.openActiveSession(UnityPlayer.currentActivity, true, statusCallback);
	    }
	}
	
	public void Logout()
	{
		ASocial.Log("FacebookImpl.Logout()");
		// After logout GetAppID returns "" rather than null.
		mAppID = "";
		if(mUserInfo != null)
		{
			mUserInfo.clear();
		}	
		Session session = Session.getActiveSession();
	    if (!session.isClosed()) 
	    {
	        // Clearing the token keeps the next Init from loading it and logging in automatically.
	        session.closeAndClearTokenInformation();
	    }
	}

    /**
     * True when every item of subset is in superset, and also for an empty subset; for example,
     * ["publish_actions"] against ["basic_info"] gives false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
    {
        for (String string : subset) 
        {
            if (!superset.contains(string)) 
            {
                return false;
            }
        }
        return true;
    }
    
    public void Request(boolean showDialog, Bundle outParams)
    {
    	ASocial.Log("FacebookImpl.Request(" + showDialog + ", " + outParams +  ")");
      	// Always shows the "apprequests" web dialog with the given fields.
      	showDialogWithoutNotificationBar("apprequests", outParams);
    }
    

    private void showDialogWithoutNotificationBar(final String action, final Bundle params) 
    {
    	UnityPlayer.currentActivity.runOnUiThread(
		        new Runnable() {
		            public void run() {
		            	
		            	// The dialog is built and shown inside a UI-thread runnable, reading the
		            	// active session at that moment.
		            	mRequestDialog = new WebDialog.Builder(UnityPlayer.currentActivity, Session.getActiveSession(), action, params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                // Cleared first, whatever the outcome.
                                mRequestDialog = null;
                            	// A cancel exception is split out, so Unity gets "failed|<error>"
                            	// for real errors, "cancelled" for a cancel and "success" when
                            	// there is no error.
                            	if (error != null && !(error instanceof FacebookOperationCanceledException)) 
                            	{
                            		ASocial.LogError(error.toString());
                                	
                            		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
                                    {
                                        UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "failed|" + error.toString());
                                    }
                            	} 
                            	else if ( error != null )
                            	{
                            		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
                                    {
                            			UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "cancelled");
                                    }
                            	} 
                            	else 
                            	{
                            		
                            		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
                                    {
                            			UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookRequestComplete", "success");
                                    }
                            	}
                            }
                        }).build();
		            	
		            	// The fullscreen flag is set before show() so that the dialog opens
		            	// without the status bar.
		            	mRequestDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				     
				        mRequestDialog.show();
		            }
		        });
			    
        
    }
	
	//show post Feed dialog
	private void publishStoryWithDialog() 
	{
		ASocial.Log("FacebookImpl.publishStoryWithDialog( )");
		
		UnityPlayer.currentActivity.runOnUiThread(
		        new Runnable() {
		            public void run() {
		            	
		            	// Reads the static bundle at run time on the UI thread, so a Post made
		            	// before this runs replaces the story shown.
		            	WebDialog feedDialog = new WebDialog.FeedDialogBuilder(UnityPlayer.currentActivity,Session.getActiveSession(),mPostFeedBundle)
		            										.setOnCompleteListener(new WebDialog.OnCompleteListener()
		            										{
		            											public void onComplete(Bundle values, FacebookException error) 
		            											{
																	mPostFeedBundle = null;
																	currentState = FacebookImpl.States.PostFeedComplete;
																	
																	// With no error, a post_id means success and its
																	// absence means the Cancel button; both cancel
																	// routes send the same "cancelled" text.
																	if (error == null) 
																	{
																		String postId = null;
																		postId = values.getString("post_id");
																		// When the story is posted, echo the success and the post Id.
																		if (postId != null) 
																		{
																			if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
																			{
																				UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "success" + "|" + postId);
																			}
																		}
																		else/* User clicked the Cancel button */ 
																		{
																			if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
																			{
																				UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "cancelled");
																			}
																		}
																	}
																	else if (error instanceof FacebookOperationCanceledException)/* User clicked the "x" button */ 
																	{
																		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
																		{
																			UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "cancelled");
																		}
																	}
																	else/* Generic, ex: network error */ 
																	{
																		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
																		{
																			UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "error" + "|" + error.toString());
																		}
																	}
		            											}                                 
		            										}).build();	
		            	feedDialog.show();
		            }
		        });
		
	}
	
	private void publishStoryQuitely() 
	{
		ASocial.Log("FacebookImpl.publishStoryQuitely( )");
		
		// The request is built on the UI thread and run by RequestAsyncTask.
		UnityPlayer.currentActivity.runOnUiThread(
			    new Runnable() {
			        public void run() {
			        	Session session = Session.getActiveSession();
			        	
			        	Request.Callback callback = new Request.Callback() 
			        	{
			                public void onCompleted(Response response) 
			                {
			                	ASocial.Log("FacebookImpl.publishStoryQuitely.OnComplete("+ response +")");
								FacebookRequestError error = response.getError();
								// As in the dialog path, the bundle is cleared and the state set on every
								// outcome.
								mPostFeedBundle = null;
								// As in the dialog path, the bundle is cleared and the state set
								// on every outcome.
								currentState = FacebookImpl.States.PostFeedComplete;
								if (error != null) 
								{
									// On error the user also sees a short toast with the SDK's
									// message.
									Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
									if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
									{
										UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "error|" + error.toString());
									}
								} 
								else 
								{
									String postId = null;
									try 
									{
										JSONObject resultJson = response.getGraphObject().getInnerJSONObject();
										// getString throws JSONException when the reply has no
										// "id", which is reported as "error|<exception>".
										postId = resultJson.getString("id");					
										
										// When the story is posted, echo the success and the post Id.
										if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
										{
											UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "success|" + postId);											
										}
									} 
									catch (JSONException e) 
									{
										ASocial.Log("JSON error " + e.getMessage());
										if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
										{
											UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookPostFeedComplete", "error|" + e.toString());
										}
									}
								}
			                    
			                }
			                
			            };
			            
					// Posts the bundle's fields to the user's feed; the request keeps the bundle
					// it was given even after the callback clears the static field.
					Request request = new Request(session, "me/feed", mPostFeedBundle, HttpMethod.POST, callback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					
					task.execute();
   			
			        }
			    });
    			    
	}
	
	
	private void publishStory() 
	{
		ASocial.Log("FacebookImpl.publishStory( )");
		
		Session session = Session.getActiveSession();
		
		// Post only calls this when an active session exists, so session is not null here.
		List<String> sessionPermissions = session.getPermissions();

		if (!isSubsetOf(PERMISSIONS, sessionPermissions)) 
		{
				UnityPlayer.currentActivity.runOnUiThread(
				    new Runnable() 
				    {
				        public void run() 
				        {		
				        	ASocial.Log("FacebookImpl.publishStory() Requesting for perm!!!");
				        	// The bundle and mShowFeedDialog are left in place;
				        	// onSessionStateChange calls publishStory again when the token is
				        	// updated with the new permission.
				        	pendingPublishReauthorization = true;
				        	currentState = FacebookImpl.States.PostFeedRequestPermissions;
					    	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(UnityPlayer.currentActivity, PERMISSIONS);
					    	session.requestNewPublishPermissions(newPermissionsRequest); 
				        }
				    });
			    
		} 
		else if( mShowFeedDialog )
		{
			// Reset before showing, so later posts take the quiet path unless Post asks for the
			// dialog again.
			mShowFeedDialog = false;
			publishStoryWithDialog();
		}
		else
		{
			publishStoryQuitely();
		}
	} 
	
	
    public static void FQLQueryToGetFriendsWithApp()
    {
    	ASocial.Log("FacebookImpl.FQLQueryToGetFriendsWithApp( SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me()) )");
    	
    	Bundle params = new Bundle();
    	// A fixed query for the names and uids of friends who use this app.
    	params.putString("q", "SELECT name, uid FROM user WHERE is_app_user=1 and uid IN (SELECT uid2 FROM friend WHERE uid1=me())");
    	
    	Session session = Session.getActiveSession();
    	
    	Request request = new Request(session,
    	        "/fql",
    	        params,
    	        HttpMethod.GET,
    	        new Request.Callback() {
							    	            public void onCompleted(Response response) 
							    	            {
							    	            	response.toString();
							    	    		    // Get the result fql object
							    	    		    try 
							    	    		    {
							    	    		        GraphObject fql = response.getGraphObject();
							    	    		        // A failed request has no graph object, only an error.
							    	    		        if (fql == null)
							    	    		        {
							    	    		        	ASocial.LogError("" + response.getError());
							    	    		        	return;
							    	    		        }
							    	    		        // Get the data, parse info to get the key/value info
							    	    		        JSONObject jsonObject = fql.getInnerJSONObject();
							    	    		        
							    	    		        // getJSONArray throws when "data" is missing; the
							    	    		        // catch only logs it, so Unity gets no message in
							    	    		        // that case.
							    	    		        JSONArray array = jsonObject.getJSONArray("data");
							    	    		       
							    	    		        ASocial.Log("DATA: " + array.toString());
							    	    		        
							    	    		        if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
							    	    				{
							    	    		        	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookFriendsListRetreived", ""+array.toString());
							    	    				}
							    	    		    } 
							    	    		    catch (JSONException e) 
							    	    		    {
							    	    		       ASocial.LogError(e.toString());
							    	    		    }
							    	            }
    	        });
    	
		// The request is built on the calling thread and started from the UI thread as a batch of
		// one.
		UnityPlayer.currentActivity.runOnUiThread( 
			        new Runnable()
			        {
						public void run()
						{
							Request.executeBatchAsync(request);
						}
					} );
    }
    
    public static void FQLQuery(String inQuery)
    {
    	ASocial.Log("FacebookImpl.FQLQuery( " + inQuery + " )");
    	
    	Bundle params = new Bundle();
    	// The caller's query is sent unchanged as the "q" parameter.
    	params.putString("q",  inQuery);
    	
    	Session session = Session.getActiveSession();
    	
    	Request request = new Request(session,
    	        "/fql",
    	        params,
    	        HttpMethod.GET,
    	        new Request.Callback() {
    	            public void onCompleted(Response response) 
    	            {
    	                // Get the result fql object
    	                try 
    	                {
    	                    GraphObject fql = response.getGraphObject();
    	                    // A failed request has no graph object, only an error.
    	                    if (fql == null)
    	                    {
    	                    	ASocial.LogError("" + response.getError());
    	                    	return;
    	                    }
    	                    // Get the data, parse info to get the key/value info
    	                    JSONObject jsonObject = fql.getInnerJSONObject();
    	                    
    	                    JSONArray array = jsonObject.getJSONArray("data");
    	                   
    	                    
                            ASocial.Log("DATA: " + array.toString());
                            
                            if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
    	    				{
    	    		        	// Unity gets the "data" array as JSON text; after a failed request
    	    		        	// or a JSON error only a log line is written.
    	    		        	UnityPlayer.UnitySendMessage(unityGameObjectName, "onFQLQueryComplete", ""+array.toString());
    	    				}
                            
    	                } 
    	                catch (JSONException e) 
    	                {
    	                	ASocial.LogError(e.toString());
    	                }
    	            }
    	        });
    	
		UnityPlayer.currentActivity.runOnUiThread( 
			        new Runnable()
			        {
						public void run()
						{
							Request.executeBatchAsync(request);
						}
					} );
    }
	
    
	public void Post(Bundle storyBundle, boolean inShowDialog)
	{
		ASocial.Log("FacebookImpl.setStoryToPost( " + storyBundle + "," + inShowDialog + " )");
		// Kept in statics before publishing, so the post can resume after a permission request.
		mPostFeedBundle = storyBundle;
		mShowFeedDialog = inShowDialog;
		
		// Without an active session nothing is sent, but the bundle and flag stay stored until the
		// next Post replaces them.
		if( Session.getActiveSession() != null )
		{
			publishStory();
		}
	}

	
	//Facebook logged state has changed...
    private void onSessionStateChange(Session session, SessionState state, Exception exception) 
    {
    	ASocial.Log( "FacebookImpl.onSessionStateChange( " + session + "," + state + "," + exception + " )" );
    	
		// OPENING and CLOSED skip the internal work, but Unity still gets every state; for
		// example, a logout sends "CLOSED".
		if(state != SessionState.OPENING && state != SessionState.CLOSED)
		{
	        if (currentState == FacebookImpl.States.Login && session.isOpened()) 
	        {
	        	currentState = FacebookImpl.States.LoginComplete;
	        }
	        
	        // OPENED_TOKEN_UPDATED follows granted extra permissions, so a post held for publish
	        // permission resumes here.
	        if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED))
	        {
	            pendingPublishReauthorization = false;
	            publishStory();
	        }
	    
	        // Every open-state change, including each onResume with an open session, stores the
	        // app id again and refetches the friends list and user info.
	        if( session.isOpened() )
	        {		
				mAppID = session.getApplicationId();
				FQLQueryToGetFriendsWithApp();
				RetreiveUserInfo();
	        }
		}

		if ( UnityPlayer.currentActivity != null && unityGameObjectName != null )
		{
			UnityPlayer.UnitySendMessage(unityGameObjectName, "onFacebookLoginComplete", ""+state);
		}
    }
	
	
    //Requests the current user's info asynchronously
	public void RetreiveUserInfo()
	{
		ASocial.Log("FacebookImpl.RetreiveUserInfo()");
			
		UnityPlayer.currentActivity.runOnUiThread(
		        new Runnable() {
		            public void run() {
		            	 // The me request is started from the UI thread; its result goes through
		            	 // userInfoRequestCallback.
		            	 Request.executeMeRequestAsync(Session.getActiveSession(), userInfoRequestCallback);		
		            }
		        });
	}
	
	
	/**
	 * Sends the me-request result to onUserInfoRequestComplete.
	 */
	private Request.GraphUserCallback userInfoRequestCallback = new Request.GraphUserCallback() 
	{
        @Override
        public void onCompleted(GraphUser user, Response response) 
        {
        	onUserInfoRequestComplete(user, response);
        }
    };
    
	public void onUserInfoRequestComplete(GraphUser user, Response response)
	{
		ASocial.Log("FacebookImpl.OnUserInfoRequestComplete(" + user + " ," + response +")");
		
		// On error the earlier map is kept, so GetUserInfo keeps returning the last good values.
		if (response.getError() == null) 
		{
			if(mUserInfo == null)
				mUserInfo = new HashMap<String,String>();
			// Cleared so values from an earlier user do not survive; only "id", "name" and
			// "username" are stored.
			mUserInfo.clear(); //Reset the others Info
			mUserInfo.put("id", user.getId());
			mUserInfo.put("name", user.getName());
			mUserInfo.put("username", user.getUsername());
		}
	}
	
	public String GetUserInfo(String inKey)
	{
		ASocial.Log("FacebookIml.GetUserInfo( " + inKey + " )");
		// Null until the first me-request has completed, as for a key that is not stored.
		return mUserInfo == null ? null : mUserInfo.get(inKey);
	}
	
	
	
	public String GetAppID()
	{
		ASocial.Log("FacebookImpl.GetAppID()");
		// Null before any session has opened, "" after Logout, otherwise the session's application
		// id.
		return mAppID;
	}
	
	//Generic states used in this class
	//Warning not all states are used/checked
	public enum States 
	{
		Invalid, //Means not set/null
		Login, //Trying to login
		LoginComplete, //Session has been opened
		PostFeed, //in the process of showing a post feed dialog
		PostFeedRequestPermissions, //request for permission has been made
		PostFeedRequestPermissionsComplete, //permissions has been granted
		PostFeedComplete, //Post was successful
	}
	
	
	//Lifecycle 
	public void onResume()
	{
		ASocial.Log("FacebookImpl.onResume()");
		uiHelper.onResume();
		isResumed = true;
		
		Session session = Session.getActiveSession();
	
	    // Replays the current state when the session is open or closed, so Unity hears
	    // "onFacebookLoginComplete" again after each resume.
	    if (session != null && (session.isOpened() || session.isClosed()) ) 
	    {
	        onSessionStateChange(session, session.getState(), null);
	    }
	}  
	
	public void onPause()
	{
		ASocial.Log("FacebookImpl.onPause()");
		// The helper is paused whatever the session's state, as onResume always resumes it.
		uiHelper.onPause();
		isResumed = false;
	}
	
	public void onDestroy()
	{
		ASocial.Log("FacebookImpl.onDestroy()");
		uiHelper.onDestroy();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ASocial.Log("FacebookImpl.onActivityResult()");
		// Lets the SDK finish login and permission screens that return through the activity.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onSaveInstanceState( Bundle outState )
	{
		ASocial.Log("FacebookImpl.onSaveInstanceState()");
		// The flag is written before the helper adds its own state, and Init reads it back after
		// recreation.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		ASocial.SetBundleInstance(outState);
		uiHelper.onSaveInstanceState(outState);
	}
}
