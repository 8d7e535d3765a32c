/*
 * Connects the app to Twitter through twitter4j, driving a login web dialog and a post web dialog
 * and reporting results to native code. The constructor registers a JavaScript bridge on the login
 * dialog. If a saved user exists in the "twitter_user_details" preferences, it rebuilds an
 * authenticated client from the stored token. SendTweet either posts at once or parks the text in
 * tweetToPost and opens the login dialog; after a successful login, GetUserDetails saves the
 * token, restores the client and posts the parked text. The code never touches the UI directly:
 * each step sends a Message to a dialog handler or an app handler.
 */
package com.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.brinerix.Voxel.R;
import com.brinerix.Voxel.VoxelEngine;
import com.brinerix.Voxel.VoxelWebViewDialog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.BasicAuthorization;

public class TwitterConnection {

	// This connection object
	public static TwitterConnection connection = null;
	
	/**
	 * Consumer credentials applied to every client built here, both on password login and on
	 * restore from saved preferences.
	 */
	private static final String CONSUMER_KEY        = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET     = "YOUR_CONSUMER_SECRET";
	/**
	 * Preference key names under which SaveAccessToken writes and ClearExistingUser removes the
	 * user id, token, token secret and screen name; HasExistingUser requires all four to be
	 * present.
	 */
	private static final String USER_ID_KEY         = "12";
	private static final String TOKEN_KEY 			= "34";
	private static final String TOKEN_SECRET_KEY    = "67";
	private static final String SCREEN_NAME 		= "37";
	
	
	/**
	 * Static, so the flag is shared by every instance; RestoreExistingUser sets it to true and
	 * ClearExistingUser sets it to false.
	 */
	private static boolean isAuthenticated          = false;

	// Twitter object
	Twitter twitter = null;
	
	// To-Be posted content
	String tweetToPost = null;
	
	// Registers the javascript interface and attempts to restore any existing users for automatic login
	public TwitterConnection() {
		// Publishes the newest instance through the static field, so a later construction replaces
		// the earlier reference.
		connection = this;
		
		// Add interface
		VoxelEngine.app.twitterLogin.AddJsInterface(new TwitterLoginJsInterface());
		
        // Restores without any prompt when all four stored values exist; otherwise the client
        // stays null until a login succeeds.
        if ( HasExistingUser() ) {
            RestoreExistingUser();
        }
	}
	    
    // Entry point for tweeting
    public void SendTweet( String tweet )
    {
    	// An authenticated user posts straight away.
    	if ( isAuthenticated ) {
    		ShowTweet( tweet );	
    	}
    	else {
    		// The text is kept so that GetUserDetails can post it once the login dialog completes.
    		tweetToPost = tweet;
    		ShowLogin();
    	}
    }
    
    // *************************************************************
    // INTERNAL CALLS FOR JAVASCRIPT INTERFACE
    // *************************************************************
    // Login with the provided username and password
    public void AttemptLogin( String loginEmail , String loginPass)
    {
    	// Create the twitter user
        TwitterFactory tf = new TwitterFactory();
        
        // Builds a client with basic authorization from the entered credentials, then sets the
        // consumer keys so that getOAuthAccessToken can exchange them for an OAuth token.
        twitter = tf.getInstance(new BasicAuthorization(loginEmail, loginPass));

        // Set the keys
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        
        try
        {
            // Get the access token
        	AccessToken accessToken = twitter.getOAuthAccessToken();
        	
        	// Once we have the token get the user details
        	GetUserDetails( accessToken );
        	
        } 
        catch (TwitterException e)
        {
            Log.e("VoxelEngine", "Twitter Exception: " + e);
            // Either failure clears any saved user and shows an error string in the login page
            // through LoginFailed.
            LoginFailed( VoxelEngine.app.getString( R.string.JAVASCRIPT_TWITTER_ERROR_AUTH ) );
        }
        catch (IllegalStateException e)
        {
            Log.e("VoxelEngine", "IllegalStateException: " + e);
            LoginFailed( VoxelEngine.app.getString( R.string.JAVASCRIPT_TWITTER_ERROR_UNKNOWN ) );
        }
    }
    
    // *************************************************************
    
    // *************************************************************
    // INTERNAL CALLS
    // *************************************************************

    public void Connect()
    {
    	// Obviously we have nothing to post so set as null to remove any old possible values
    	tweetToPost = null;
    	// Opens the login dialog with no parked tweet, so a successful login only sends the
    	// login-success notice.
    	ShowLogin();
    }
    
    public void Disconnect()
    {
    	// Obviously we have nothing to post so set as null to remove any old possible values
    	tweetToPost = null;
    	// Removes the saved user and drops the client, so IsConnected returns false afterwards.
    	DoLogout();
    }
    
