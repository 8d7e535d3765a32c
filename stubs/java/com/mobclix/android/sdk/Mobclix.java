// Stand-in for the Mobclix ad SDK, which no registry serves: there is no ad service to register with.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;

public final class Mobclix
{
	public static void onCreateWithApplicationId(Activity activity, String applicationId)
	{
		Log.i("Mobclix", "onCreateWithApplicationId " + applicationId);
	}
}
