/*
 * Receives the result of the Facebook login dialog and forwards it to the owning
 * FacebookConnection. Completion calls LoginSuccess, while cancellation and both error kinds call
 * LoginCancelled; errors also show a dialog with the error message. The registered dialog is kept
 * in a static field, so IsShowingDialog and DismissAnyDialog work without an instance.
 */
package com.brinerix.Voxel;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;

public class LoginDialogListener implements Facebook.DialogListener{
	
	/**
	 * Static, so one dialog is tracked across all instances.
	 */
	private static FbDialog myDialog = null;
	private FacebookLogin fnLooper;
	private FacebookConnection owner;
	/**
	 * Set by every result callback, so UnregisterDialog can tell a dialog closed without a result
	 * from one that finished.
	 */
	private boolean didFinishNormally;
	
	public LoginDialogListener(FacebookConnection theOwner, FacebookLogin theFnLooper){
		owner = theOwner;
		fnLooper = theFnLooper;
		didFinishNormally = false;
	}
	
	public static boolean IsShowingDialog(){
		return (myDialog != null); 
	}
	
	public static void DismissAnyDialog(){
		if (IsShowingDialog()){
			myDialog.StopLoading();
		}
	}
	
	public void	onCancel(){
		Log.v("LoginDialogListener","Facebook Login Cancelled");
		didFinishNormally = true;
		owner.LoginCancelled();
	}
	
	public void	onComplete(Bundle values){
		Log.v("LoginDialogListener","Facebook Login Complete");
		didFinishNormally = true;
		
		owner.LoginSuccess();
	}	
	
	public void onError(DialogError e){
		Log.v("LoginDialogListener","Facebook Dialog Error: " + e.getMessage());
		didFinishNormally = true;
		owner.LoginCancelled();
		String dialogTitle = VoxelEngine.app.getString(R.string.FB_CONNECTION_ERROR);
		String dimissButon = VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_OKAY);
		String errorText = e.getMessage();
		VoxelEngine.ShowCustomDialog(dialogTitle, errorText, dimissButon);
	}
	
	public void onFacebookError(FacebookError e){
		Log.v("LoginDialogListener","Facebook Error" + e.getMessage());
		didFinishNormally = true;
		owner.LoginCancelled();
		String dialogTitle = VoxelEngine.app.getString(R.string.FB_CONNECTION_ERROR);
		String dimissButon = VoxelEngine.app.getString(R.string.FB_CANNOT_CONNECT_OKAY);
		String errorText = e.getMessage();
		VoxelEngine.ShowCustomDialog(dialogTitle, errorText, dimissButon);
	}

	public void	RegisterDialog(FbDialog theDialog){
		myDialog = theDialog;
	}
	
	public void	UnregisterDialog(FbDialog theDialog){
		// Only the first unregistration after a registration acts; later calls find myDialog null
		// and do nothing.
		if (myDialog != null){
			myDialog = null;
			// A dialog closed before any callback counts as a cancellation; after a result it does
			// not, so the owner is not told twice.
			if (!didFinishNormally){
				owner.LoginCancelled();
			}
			if (fnLooper != null){
				fnLooper = null;
			}
		}
	}
}