    // Retrieve the user handle
    public String GetHandle()
    {
    	if ( isAuthenticated )
    	{
			// The screen name comes from preferences rather than from the live client; if the key
			// is missing, "Unknown" is returned.
			SharedPreferences prefs = VoxelEngine.app.getSharedPreferences( "twitter_user_details" , Activity.MODE_PRIVATE);
			return prefs.getString( SCREEN_NAME , "Unknown" );
			
    	}
    	return "Not connected";
    }
    
    public boolean IsConnected()
    {
    	return isAuthenticated;
    }
    
    // *************************************************************
    
    // *************************************************************
    // PRIVATE CALLS
    // *************************************************************
    // Retrieve the user details
    private void GetUserDetails( AccessToken accessToken )
    {
    	// Order matters: the token is saved before RestoreExistingUser reads it back to build a
    	// fresh token-based client, and the login dialog is dismissed before any post starts.
    	try {
            String screenName = twitter.getScreenName();

            // Save the access token to disk for auto login
            SaveAccessToken( accessToken.getUserId() , accessToken.getToken() , accessToken.getTokenSecret() , screenName );
    		RestoreExistingUser();
    		
    		// Notify native code of the login
    		TwitterUserLoggedIn( accessToken.getUserId() );
    		
            // The dialog handler receives DISMISS, which closes the login page on success.
            Message msg = new Message();
            msg.what = VoxelWebViewDialog.VoxelWebViewHandler.DISMISS;
            
            VoxelEngine.app.twitterLogin.handler.sendMessage( msg );

            // Check to see if we have a tweet to send.
            // We will have a tweet if we were sending a tweet and the user wasn't logged in
            if ( tweetToPost != null )
            {
            	// Send the tweet
            	ShowTweet( tweetToPost );
            }
            else
            {
            	// Notify login success
                VoxelEngine.app.handlers.TwitterLoginSuccess.sendEmptyMessage( VoxelEngine.ACTION_SHOW );
            }
            
		} catch (TwitterException e) {
            LoginFailed( VoxelEngine.app.getString( R.string.JAVASCRIPT_TWITTER_ERROR_UNKNOWN ) );
		}
    }
    
    // Changes the Twitter user
    private void ChangeTwitterUser()
    {	
    	// Logout
    	DoLogout();
    	
    	// Since we have no user we need to login first
    	// Pretty simple, just try to re-send
    	SendTweet( tweetToPost );
    }
    /**
     * Sends SHOW to the login dialog handler, with the dialog id packed in a Bundle.
     */
    private void ShowLogin()
    {
    	// Pass info
        Bundle data = new Bundle();
        data.putInt( "dialogID" , VoxelEngine.DIALOG_TWITTER_LOGIN );
        
    	Message msg = new Message();
        msg.what = VoxelWebViewDialog.VoxelWebViewHandler.SHOW;
        msg.setData( data );
        
        VoxelEngine.app.twitterLogin.handler.sendMessage( msg );
        
    }
    private void LoginFailed( String error )
    {
        // Wipes any saved user first, so a failed login also logs out the previous account.
        ClearExistingUser();

        Message msgLoading = new Message();
        msgLoading.what = VoxelWebViewDialog.VoxelWebViewHandler.DISMISS_LOADING;
        
        VoxelEngine.app.twitterLogin.handler.sendMessage( msgLoading );
        
        // Create the javascript message
        Message msgJavascript = new Message();
        
        Bundle data = new Bundle();
        
        // The error text is escaped because it is embedded in a single-quoted JavaScript string
        // literal.
        data.putString( "javascript" , "javascript:LoginFailed('" + EscapeJs( error ) + "');" );
        
        msgJavascript.what = VoxelWebViewDialog.VoxelWebViewHandler.RUN_JAVASCRIPT;
        msgJavascript.setData( data );
        
        VoxelEngine.app.twitterLogin.handler.sendMessage( msgJavascript );
    }
    private void DoLogout()
    {
        ClearExistingUser();
        // Nulling the client means any later post must go through login again; SendTweet ensures
        // that, because isAuthenticated is now false.
        twitter = null;
    }
    /**
     * Forwards the text directly to DoSendTweet.
     */
    private void ShowTweet( String tweet )
    {
    	DoSendTweet( tweet );
    }
    
