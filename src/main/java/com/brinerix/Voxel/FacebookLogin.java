/*
 * Runs Facebook authorization on its own thread, asking for publish and offline permissions. It
 * prepares a Looper so the login listener's callbacks have a message loop, and it blocks in that
 * loop until StopLooping quits it.
 */
package com.brinerix.Voxel;

import android.os.Looper;

import com.facebook.android.Facebook;

public class FacebookLogin extends Thread {
	
	private FacebookConnection owner;
	private Facebook fb;

    private static final String PUBLISH_STREAM = "publish_stream";
    private static final String OFFLINE_ACCESS = "offline_access";
	private volatile Looper theLooper;
	
	public FacebookLogin(FacebookConnection theOwner, Facebook theFB){
		super();
		owner = theOwner;
		fb = theFB;
	}
	
	public void run(){
		Looper.prepare();
		theLooper = Looper.myLooper();       
        String[] list = {PUBLISH_STREAM, OFFLINE_ACCESS};
        
        try{
        	fb.authorize(owner.GetActivity(), list, -1, new LoginDialogListener(owner, this));
        }catch(Exception e){
        	e.printStackTrace();
        }  
        Looper.loop();
	}
	public void StopLooping(){
		// theLooper is null until run has prepared it, so call this only after the thread has
		// started.
		theLooper.quit();	
	}

}
