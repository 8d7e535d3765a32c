package com.brinerix.Voxel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off locks the GL view; the user unlocking the device unlocks it, which may resume the
 * engine.
 */
public class ScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		VoxelGLSurfaceView view = VoxelEngine.app.GetGlSurfaceView();
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			view.lockScreen();
		}
		else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			view.unlockScreen();
		}
	}
}
