/*
 * Receives the result of the stream-publish dialog and reports it to the owner through
 * PostComplete: true on completion, false on cancellation or error, and errors also show a dialog
 * with the message. The dialog is held in a static field for the static helpers.
 */
package com.brinerix.Voxel;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;

public class StreamPublishListener implements Facebook.DialogListener{
	
	private static FbDialog myDialog = null;
	FacebookPost fnLooper;
	FacebookConnection owner;
	
	public StreamPublishListener(FacebookConnection theOwner, FacebookPost theFnLooper){
		owner = theOwner;
		fnLooper = theFnLooper;
	}
	
	public void	onCancel(){
		owner.PostComplete(false);
	}
	
	public void	onComplete(Bundle values){
		owner.PostComplete(true);
	}
	
	public void onError(DialogError e){
		owner.PostComplete(false);
		String dialogTitle = VoxelEngine.app.getString(R.string.FB_CONNECTION_ERROR);
		String dimissButon = VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_OKAY);
		String errorText = e.getMessage();
		VoxelEngine.ShowCustomDialog(dialogTitle, errorText, dimissButon);
	}
	
	public void onFacebookError(FacebookError e){
		owner.PostComplete(false);
		String dialogTitle = VoxelEngine.app.getString(R.string.FB_CONNECTION_ERROR);
		String dimissButon = VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_OKAY);
		String errorText = e.getMessage();
		VoxelEngine.ShowCustomDialog(dialogTitle, errorText, dimissButon);
	}

	public void	RegisterDialog(FbDialog theDialog){
		myDialog = theDialog;
	}
	
	public void	UnregisterDialog(FbDialog theDialog){
			myDialog = null;
			// Runs every time the dialog unregisters, whether or not a result callback has already
			// called PostComplete.
			owner.PostComplete(false);
			fnLooper = null;
	}
	
	public static boolean IsShowingDialog(){
		return (myDialog != null); 
	}
	
	public static void DismissAnyDialog(){
		if (IsShowingDialog()){
			// Unlike the login listener, this closes the dialog with dismiss rather than stopping
			// its loading.
			myDialog.dismiss();
		}
	}

}
