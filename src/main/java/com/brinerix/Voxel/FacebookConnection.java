/*
 * Bridges the game's native code and the Facebook layer. Sign-on, publishing and session checks
 * are forwarded to the FacebookController singleton. Results come back here through static methods
 * that post messages to the app's UI handlers or call native methods. Sign-on and publishing first
 * check reachability; when offline they show a dialog and report failure to native code at once,
 * as a cancel for login or PostComplete(false) for publishing. fbConn holds the most recently
 * constructed instance, which the controller's callbacks use to reach the instance methods.
 */
package com.brinerix.Voxel;

import com.facebook.FacebookRequestError;

public class FacebookConnection 
{
	/**
	 * Set by the constructor, so it refers to the last instance created; it stays null until one
	 * is constructed, and FacebookController checks for that before delivering error callbacks.
	 */
	public static FacebookConnection fbConn = null; 
	
	public static String TC2_FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
	
	private boolean processingLogin = false;
	
	private long fbUserID = 0;
	

	
	public FacebookConnection() 
	{
		fbConn = this; 
	}
	
	public void StartSignOn(boolean isPublishing)
	{
		if(ReachabilityMonitor.IsReachable())
		{
			// Cleared again by LoginCancelled; DoLogin returns nothing, and its outcome arrives
			// later through the session status callback.
			processingLogin = true;
			

			FacebookController.GetInstance().DoLogin(isPublishing);
			
			
		}
		else
		{
			// show no connection error dialog and cancel login.
			VoxelEngine.ShowCustomDialog(VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_TITLE), VoxelEngine.app.getString(R.string.CANNOT_CONNECT_MESSAGE), VoxelEngine.app.getString(R.string.DIALOG_OK));
        	// Native code is told the login ended, so it does not wait for a login callback that
        	// will never come.
        	DoCancelLogin();
		}	
	}
	
	
	public void SyncFriends()
	{
		FacebookController.GetInstance().SyncFriends();
	}
 	
 	////////////////////////////////////////////////////////////////////////////
 	// Publishing 
 	

	public void Publish(String status, String imageURL,String imageCaption, String imageLink, String messageBlurb)
	{
		if(ReachabilityMonitor.IsReachable())
		{
			FacebookController.GetInstance().PublishStory(status, imageURL, imageCaption, imageLink, messageBlurb);
		}
		else
		{
			// show no connection error dialog.
			VoxelEngine.ShowCustomDialog(VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_TITLE), VoxelEngine.app.getString(R.string.CANNOT_CONNECT_MESSAGE), VoxelEngine.app.getString(R.string.DIALOG_OK));
			// Reports the failed post to native code straight away, since no request was made.
			PostComplete(false);
		}
	}
	
	
 	// Checks the session is still valid.
	public boolean IsSessionValid()
	{
		return FacebookController.HasOpenSession();
	}

	public boolean RestoreSession()
	{
		// ResumeSession returns true for an already open session, a cached session or a converted
		// legacy token; only then is the progress indicator shown, and LoginLoadComplete later
		// hides it.
		if (FacebookController.GetInstance().ResumeSession())
		{
			// show the login progress
			VoxelEngine.app.handlers.FacebookLoginProgressHandler.sendEmptyMessage(VoxelEngine.ACTION_SHOW);
			return true;
		}
		else
		{
			return false;
		}
			
	}

	public void Logout()
	{
		FacebookController.Logout();
	}
	
	public void ClearSession()
	{
		Logout();
	}
	
	public void LoginStartedProcessing()
	{
	}
	
	
	public void LoginLoadFailed()
	{
	}
 
	public static void LoginLoadComplete(boolean success)
	{ 
		// Hides the progress shown by RestoreSession before showing the result, whether or not
		// login succeeded.
		VoxelEngine.app.handlers.FacebookLoginProgressHandler.sendEmptyMessage(VoxelEngine.ACTION_HIDE);
		
		if (success)
		{
			VoxelEngine.app.handlers.FacebookLoginSuccess.sendEmptyMessage(VoxelEngine.ACTION_SHOW);
		}
		else
		{
			VoxelEngine.app.handlers.FacebookLoginFailure.sendEmptyMessage(VoxelEngine.ACTION_SHOW);
		}		
	}
 	
	/**
	 * Any failure fetching the user's own profile ends the login the same way a user cancel does.
	 */
	public void ErrorDownloadingMeInfo(FacebookRequestError error)
	{
		// end login process
		LoginCancelled();
	}
	
	public void ErrorDownloadingFriends(FacebookRequestError error)
	{
	}
	
	public static native void FacebookError(int errorCode);
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// login / logout
	
 	public static void UserLoggedIn(long userID, String firstName, String fullName, String picURL)
 	{
 		// end login process
 		LoginLoadComplete(true);	
 		
 		// Runs after LoginLoadComplete(true), so the UI shows success before native code receives
 		// the user's details.
 		DidLogin(userID, firstName, fullName, picURL);
 		
 	}
 	
 	public void LoginCancelled()
 	{ 
 		processingLogin = false;
 		DoCancelLogin();
 	}
 	
 	public static native void ProcessFriends(long[] fbIDs, String[] fbNames, String[] fbPics); 
 	private static native void DidLogin(long userID, String firstName, String fullName, String picURL);
 	public static native void DoCancelLogin();
  	
	// Callback called after each post on Facebook is complete 
	public static native void FacebookPostComplete(boolean success);	
	
	public void PostComplete(boolean success)
	{
		FacebookPostComplete(success);	
	}
		
}
