/*
 * Moves ad requests from any thread onto the thread that owns the handler in
 * VoxelEngine.app.adSpaceHandler, where VoxelAds changes views. The static methods pack their
 * arguments into messages, and handleMessage unpacks them and calls the matching VoxelAds method.
 * Questions about interstitial state read VoxelAds directly rather than going through a message.
 */
package com.brinerix.Voxel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class VoxelAdsHandler extends Handler 
{   
	private static final int ADS_UPDATE = -1150062150;
	private static final int ADS_SHOW = 148664253;
	private static final int ADS_HIDE = -183411948;
	private static final int ADS_PREPARE_FULL_SCREEN = -39909392;
	private static final int ADS_SHOW_FULL_SCREEN = -281502470;
	public static int BANNER_AD_NETWORK_ADMOB = 0;
	public static int BANNER_AD_NETWORK_MOBCLIX = 1;
	public static int BANNER_AD_NETWORK_APPLIFIER = 2;
	
	/**
	 * Covers the gap between queueing a show request and handling it, so IsFullScreenAdShowing
	 * already reports true in that window; volatile because different threads write and read it.
	 */
	private volatile boolean waitingForFSMessage = false;
	
	@Override 
	public void handleMessage(Message message) 
	{  			
		switch (message.what)
		{
			// Both codes run the same show path; only ADS_SHOW is sent from this class.
			case ADS_UPDATE:  
			case ADS_SHOW:  	
			{ 
				// The keys must match those ShowAdSpace puts; a missing key reads as 0.
				Bundle bundle = message.getData();
				
				VoxelAds.DoShowAdSpace
				(
					bundle.getInt( "x" ),
					bundle.getInt( "y" ), 
					bundle.getInt( "width" ),
					bundle.getInt( "height" ),
					bundle.getInt( "alignX" ),
					bundle.getInt( "alignY" )
				);
			} break;
			case ADS_HIDE:  
			{ 		
				VoxelAds.DoHideAdSpace();
			} break;
			case ADS_PREPARE_FULL_SCREEN:
			{
				VoxelAds.PrepareInterstitial();
			} break;
			case ADS_SHOW_FULL_SCREEN:
			{
				VoxelAds.ShowFullScreenInterstitial();
				waitingForFSMessage = false;
			}
		} 
	} 
 
	public static void ShowAdSpace( int x, int y, int width, int height, int alignX, int alignY )
	{
		// SEND MESSAGES
		Bundle bundle = new Bundle();
		bundle.putInt( "x", x );
		bundle.putInt( "y", y );			
		bundle.putInt( "width", width );
		bundle.putInt( "height", height );	
		bundle.putInt( "alignX", alignX );
		bundle.putInt( "alignY", alignY );
		Message message = Message.obtain();
		message.what = ADS_SHOW;
		message.setData( bundle );
		VoxelEngine.app.adSpaceHandler.sendMessage( message );
	}
	
	public static void HideAdSpace()
	{
		VoxelEngine.app.adSpaceHandler.sendEmptyMessage( ADS_HIDE );
	}

	public static void PrepareFullScreenAd() {
		VoxelEngine.app.adSpaceHandler.sendEmptyMessage( ADS_PREPARE_FULL_SCREEN );
	}
	
	public static boolean ShowFullScreenAd() {
		// Returns whether an interstitial was ready when asked, and if not, asks for one to be
		// prepared so a later call may succeed; the show itself happens later on the handler
		// thread.
		boolean loaded = VoxelAds.HasLoadedInterstitial();
		
		if(loaded)
		{
			VoxelEngine.app.adSpaceHandler.waitingForFSMessage = true;
			VoxelEngine.app.adSpaceHandler.sendEmptyMessage( ADS_SHOW_FULL_SCREEN );
		}
		else
		{
			PrepareFullScreenAd();
		}
		
		return loaded;
	}
	
	public static boolean IsFullScreenAdLoaded() {
		return VoxelAds.HasLoadedInterstitial();
	}
	
	public static boolean IsFullScreenAdShowing() {
		return VoxelEngine.app.adSpaceHandler.waitingForFSMessage ||
				VoxelAds.IsShowingFullScreenInterstitial();
	}
	
	public static native boolean ShowAdMobForRectAds();
	public static native boolean ShowApplifierInterstitial();
	public static native int GetAdNetworkForBanner();
}
