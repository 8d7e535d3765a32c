/*
 * Reports whether the device has an active network that is connected, using ConnectivityManager.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ReachabilityMonitor {
	
	public static boolean IsReachable()
	{
    	// Check for connection
    	ConnectivityManager cm = (ConnectivityManager) VoxelEngine.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as unreachable.
		if (null == ni) {
			return false;
		}
		else {
			return ni.isConnected();
		}
	}
}
