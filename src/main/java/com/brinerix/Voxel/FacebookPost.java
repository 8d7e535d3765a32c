/*
 * Publishes an image story to the user's feed through AsyncFacebookRunner and turns the
 * asynchronous reply into progress messages and error codes. Publish shows a progress message,
 * then queues the request with this object as listener. onComplete parses the JSON reply: an "id"
 * means success, while an OAuthException message is matched against known texts and mapped to a
 * numeric code for FacebookConnection.FacebookError. Failing that, it uses the first number in the
 * message, or records the raw reply with MetricsTracker and reports -1. Every callback ends in
 * PostComplete, which hides the progress message and informs fbConn.
 */
package com.brinerix.Voxel;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookPost implements AsyncFacebookRunner.RequestListener{

    private FacebookConnection fbConn;
    private AsyncFacebookRunner runner;
    /**
     * Sequence number sent as the request state; each callback logs it so replies can be matched
     * to posts.
     */
    private int postCount;
    /**
     * Captures the first run of digits in an error message.
     */
    private static final Pattern numberFinder = Pattern.compile("(\\d+)");

    public FacebookPost(FacebookConnection fb){
        postCount = 0;
        fbConn = fb;
        runner = new AsyncFacebookRunner((fbConn.GetFacebook()));
    }

    public void Publish(String topText, String imageURL, String imageCaption, String link, String appName){
        Bundle params = new Bundle();
        params.putString("message", topText);
        params.putString("picture", imageURL);
        params.putString("link", link);
        params.putString("name", appName);
        params.putString("caption", imageCaption);
        params.putString("type", "image");

        Bundle progressBundle = new Bundle();
        progressBundle.putString("message", "Posting to Facebook");
        Message progressMessage = new Message();
        progressMessage.what = VoxelEngine.ACTION_SHOW;
        progressMessage.setData(progressBundle);

        // Sent before the request is queued; PostComplete hides it when any callback arrives.
        VoxelEngine.app.handlers.FacebookProgressHandler.sendMessage(progressMessage);

        // The value before the increment becomes the state, so the first post carries 0.
        runner.request("me/feed", params,"POST",
                this, new Integer(postCount++));
    }

    public void onComplete(String response, Object state)
    {
        Log.v("VoxelEngine", "Facebook request complete: " + state);
        Log.v("VoxelEngine", response);
        Log.v("VoxelEngine", "Session: " + fbConn.IsSessionValid());

        boolean reportedUnknownError = false;
        boolean completedSuccessfully = false;
        // Massive processing to find out what went wrong
        try {
            JSONTokener jsonTokener = new JSONTokener(response);
            // A body that is not a JSON object fails the cast and ends in the unknown-error path.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // A reply with neither "id" nor "error" reports no code and completes as a failure.
            if (jsonObject.has("id")){
                Log.v("VoxelEngine", "Posting completed successfully");
                completedSuccessfully = true;
            }else if(jsonObject.has("error")){
                Log.v("VoxelEngine", "Response has error");
                JSONObject errObject = jsonObject.getJSONObject("error");
                // getString throws JSONException if "type" or "message" is missing, which leads to
                // the unknown-error path.
                String errorType = errObject.getString("type");
                String errMsg = errObject.getString("message");

                if(errorType.indexOf("OAuthException") != -1)
                {
                    Log.v("VoxelEngine", "Error is OAuthException");

                    // This test comes first, so a message that also contains "session has been
                    // invalidated" is handled by the inner branch.
                    if(errMsg.contains("Error validating access token")) {
                        Log.v("VoxelEngine", "is [Error validating access token]");

                        // "authorized" is tested before "logged", so a message containing both
                        // yields 11001.
                        if(errMsg.contains("authorized")){
                            FacebookConnection.FacebookError(11001);
                            Log.v("VoxelEngine", "App not authorised");
                        }else if (errMsg.contains("logged")){
                            FacebookConnection.FacebookError(11002);
                            Log.v("VoxelEngine", "User logged out");
                        }else if (errMsg.contains("session has been invalidated")) {
                            FacebookConnection.FacebookError(11004);
                            Log.v("VoxelEngine", "session has been invalidated");
                        } else {
                            FacebookConnection.FacebookError(11000);
                            Log.v("VoxelEngine", "Invalid access token");
                        }

                    }else if(errMsg.contains("An active access token must be used")){

                        FacebookConnection.FacebookError(11005);
                        Log.v("VoxelEngine", "no active access token");

                    }else if(errMsg.contains("Session has expired")){

                        FacebookConnection.FacebookError(11003);
                        Log.v("VoxelEngine", "session has expired");

                    }else if(errMsg.contains("session has been invalidated")){


                        FacebookConnection.FacebookError(11004);
                        Log.v("VoxelEngine", "user changed password");

                    }else if(errMsg.contains("(#341)")) {
                        FacebookConnection.FacebookError(12000);
                        Log.v("VoxelEngine", "user is rated limited");

                    }else{
                        Log.v("VoxelEngine", "Trying to find error code");

                        //Find possible error code
                        Matcher errCodeMatcher = numberFinder.matcher(errMsg);
                        // For "(#200) Permissions error" the first digit run is "200", so
                        // FacebookError(200) is reported.
                        if(errCodeMatcher.find())  {
                            String errStr = errCodeMatcher.group(1);
                            Log.v("VoxelEngine", "Found error code: " + errStr);
                            // A digit run beyond int range makes parseInt throw
                            // NumberFormatException, which ends in the unknown-error path.
                            int errCode = Integer.parseInt(errStr);

                            FacebookConnection.FacebookError(errCode);
                        }else{
                            Log.v("VoxelEngine", "Cannot find error code, so responding to unknown error");
                            reportedUnknownError = true;
                        }
                    }
                }else{
                    // Any error whose type is not an OAuthException is reported as unknown.
                    Log.v("VoxelEngine", "Cannot find error code, so responding to unknown error");
                    reportedUnknownError = true;
                }
            }
        } catch(JSONException | ClassCastException | NumberFormatException e) {
            Log.v("VoxelEngine", "Failed to parse Facbeook response");
            Log.e("VoxelEngine", e.toString());
            reportedUnknownError = true;
        }

        //Send unknown error if needed
        if (reportedUnknownError){
            MetricsTracker tracker = new MetricsTracker("UnknownFacebookError");
            tracker.AddProperty("message", response);
            tracker.Record();
            FacebookConnection.FacebookError(-1);

        }
        // Reached after both the success and the error handling, with success only when the reply
        // had an "id".
        PostComplete(completedSuccessfully);

    }

    public void onIOException(IOException e, Object state)
    {
        Log.v("VoxelEngine", "Facebook onIOException: " + state);
        Log.v("VoxelEngine", e.toString());
        PostComplete(false);
    }

    public void onFileNotFoundException(FileNotFoundException e,
                                        Object state)
    {
        Log.v("VoxelEngine", "Facebook onFileNotFoundException: " + state);
        Log.v("VoxelEngine", e.toString());
        PostComplete(false);
    }

    public void onMalformedURLException(MalformedURLException e,
                                        Object state)
    {
        Log.v("VoxelEngine", "Facebook onMalformedURLException: " + state);
        Log.v("VoxelEngine", e.toString());
        PostComplete(false);
    }

    public void onFacebookError(FacebookError e, Object state)
    {
        Log.v("VoxelEngine", "Facebook onFacebookError: " + state);
        Log.v("VoxelEngine", e.toString());
        PostComplete(false);
    }

    /**
     * Each listener callback ends here. It hides the progress message, sends the social-post
     * message whether or not the post succeeded, and then gives fbConn the outcome.
     */
    private void PostComplete(boolean success)
    {
        Log.v("VoxelEngine", "Posting to facebook is complete!");

        VoxelEngine.app.handlers.FacebookProgressHandler.sendEmptyMessage(VoxelEngine.ACTION_HIDE);
        VoxelEngine.app.handlers.SocialPostSuccessful.sendEmptyMessage(VoxelEngine.ACTION_SHOW);
        fbConn.PostComplete(success);
    }
}
