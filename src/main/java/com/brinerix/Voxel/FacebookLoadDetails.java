/*
 * Fetches the signed-in user's numeric id and then their friend data on a worker thread, reporting
 * each stage to the owning FacebookConnection. run first requests "me" and reads its id, then
 * calls LoginComplete whether or not an id was found. With a non-zero id it sends a three-part FQL
 * multiquery and ends with LoginLoadComplete, unless SetInvalid was called meanwhile; every other
 * case ends with LoginLoadFailed. GetUserID and GetFriendsJSON expose the results and are meant to
 * be read after those callbacks.
 */
package com.brinerix.Voxel;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoadDetails extends Thread {
	
	/**
	 * Cleared by SetInvalid, possibly from another thread; volatile makes the worker see the
	 * change when it checks after loading friends.
	 */
	private volatile boolean valid;
	private Facebook fb;
	/**
	 * Zero means no id was found, and run treats that as a failed login.
	 */
	long foundID;
	String friendsJSON;
	
	private FacebookConnection owner;
	
	public FacebookLoadDetails(FacebookConnection theOwner, Facebook theFB){
		super();
		valid = true;
		foundID = 0;
		friendsJSON = null;
		fb = theFB;
		owner = theOwner;
	}
	
	@Override
	public void run(){
		LoadUserDetails();
		// This fires after the id lookup whatever its result; the final outcome follows as
		// LoginLoadComplete or LoginLoadFailed.
		owner.LoginComplete();
		yield();

        if (foundID != 0) {
        	//Load other details
        	LoadFriendDetails();
        	if (valid){
            	owner.LoginLoadComplete();
                return;
            }
        }
        //Login Failed
        owner.LoginLoadFailed();
	}
	
	public void SetInvalid(){
		valid = false;
	}
	
	public long GetUserID(){
		return foundID;
	}
	public String GetFriendsJSON(){
		return friendsJSON;
	}
	
	private void LoadUserDetails(){
		Log.v("FacebookController","Login Success");
        String json;
		try {
			json = fb.request("me");
            Log.v("FacebookController", json);
            JSONObject values;
    		try {
    			values = new JSONObject(json);
    			// optLong yields 0 when "id" is absent or not numeric; after an IO or JSON failure
    			// foundID also stays at 0.
    			foundID = values.optLong("id",0);
                if (foundID == 0)
                	Log.v("FacebookController", "Sign on failed! Found an id of 0");
                else
                	Log.v("FacebookController", "Sign on success: Found id " + foundID);
    		} catch (JSONException e) {
    			Log.v("FacebookController", e.getMessage());
    			e.printStackTrace();
    		}
		} catch (IOException e) {
			Log.v("FacebookController", e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void LoadFriendDetails(){
		//Make the server call 
		String userQuery = "SELECT name, first_name, pic_square FROM user WHERE uid == " + foundID;
        String appFriendsQuery = "SELECT uid FROM user WHERE is_app_user == 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = " + foundID + ")";
        // #friends refers to the result of the query keyed "friends" in the same multiquery, so
        // the key and this reference must stay matched.
        String friendQuery = "SELECT id, name, pic_square FROM profile WHERE id IN (SELECT uid FROM #friends)";
        JSONObject theDetails = new JSONObject();
        try {
        	theDetails.put("username", userQuery);
        	theDetails.put("friends", appFriendsQuery);
        	theDetails.put("friendDetails", friendQuery);
        } catch (JSONException e) { 
        	//Error creating details JSON
        }

        Bundle params = new Bundle();
        params.putString("method", "fql.multiquery");
        params.putString("queries", theDetails.toString());
        try{
        	// On any failure friendsJSON stays null, yet run still reports success if valid is
        	// still set.
        	friendsJSON = fb.request(params);
        }catch(IOException e){
        	//Cannot load friend details
        }catch(Exception e){
        }
    }
	
	

}
