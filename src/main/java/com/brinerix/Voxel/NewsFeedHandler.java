/*
 * Static helpers pack news feed requests into messages for the app's newsFeedHandler, so the
 * dialog work runs on that handler's thread. handleMessage creates a NewsFeed on load, shows the
 * managed dialog, removes it, or destroys the feed. Only one NewsFeed exists at a time, and it is
 * kept between messages in newsFeed.
 */
package com.brinerix.Voxel;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class NewsFeedHandler extends Handler {

	private NewsFeed newsFeed = null;
	
	@Override
    public void handleMessage(Message msg) {
		// Load url message
		if (msg.what == VoxelEngine.ACTION_LOAD_URL) {
			
			// While a feed exists, further load requests are ignored until a destroy message
			// clears it.
			if (newsFeed == null) {
				newsFeed = new NewsFeed();
				newsFeed.LoadUrl(msg);
			}
			else {				
				Log.e("webview", "News feed should not be loaded twice!");
			}
		}
		// Show web view message
		else if (msg.what == VoxelEngine.ACTION_SHOW) {
			// A show request sent before any load is ignored.
			if (newsFeed != null) {
				VoxelEngine.app.showDialog(VoxelEngine.DIALOG_NEWS_FEED);
			}
		}
		// Hide web view message: closes the dialog as its close button does
		else if (msg.what == VoxelEngine.ACTION_HIDE) {
			VoxelEngine.app.removeDialog(VoxelEngine.DIALOG_NEWS_FEED);
		}
		// Destroy news feed message
		else if (msg.what == VoxelEngine.ACTION_DESTROY) {
			DoDestroyNewsFeed();
		}
	}
	
	public void DoDestroyNewsFeed() {
		if (newsFeed != null) {
			newsFeed.Destroy();
			// Clearing the reference lets the next load message build a new NewsFeed.
			newsFeed = null;
		}
	}
	
	public static void LoadUrl(String url, int width, int height) {
		Bundle bundle = new Bundle();
		// These keys must match the ones NewsFeed.LoadUrl reads: "url", "width" and "height".
		bundle.putString("url", url);
		bundle.putInt("width", width);
		bundle.putInt("height", height);

		Message msg = new Message();
		msg.what = VoxelEngine.ACTION_LOAD_URL;
		msg.setData(bundle);
		VoxelEngine.app.newsFeedHandler.sendMessage(msg);
	}
	
	public static void ShowWebView() {
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(VoxelEngine.ACTION_SHOW);		
	}
	
	public static void HideWebView() {
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(VoxelEngine.ACTION_HIDE);		
	}
	
	public static void Destroy() {
				
		VoxelEngine.app.newsFeedHandler.sendEmptyMessage(VoxelEngine.ACTION_DESTROY);
	}
	
	public Dialog GetDialog() {
		// Returns null before the first load and after destroy.
		return newsFeed != null ? newsFeed.GetDialog() : null;
	}
	
}
