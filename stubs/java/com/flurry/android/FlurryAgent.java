// Stand-in for Flurry's analytics SDK, which no registry serves: it sends nothing and logs each
// call it is given under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled(boolean enabled)
	{
		Log.i(TAG, "setLogEnabled " + enabled);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String eventId)
	{
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass)
	{
		Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
	}
}