    private void SetPostTweetText()
    {
    	// Create the javascript message
        Message msgJavascript = new Message();
        
        Bundle data = new Bundle();
        
        // Fills the post page with the parked tweet; when tweetToPost is null, EscapeJs returns
        // null and the script receives the text null.
        data.putString( "javascript" , "javascript:ShowTweet('" + EscapeJs( tweetToPost ) + "')" );
        
        msgJavascript.what = VoxelWebViewDialog.VoxelWebViewHandler.RUN_JAVASCRIPT;
        msgJavascript.setData( data );
        
        VoxelEngine.app.twitterPost.handler.sendMessage( msgJavascript );
    	
    }
    
    // Escapes text for use inside a single-quoted javascript string
    private static String EscapeJs( String text )
    {
    	if ( text == null ) {
    		return null;
    	}
    	// Backslashes are doubled first so that the backslashes added for quotes are not doubled
    	// again: a'b\c becomes a\'b\\c. Reversing the order would give a\\'b\\c, which ends the
    	// string at the quote.
    	return text.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }
    
    /**
     * Shows progress, posts, hides progress and reports to an app handler and to native code. A
     * 401 response is the exception: it clears the user and reroutes through the login flow.
     */
    private void DoSendTweet( String tweet )
    {
    	// Assume successful
    	boolean successful = true;
    	
    	// Show the loading dialog
    	Bundle data = new Bundle();
        data.putString("message", "Posting to Twitter");
    	Message msg = new Message();
        msg.what = VoxelEngine.ACTION_SHOW;
        msg.setData( data );
        VoxelEngine.app.handlers.FacebookProgressHandler.sendMessage( msg );
		
		String errorStr = null;
    	try
    	{	
    		// Throws when the client is null, for example after Logout.
    		twitter.updateStatus(tweet);
		}
		catch (TwitterException te) {
			// A 401 status clears the stored user, and SendTweet then parks the tweet and reopens
			// login. The return skips the result reporting below, though the finally block still
			// sends a second hide message.
			if (te.getStatusCode() == 401) {
				VoxelEngine.app.handlers.FacebookProgressHandler.sendEmptyMessage( VoxelEngine.ACTION_HIDE );
				ClearExistingUser();
				SendTweet( tweet );
				return;
			}
			// The error string is picked by status: 403 or 420 gives the rate-limit text, while
			// 500, 502 or 503 gives the service-down text. Any other status leaves errorStr null.
			if (te.getStatusCode() == 403 || te.getStatusCode() == 420) {
				errorStr = VoxelEngine.app.getString( R.string.TWITTER_RATE_LIMITED );
			}
			if (te.getStatusCode() == 500 || te.getStatusCode() == 502 || te.getStatusCode() == 503) {
				errorStr = VoxelEngine.app.getString( R.string.TWITTER_IS_DOWN );
			}
			// The parked text is dropped on failure, so a later login does not post it again.
			tweetToPost = null;
			// Assume fail
			successful = false;
		}
    	finally {
			// Runs on success and on every failure path, so the progress dialog is hidden in each
			// case.
			VoxelEngine.app.handlers.FacebookProgressHandler.sendEmptyMessage( VoxelEngine.ACTION_HIDE );
		}
		if (successful) {
			VoxelEngine.app.handlers.SocialPostSuccessful.sendEmptyMessage( VoxelEngine.ACTION_SHOW );
		} else {
			Message errMsg = new Message();
			errMsg.what = VoxelEngine.ACTION_SHOW;
			// The failure message carries an "error" Bundle only when a known status matched;
			// otherwise the handler gets a bare ACTION_SHOW.
			if (errorStr != null) {
				Bundle errData = new Bundle();
				errData.putString("error", errorStr);
				errMsg.setData( errData );
			}
			VoxelEngine.app.handlers.SocialPostFailed.sendMessage( errMsg );
		}
		TweetSendComplete(successful);
    }
    
