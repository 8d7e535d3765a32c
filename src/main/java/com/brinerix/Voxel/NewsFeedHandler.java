package com.brinerix.Voxel;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The static methods post messages to the app's handler, so news feed work runs on that handler's
 * thread whichever thread calls them.
 */
public class NewsFeedHandler extends Handler {

	private NewsFeed newsFeed = null;
	
	@Override
    public void handleMessage(Message msg) {
		// Load url message
		if (msg.what == -337930483) {
			
			// Only the first load creates a feed. Loading again requires Destroy first.
			if (newsFeed == null) {
				newsFeed = new NewsFeed();
				newsFeed.LoadUrl(msg);
			}
			else {				
				Log.e("webview", "News feed should not be loaded twice!");
			}
		}
		// Show web view message
		else if (msg.what == -679206129) {
			// A show request is ignored until a feed has been loaded.
			if (newsFeed != null) {
				// 3 is the news feed dialog id
				VoxelEngine.app.showDialog(3);
			}
		}
		// Hide web view message: closes the dialog as its close button does
		else if (msg.what == -280979825) {
			VoxelEngine.app.removeDialog(3);
		}
		// Destroy news feed message
		else if (msg.what == -1452910348) {
			DoDestroyNewsFeed();
		}
	}
	
	public void DoDestroyNewsFeed() {
		if (newsFeed != null) {
			newsFeed.Destroy();
			newsFeed = null;
		}
	}
	
	public static void LoadUrl(String url, int width, int height) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("width", width);
		bundle.putInt("height", height);

		Message msg = new Message();
		// These `what` values must match the ones tested in handleMessage.
		msg.what = -337930483;
		msg.setData(bundle);
		VoxelEngine.app.newsFeedHandler.sendMessage(msg);
	}
	
	public static void ShowWebView() {
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(-679206129);		
	}
	
	public static void HideWebView() {
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(-280979825);		
	}
	
	public static void Destroy() {
				
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(-1452910348);
	}
	
	public Dialog GetDialog() {
		// Returns null before any load and after destroy.
		return newsFeed != null ? newsFeed.GetDialog() : null;
	}
	
}
