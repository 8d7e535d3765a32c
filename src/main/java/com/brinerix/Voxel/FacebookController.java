/*
 * Wraps the Facebook Android SDK session and Graph requests behind one lazily created singleton.
 * Session work is started on the UI thread via runOnUiThread. When the shared
 * SessionStatusCallback sees an opened session, it fetches the user's profile and friends in one
 * batch and sends any post that was waiting for permission. Results are handed to
 * FacebookConnection by queueing runnables on the GL surface view, so native code receives them on
 * that view's thread. The activity must forward onCreate, onStart, onStop, onSaveInstanceState and
 * onActivityResult so the active session keeps its callback and can finish login flows.
 */
package com.brinerix.Voxel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController
{
	/**
	 * Single shared instance; SessionStatusCallback reaches it again through GetInstance.
	 */
	private static FacebookController fbController = null;
	
	/**
	 * One callback object is shared by every session this class opens, so the post it parks
	 * survives between the publish request and the session becoming open.
	 */
	SessionStatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Preference file name and keys from which ResumeSession reads an older saved token and its
	 * expiry.
	 */
	private static final String LEGACY_TOKEN_KEY = "tva-facebook-session";
	private static final String LEGACY_TOKEN = "tva-access_token";
	private static final String LEGACY_TOKEN_EXPIRES = "tva-expires_in";
	
	/**
	 * Permission that PublishStory requests when the session lacks it.
	 */
	private static final String PUBLISHING_PERMISSION = "publish_actions";

	 
	public static FacebookController GetInstance()
	{
		if (fbController == null)
			fbController = new FacebookController();
		return fbController;
	}
	
	
	///////////////////////////////////////////////
	// Essential to be called in activity delegates / event methods.
	
	public void onCreate(Activity hostActivity,Bundle savedInstanceState) 
	{
       Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

       // A session is only built when none is active yet. A saved-state bundle is tried first,
       // then a fresh session. A session that loaded a cached token is opened for reading straight
       // away, with no login UI.
       Session session = Session.getActiveSession();
       if (session == null) 
       {
           if (savedInstanceState != null) 
           {
               session = Session.restoreSession(hostActivity, null, statusCallback, savedInstanceState);

           }
           if (session == null) 
           {
               session = new Session(hostActivity);
           }
           Session.setActiveSession(session);
           if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
           {
               session.openForRead(new Session.OpenRequest(hostActivity).setCallback(statusCallback));
           }
       }
	}
	
	public void onStart() 
	{
		// Re-attaches the status callback that onStop removed, so state changes are only received
		// while the activity is started.
		if(Session.getActiveSession() != null)
		{
			Session.getActiveSession().addCallback(statusCallback);
		}
	}
	
	public void onStop() 
	{
		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) 
	{
	 	Session session = Session.getActiveSession();
	    if (session != null) {
	    	Session.saveSession(session, outState);
	    }
	}
	
	public void onActivityResult(Activity hostActivity, int requestCode, int resultCode, Intent data) 
	{
		if(Session.getActiveSession() != null)
		{
			// Passes the login activity's result to the session, which finishes opening and fires
			// the status callback.
			Session.getActiveSession().onActivityResult(hostActivity, requestCode, resultCode, data);
		}
	}
	

    public void DoLogin(final boolean isPublishing)
	{	
    	
		// runs on the MAIN (UI) thread
		VoxelEngine.app.runOnUiThread(new Runnable() 
		{
			public void run() 
			{ 
				// Skips a new login if a session is already open; passing true lets the SDK show
				// its login UI.
				if (!HasOpenSession())
				{ 
		            Session.openActiveSession(VoxelEngine.app, true, statusCallback); 
 				}
 			}
		});  	
	}
	
    // for legacy sessions, ie, converting old saved user info, we spoof the token cache from the LEGACY_TOKEN_KEY / EXPIRES keys.
    // resume a facebook session which they've connected to previously.
    public boolean ResumeSession()
    {
    	if (!HasOpenSession())
    	{
            // Passing false only opens a session from a cached token and yields null when there is
            // none.
            Session session = Session.openActiveSession(VoxelEngine.app, false, statusCallback);
             
            if (session == null) 
            { 
            	// no current session. is there a legacy saved one?
            	SharedPreferences savedSession = VoxelEngine.app.getSharedPreferences(LEGACY_TOKEN_KEY, Context.MODE_PRIVATE); 
            	// Copies the legacy token and expiry into the SDK's default token cache, then
            	// retries the silent open so it reads them; a missing expiry key is stored as 0.
            	if (savedSession.contains(LEGACY_TOKEN))
            	{
            		// stuff info into a new token cacher 
            		TokenCachingStrategy tokenCache = new SharedPreferencesTokenCachingStrategy(VoxelEngine.app);
            		Bundle tokenInfo = new Bundle();
            		TokenCachingStrategy.putExpirationMilliseconds(tokenInfo, savedSession.getLong(LEGACY_TOKEN_EXPIRES, 0));            		
            		TokenCachingStrategy.putToken(tokenInfo, savedSession.getString(LEGACY_TOKEN, null));
            		tokenCache.save(tokenInfo);
            		// and then open a session from it, as for a current saved one.
            		session = Session.openActiveSession(VoxelEngine.app, false, statusCallback);
            		if (session == null)
            			return false;
            		else
            			return true;
            	} 
            }
            else
            	return true;
        }
    	else
        	return true;
    	// Reached only when no session was open, no cached one could be opened and no legacy token
    	// is stored.
    	return false; // all attempts failed
    }
	
    // GET my info and my friend list.
	public void GetMeInfo()
	{
		VoxelEngine.app.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Both requests are sent together in one batch; each has its own callback, so the
				// profile and friend results are handled separately.
				RequestBatch requestBatch = new RequestBatch();
				Session session = Session.getActiveSession();
				
				Request requestMe = Request.newMeRequest(session, new MeInfoCallback());
				requestBatch.add(requestMe);
				
				Request friendListRequest = Request.newMyFriendsRequest(session, new FriendListCallback());
				requestBatch.add(friendListRequest);
				requestBatch.executeAsync();
			}
		});
		
	}
	
	public void SyncFriends()
	{
		VoxelEngine.app.runOnUiThread(new Runnable()
		{
			public void run()
			{							        			
				Request.executeMyFriendsRequestAsync(Session.getActiveSession(), new FriendListCallback());
			}
		});	
	}
	

	private class MeInfoCallback implements Request.GraphUserCallback
	{
		public void onCompleted(GraphUser user, Response response)
		{
			FacebookRequestError error = response.getError();
			if( error == null)
			{
				// Graph user ids are numeric strings, parsed to long for the native side; a
				// missing picture property becomes an empty string.
				final long userID = Long.parseLong(user.getId());
				final String firstName = user.getFirstName();
				final String fullName  = user.getName();

				
				Object img = user.getProperty("pic_square");
				final String picURL = (img==null) ? "" : img.toString();
				
				// The login result goes to the GL thread, where UserLoggedIn hides progress, shows
				// success and calls native code.
				VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
				{
					public void run()
					{
						FacebookConnection.UserLoggedIn(userID, firstName, fullName, picURL);
				    }
				});
			}
			else
			{
				if (FacebookConnection.fbConn != null)
				{
					VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
					{
						public void run()
						{
							// The error is passed on, but ErrorDownloadingMeInfo only cancels the
							// login.
							FacebookConnection.fbConn.ErrorDownloadingMeInfo(error);
					    }
					});	
				}
			}
		}
	}
 
	// callback to pass the friends' ids, names and pictures on to the game.
	private class FriendListCallback implements Request.GraphUserListCallback
	{  
		public void onCompleted(List<GraphUser> users, Response response) 
		{
			FacebookRequestError error = response.getError();
			if( error == null)
			{
				// At most 384 friends are passed on: with 500 friends the arrays hold the first
				// 384, and with 10 they hold 10. The three arrays are parallel, indexed by friend.
				int numFriends = Math.min(384, users.size());
				
				final long[] idList = new long[numFriends];
				final String[] nameList = new String[numFriends];
				final String[] pics = new String[numFriends];
				
				for (int f=0; f<numFriends; f++)
				{

					
					GraphUser user = users.get(f);						
					idList[f] = Long.parseLong(user.getId());
					// Only first names are kept for friends, while the user's own info also
					// carries the full name.
					nameList[f] = user.getFirstName();	
					
					Object img = user.getProperty("pic_square");
					pics[f] = (img==null) ? "" : img.toString();
				}

				VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
				{
					public void run()
					{
						FacebookConnection.ProcessFriends(idList, nameList, pics);
				    }
				});	
			}
			else
			{
				if (FacebookConnection.fbConn != null)
				{
					VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
					{
						public void run()
						{
							FacebookConnection.fbConn.ErrorDownloadingFriends(error);
					    }
					});	
				}
			}

		}
	}
	
	public static boolean Logout()
	{		 
		// Clears the cached token as well as closing the session, then installs a fresh unopened
		// session so later calls find a non-null active session.
		Session.getActiveSession().closeAndClearTokenInformation();
		SessionStore.Clear(VoxelEngine.app);
        
		Session.setActiveSession(new Session(VoxelEngine.app));	
		
		return true;
	}
 
	public static boolean HasOpenSession()
	{
		// A null session and a session that is not opened both count as not open.
		return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
	}
	
	public void Publish()
	{

	}
	
	public static void DismissAnyDialog() 
	{
	}
    
    public void PublishStory(String message, String imageURL, String imageCaption, String link, String messageBlurb) 
    {
    	// Keys are the Graph feed post fields; the bundle is built on the calling thread and used
    	// on the UI thread.
    	final Bundle postParams = new Bundle();
    	postParams.putString("name", messageBlurb);
    	postParams.putString("message", message);
    	postParams.putString("caption", imageCaption);
    	postParams.putString("link", link);
    	postParams.putString("picture", imageURL);
        
        VoxelEngine.app.runOnUiThread(new Runnable()
    	{
            public void run()
            {							        			
            	Session session = Session.getActiveSession();
            	
	    		// Without an open session, a new one is opened directly with publish permission.
	    		// The post is parked in statusCallback and sent when the callback sees the session
	    		// open.
	    		if(session == null || !FacebookController.HasOpenSession())
	    		{
		    		session = new Session(VoxelEngine.app);
		            Session.setActiveSession(session);
	
	            	statusCallback.publishingPacketWaiting = postParams;
	            	
	            	session.openForPublish(new Session.OpenRequest(VoxelEngine.app)
					.setPermissions(Arrays.asList(PUBLISHING_PERMISSION))
					.setCallback(statusCallback));
	    		}
	    		else
	    		{
	    			// An open session without publish permission asks for it. The parked post is
	    			// again sent by the status callback once the updated session reports opened.
	    			if (!session.getPermissions().contains(PUBLISHING_PERMISSION))
	        		{
	             	   statusCallback.publishingPacketWaiting = postParams;
	             	   session.requestNewPublishPermissions(new Session.NewPermissionsRequest(VoxelEngine.app, Arrays.asList(PUBLISHING_PERMISSION)));
	    			}
	    			else
	    			{
	    				PublishPacket(postParams);
	    			}
	            
	            }
            }
    	});  	
    }
    
    // to be called when they have given this application permission to post as them.
    public void PublishPacket(Bundle postParams)
    {
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
        	// Shows the progress indicator before the async request; no hide message is sent here.
        	VoxelEngine.app.handlers.FacebookProgressHandler.sendEmptyMessage(VoxelEngine.ACTION_SHOW);
        	
	    	Request.Callback callback = new Request.Callback()
	    	{
        		public void onCompleted(Response response) 
        		{
        			FacebookRequestError error = response.getError();
	        		boolean success = false;
	        		
	        		if (error == null) 
	        		{
	    		    	GraphObject graphObject = response.getGraphObject();
	    	            if (graphObject!= null)
	    	            {
	    	                JSONObject graphResponse = graphObject.getInnerJSONObject();
	    	                String postId = null;
	    	                try {
	    	                    postId = graphResponse.getString("id");
	    	                } catch (JSONException e) {
	    	                	Log.i("VoxelEngine","JSON error "+ e.getMessage());
	    	                }
	    	                
	    	                // A post counts as successful only with no error, a graph object, and
	    	                // an id field in its JSON. A missing id throws JSONException, which is
	    	                // logged and leaves success false.
	    	                success = postId != null;
	    	            }
	        		}
	        		
	        		if (success)
	        		{
	        	        Toast.makeText(VoxelEngine.app.getApplicationContext(), R.string.SOCIAL_POST_SUCCESS, Toast.LENGTH_SHORT).show();
	        		}
	        		else
	        		{
	        	        Toast.makeText(VoxelEngine.app.getApplicationContext(), R.string.SOCIAL_POST_FAIL, Toast.LENGTH_LONG).show();
 	            	}
 	            	final boolean finalSuccess = success;  
					// After the toast, the outcome goes to native code on the GL thread via
					// PostComplete.
					VoxelEngine.app.GetGlSurfaceView().queueEvent( new Runnable()
					{
					    public void run()
					    {
					    	FacebookConnection.fbConn.PostComplete(finalSuccess);
					    }
					} );
	    	   }
	    	};

	        // Posts the fields asynchronously to the me/feed Graph path.
	        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
        }
    }
	
 	
 	class SessionStatusCallback implements Session.StatusCallback {
 		
 		/**
 		 * Post waiting for a session that can publish; null when none is waiting.
 		 */
 		public Bundle publishingPacketWaiting = null;
 		
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
        	if(state.isOpened())
        	{
        		// Every opened state, including a token update after a permission grant, triggers
        		// a fresh profile and friend fetch.
        		FacebookController.GetInstance().GetMeInfo();
        		
        		
        		if(publishingPacketWaiting != null)
        		{
        			// Cleared before PublishPacket, so a later opened state does not send the same
        			// post twice.
        			Bundle packet = publishingPacketWaiting;
        			publishingPacketWaiting = null;
        			FacebookController.GetInstance().PublishPacket(packet);
        		}
        	}
        	else
        	{
        		switch(state)
        		{
        		case CREATED_TOKEN_LOADED:
        		case OPENED_TOKEN_UPDATED:
        		case CREATED:
           		case OPENING:
        		case OPENED:
        			// Still logging in: nothing has failed yet
        			break;
           		case CLOSED_LOGIN_FAILED:
        			// Failed to connect to FB. A session that a new login replaced also ends so, and
        			// is passed over.
        			if (FacebookConnection.fbConn != null && session == Session.getActiveSession())
 					{
 						VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
 						{
 							public void run()
 							{
 								FacebookConnection.fbConn.LoginCancelled();
 						    }
 						});	
 					}
           			break;
                default:
                    break;
        		}
        	}
        }
   } 

}