    // Save the twitter user
    private void SaveAccessToken( long userId, String token, String secret , String screenName)
    {
    	SharedPreferences prefs = VoxelEngine.app.getSharedPreferences( "twitter_user_details" , Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(USER_ID_KEY, String.valueOf( userId ) );
        prefsEditor.putString(TOKEN_KEY, token);
        prefsEditor.putString(TOKEN_SECRET_KEY, secret);
        prefsEditor.putString(SCREEN_NAME , screenName );
        // commit writes synchronously, so RestoreExistingUser can read the values immediately
        // afterwards.
        prefsEditor.commit();
    }
    
    // Check to see if we have a user
    private Boolean HasExistingUser()
    {
    	SharedPreferences prefs = VoxelEngine.app.getSharedPreferences( "twitter_user_details" , Activity.MODE_PRIVATE);
    	// All four keys must be present; a partial set counts as no user.
    	if ( prefs.contains( USER_ID_KEY ) && prefs.contains( TOKEN_KEY ) && prefs.contains( TOKEN_SECRET_KEY ) && prefs.contains( SCREEN_NAME) ) {
    		return true;
    	}
    	return false;
    }
    
    // Delete the existing user
    private void ClearExistingUser()
    {
    	// The flag is cleared before the preferences, so GetHandle reports "Not connected" at
    	// once.
    	isAuthenticated = false;
    	
    	SharedPreferences prefs = VoxelEngine.app.getSharedPreferences( "twitter_user_details" , Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(USER_ID_KEY);
        prefsEditor.remove(TOKEN_KEY);
        prefsEditor.remove(TOKEN_SECRET_KEY);
        prefsEditor.remove(SCREEN_NAME);
        prefsEditor.commit();
    }
    
    // RestoreExistingUser
    private void RestoreExistingUser()
    {	    	
    	// The flag is set before verification is attempted; a failed verifyCredentials is only
    	// logged.
    	isAuthenticated = true;
    	
    	SharedPreferences prefs = VoxelEngine.app.getSharedPreferences( "twitter_user_details" , Activity.MODE_PRIVATE);
        String token = prefs.getString( TOKEN_KEY, null);
        String tokenSecret  = prefs.getString( TOKEN_SECRET_KEY, null);
        
        // The token is built from the stored strings only; the user id and screen name are not
        // read here.
        AccessToken accessToken = new AccessToken( token , tokenSecret );
        
        // Check that token is valid
        TwitterFactory tf = new TwitterFactory();
        twitter = tf.getInstance();
        
        // Set the keys
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        twitter.setOAuthAccessToken( accessToken );

        try {
        
        	// Performs a network call that checks the token against the service.
        	twitter.verifyCredentials();
        	
		} catch (TwitterException e) {
			Log.e("VoxelEngine", "Failed to restore user as credentials weren't validated");
		}
    }
    // *************************************************************

    

    public native static void TwitterUserLoggedIn(long id);
    public native static void TweetSendComplete(boolean isSuccess);

    /**
     * Bridge exposed to the web pages under the name returned by GetName; each annotated method is
     * callable from page script.
     */
    private class TwitterLoginJsInterface extends VoxelWebViewDialog.JSInterface
    {
    	@Override
		public String GetName() {
			return "twitter";
		}
    	
    	@JavascriptInterface
    	public void CancelLogin()
    	{
    		// Cancelling login also tells native code that the tweet was not sent.
    		VoxelEngine.app.twitterLogin.handler.sendEmptyMessage(VoxelWebViewDialog.VoxelWebViewHandler.DISMISS);
    		TweetSendComplete( false );
    	}
    	@JavascriptInterface
    	public void Login( String loginEmail , String loginPass )
    	{
    		// Show the loading dialog
    		Message msg = new Message();
            
            Bundle data = new Bundle();
            data.putString("label", VoxelEngine.app.getString( R.string.TWITTER_AUTHENTICATING ) );
            
            msg.what = VoxelWebViewDialog.VoxelWebViewHandler.SHOW_LOADING;
            msg.setData( data );
            
            VoxelEngine.app.twitterLogin.handler.sendMessage( msg );
    		
    		// Runs the login on the calling bridge thread right after requesting the loading
    		// overlay.
    		AttemptLogin( loginEmail , loginPass );
    	}
    	@JavascriptInterface
    	public void Logout()
    	{
    		DoLogout();
    	}
    	@JavascriptInterface
    	public void SendTweet( String tweet )
    	{
        	// This SendTweet bypasses the outer authentication check and posts directly with the
        	// current client.
        	VoxelEngine.app.twitterPost.handler.sendEmptyMessage( VoxelWebViewDialog.VoxelWebViewHandler.SHOW_LOADING );   
        	
        	DoSendTweet( tweet );
    	}
    	
    	// This is only called by Twitter Post page
    	@JavascriptInterface
    	public void PostTweetPageLoaded()
    	{
    		// The post page asks for its text only once it has loaded, so the RUN_JAVASCRIPT
    		// message targets a page that exists.
    		SetPostTweetText();
    	}
    	@JavascriptInterface
    	public void ChangeUser()
    	{
    		VoxelEngine.app.twitterPost.handler.sendEmptyMessage( VoxelWebViewDialog.VoxelWebViewHandler.DISMISS );
    		
    		// Closes the post dialog first; ChangeTwitterUser then logs out and resends
    		// tweetToPost, which opens login because the user is now cleared.
    		ChangeTwitterUser();
    	}
    	@JavascriptInterface
    	public void CancelPost()
    	{
    		VoxelEngine.app.twitterPost.handler.sendEmptyMessage( VoxelWebViewDialog.VoxelWebViewHandler.DISMISS );
    	}
    }
}
