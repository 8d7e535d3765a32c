/*
 * Places banner ads and manages one full-screen interstitial, choosing among AdMob, Mobclix and
 * Applifier. DoShowAdSpace maps the requested area to an ad size and asks native code which
 * network serves it. It then either positions the Applifier banner or wraps one shared ad view in
 * a padded FrameLayout added to the main layout; DoHideAdSpace reverses that. The interstitial is
 * an InterstitialScreen kept in a static field, advanced by PrepareInterstitial and shown by
 * ShowFullScreenInterstitial. Show, hide and preparation arrive as VoxelAdsHandler messages, and
 * much of the work runs only when Defines.LiteVersion is set.
 */
package com.brinerix.Voxel;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class VoxelAds 
{  
	private static final String MOBCLIX_APP_ID = "YOUR_MOBCLIX_APPLICATION_ID";

	/**
	 * Padded container that holds adView inside the main layout; null while no banner view of our
	 * own is shown.
	 */
	private static FrameLayout subView = null;
	private static FrameLayout.LayoutParams parentLayoutParams;
	private static FrameLayout.LayoutParams adLayoutParams;
	private static final String AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private static final int BANNER_WIDTH = 320;
	private static final int BANNER_HEIGHT = 50;
	
	private static final int SQUARE_AD_WIDTH = 300;
	private static final int SQUARE_AD_HEIGHT = 250;
	
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int IAB_BANNER_WIDTH = 468;
	private static final int IAB_BANNER_HEIGHT = 60;

	/**
	 * The one banner view in use, AdMob or Mobclix; null means there is no such view, which the
	 * hide paths take to mean any banner on screen is Applifier's.
	 */
	private static View adView = null;
	/**
	 * Kept across hides so the Mobclix rectangle ad is paused and resumed rather than rebuilt.
	 */
	private static MobclixIABRectangleMAdView squareAdView = null;
	private static InterstitialScreen interstitialScreen = null;
	
	public enum State
	{
		LOADING,
		READY,
		SHOWING,
		DONE
	}
	

	/**
	 * Common view of the interstitial networks: callers poll the state through the Is methods,
	 * call Show only when ready, and call CleanUp before dropping the object.
	 */
	public abstract static class InterstitialScreen
	{
		abstract boolean Show();
		abstract void CleanUp();
		abstract State GetState();
		abstract void UpdateLoadingStatus();
		
		public boolean IsLoading() { return GetState() == State.LOADING; }
		public boolean IsReady() { return GetState() == State.READY; }
		public boolean IsShowingAd() { return GetState() == State.SHOWING; }
		public boolean IsDone() { return GetState() == State.DONE; }
	}
	
	public static class VoxelApplifierInterstitial extends InterstitialScreen
	{
		State state;
		
		VoxelApplifierInterstitial() 
		{
			if( ApplifierController.PrepareInterstitial() )
			{
				state = State.LOADING;
			}
			else
			{
				state = State.DONE;
			}
		}
		
		boolean Show()
		{
			boolean canShow = false;
			
			// Returns false and changes nothing if Applifier has no interstitial ready.
			if( ApplifierController.IsInterstitialReady() )
			{
				canShow = true;
				ApplifierController.ShowInterstitial();
				state = State.SHOWING;
			}
			
			return canShow;
		}
		
		void CleanUp()
		{
			// Nothing to clean up
		}
		
		State GetState()
		{
			// Reads ApplifierController directly rather than the state field; an on-screen
			// full-screen ad takes priority, and any unlisted state counts as DONE.
			if( ApplifierController.IsApplifierShowingFullScreen() == true )
			{
				return State.SHOWING;
			}
			
			switch( ApplifierController.interstitialState )
			{
				case INTERSTITIAL_NOT_AVAILABLE:
				{
					return State.DONE;
				}
				case INTERSTITIAL_LOADING:
				{
					return State.LOADING;
				}
				case INTERSTITIAL_READY:
				{
					return State.READY;
				}
				default:
					return State.DONE;
			}
		}
		
		void UpdateLoadingStatus()
		{
			// Asks Applifier again to prepare; PrepareInterstitial calls this while the
			// interstitial still reports LOADING.
			if( ApplifierController.PrepareInterstitial() )
			{
				state = State.LOADING;
			}
			else
			{
				state = State.DONE;
			}
			
		}
	}
	
	/**
	 * Mobclix interstitial whose state moves from LOADING to READY to SHOWING through the listener
	 * callbacks and Show; a failed load or a dismissal sets DONE.
	 */
	public static class MobclixFSAdListener extends InterstitialScreen implements MobclixFullScreenAdViewListener
	{
		private State state;
		private MobclixFullScreenAdView adView = new MobclixFullScreenAdView ( VoxelEngine.app );
		
		public MobclixFSAdListener()
		{
			adView.addMobclixAdViewListener(this);
			// Requesting in the constructor means every new instance starts out LOADING.
			Prepare();
		}
		
		public void Prepare()
		{
			adView.requestAd();
			state = State.LOADING;
		}
		
		boolean Show()
		{
			boolean canShow = false;
			
			if( state == State.READY )
			{
				canShow = true;
				adView.displayRequestedAd();
				state = State.SHOWING;
			}
					
			return canShow;
		}
		
		void CleanUp()
		{
			adView.removeMobclixAdViewListener(this);
			// The instance cannot be used afterwards; both callers in this class drop it straight
			// after this call.
			adView = null;
		}
		
		State GetState()
		{
			return state;
		}
		
		void UpdateLoadingStatus()
		{
			// Nothing to do here!
		}

	    public String keywords() {
	        return null;
	    }

	    public String query() {
	        return null;
	    }

		public void onDismissAd(MobclixFullScreenAdView view) 
		{
			state = State.DONE;
		}

	    public void onFailedLoad(MobclixFullScreenAdView view, int errorCode) 
	    {
	    	state = State.DONE;
	    }

	    public void onFinishLoad(MobclixFullScreenAdView view) 
	    {
		    // Only a pending request is promoted, so a load that finishes after a failure or
		    // dismissal does not revive a finished ad.
		    if (state == State.LOADING)
		    {
		        state = State.READY;
		    }
	    }

	    public void onPresentAd(MobclixFullScreenAdView view) 
	    {
	    }
	}

	public static void Initialise(Activity activity)
	{
		// Mobclix is set up only in the lite build, matching the other ad paths gated on
		// Defines.LiteVersion.
		if( Defines.LiteVersion )
		{
			Mobclix.onCreateWithApplicationId( activity, MOBCLIX_APP_ID );
		}
	}
	
	public static void AppDidSleep()
	{
		if( subView != null )
		{
			subView.setVisibility( View.GONE );
		}
		
		// With no banner view of our own, any banner on screen is Applifier's, so that one is
		// hidden instead.
		if( adView == null )
		{
			ApplifierController.HideBanner(); 
		}
		
		// The interstitial is discarded on sleep, so PrepareInterstitial must run again after
		// waking before one can be shown.
		if ( interstitialScreen != null )
		{
			Log.e( "VoxelEngine", "AppDidSleep - interstitialScreen.CleanUp()" );
			interstitialScreen.CleanUp();
			interstitialScreen = null;
		}
	}
		
	public static void AppDidWake()
	{
		if( subView != null )
		{
			subView.setVisibility( View.VISIBLE );
		}
	}
	
	private static AdRequest GetAdRequest() 
	{
		return Defines.LiteVersion? new AdRequest() : null;
	}
	
    private static AdSize GetBanner( int width, int height )
    {
    	// Converts the requested area from pixels to density-independent units before comparing it
    	// with ad sizes; at scale 2.0 a 640 by 100 area becomes 320 by 50 and gets BANNER, while
    	// 1456 by 180 becomes 728 by 90 and gets IAB_LEADERBOARD.
    	float downscaleFactor = 1.0f / VoxelEngine.app.GetPixelScalingForScreenDensity();
    	int scaledWidth = (int)( width * downscaleFactor );
    	int scaledHeight = (int)( height * downscaleFactor );

    	// Checked first, so an area at least 728 wide and 250 tall gets the rectangle, not the
    	// leaderboard.
    	if( scaledWidth >= SQUARE_AD_WIDTH && scaledHeight >= SQUARE_AD_HEIGHT )
    	{
    		return AdSize.IAB_MRECT;
    	}
    	if( scaledWidth >= IAB_LEADERBOARD_WIDTH && scaledHeight >= IAB_LEADERBOARD_HEIGHT )
    	{
    		return AdSize.IAB_LEADERBOARD;
    	}
        return AdSize.BANNER;
    }
    
    private static int GetAdNetworkForBannerSize( AdSize adSize )
    {
    	if( adSize == AdSize.IAB_LEADERBOARD )
    	{
    		return VoxelAdsHandler.BANNER_AD_NETWORK_ADMOB;
    	}
    	else if( adSize == AdSize.IAB_MRECT )
    	{
    		// Leaderboards always use AdMob and rectangles use AdMob or Mobclix as native code
    		// decides; every other size follows the native banner choice, which may also be
    		// Applifier.
    		return VoxelAdsHandler.ShowAdMobForRectAds()? 
    				VoxelAdsHandler.BANNER_AD_NETWORK_ADMOB : VoxelAdsHandler.BANNER_AD_NETWORK_MOBCLIX; 
    	}
    	else
    	{
    		return VoxelAdsHandler.GetAdNetworkForBanner();
    	}
    }
    
    private static void CreateAdView( AdSize adSize, int adNetwork )
    {
    	if( adNetwork == VoxelAdsHandler.BANNER_AD_NETWORK_ADMOB )
    	{
    		AdView newAdView = new AdView( VoxelEngine.app, adSize, AD_UNIT_ID );
	        newAdView.loadAd( GetAdRequest() );
	        adView = newAdView;
    	}
    	else
    	{
    		// Use a Mobclix ad
    		if( adSize == AdSize.IAB_MRECT )
    		{
    			// Keep a reference to the square ad view so it can be resumed next time
    			if( squareAdView == null )
    			{
    				squareAdView = new MobclixIABRectangleMAdView(VoxelEngine.app);
    				squareAdView.getAd();
    			}
    			else 
    			{
    				squareAdView.resume();
    			}
				adView = squareAdView;
    		}
    		else
    		{
    			adView = new MobclixMMABannerXLAdView( VoxelEngine.app );
    		}
    	}
    }
    
	public static void DoShowAdSpace( int x, int y, int width, int height, int alignX, int alignY )
	{		
		if( Defines.LiteVersion )
		{
			AdSize adSize = GetBanner( width, height );
			int adNetwork = GetAdNetworkForBannerSize( adSize );
			
			if( adNetwork == VoxelAdsHandler.BANNER_AD_NETWORK_APPLIFIER )
			{
				// Applifier path: the banner is treated as a fixed 45-unit-tall strip for vertical
				// alignment, so at scale 2.0 it is 90 pixels tall and a centred 100-pixel area
				// moves y down by 5. x and alignX are not used here; the width comes from the
				// chosen size, 640 pixels for BANNER at scale 2.0.
				final float CANNED_HEIGHT = 45.0f;
				float scaleFactor = VoxelEngine.app.GetPixelScalingForScreenDensity();

				int applifierWidth = (int)(CANNED_HEIGHT * scaleFactor);
				
				y += GetPadding( height, applifierWidth, alignY );

				applifierWidth = (int)(GetAdWidth( adSize ) * scaleFactor);
				
				ApplifierController.ShowBannerCenterWithTopMargin(y, applifierWidth);
			}
			else
			{
				// An existing view is reused as it is, even if the new area would pick a different
				// size or network.
				if( adView == null )
				{
					CreateAdView( adSize, adNetwork );
				}
		
				float scaleFactor = VoxelEngine.app.GetPixelScalingForScreenDensity();
				
				int actualWidth = (int)(GetAdWidth( adSize ) * scaleFactor);
				int actualHeight = (int)(GetAdHeight( adSize ) * scaleFactor);
				
				// Padding aligns the ad's scaled size inside the requested area and becomes the
				// container's left and top padding.
				x += GetPadding( width, actualWidth, alignX );
				y += GetPadding( height, actualHeight, alignY );
		        		
				if( adView != null )
				{
			        adLayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			        adView.setLayoutParams( adLayoutParams );
		    		        
			        parentLayoutParams =  new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			        
			        // A view still shown from an earlier show leaves its container first.
			        if( subView != null )
			        {
			        	VoxelEngine.app.GetMainLayout().removeView( subView );
			        	subView.removeView( adView );
			        }
			        // A fresh container is built on every show, so repeated show messages
			        // reposition the same ad view.
			        subView = new FrameLayout( VoxelEngine.app ); 
			        subView.setPadding( x, y, 0, 0 );
		
			        subView.setLayoutParams(parentLayoutParams);
			        
			        subView.addView( adView, adLayoutParams );
			        
			        VoxelEngine.app.GetMainLayout().addView( subView, parentLayoutParams );
				}
			}
		}
	}

	public static void DoHideAdSpace()
	{
		// Mirrors AppDidSleep: with no view of our own, any visible banner is Applifier's.
		if( adView == null )
		{
			ApplifierController.HideBanner();
		}
		else if( adView != null )
		{    	
			VoxelEngine.app.GetMainLayout().removeView( subView );
			subView.removeView( adView );
			if( adView instanceof AdView )
			{
				((AdView)adView).destroy();
			}
			else if( adView instanceof MobclixAdView )
			{
				// The square ad view is kept for reuse, so it is only paused
				if( adView != squareAdView )
				{
					((MobclixAdView)adView).pause();
					((MobclixAdView)adView).destroy();
				}
				else
				{
					squareAdView.pause();
				}
			}
			else {
				Log.e( "VoxelAds", "Unknown Ad Type!" );
			}
					
			// Clearing both lets the next show create a fresh view and container.
			adView = null;
			subView = null;
		}
	}
	
    private static int GetPadding( int size, int actualSize, int align )
    {
        // Align -1 pins the ad to the start, 1 to the end, anything else centres it; size 400 and
        // ad 320 give 0, 80 or 40, and the result is negative when the ad is larger than the area.
        int padding = (size - actualSize) / 2; // CENTER

        if (align == -1)
        {
            // LEFT
            padding = 0;
        }
        else if (align == 1)
        {
            // RIGHT
            padding = size - actualSize;
        }
        
        return padding;
    }

    private static int GetAdWidth( AdSize adSize )
    {
    	if( adSize == AdSize.IAB_LEADERBOARD )
    	{
    		return IAB_LEADERBOARD_WIDTH;
    	}
    	else if( adSize == AdSize.IAB_BANNER )
    	{
    		return IAB_BANNER_WIDTH;
    	}
    	else if( adSize == AdSize.IAB_MRECT )
    	{
    		return SQUARE_AD_WIDTH;
    	}
    	else
    	{
    		// Any size not listed, BANNER included, falls back to 320 by 50, the same rule
    		// GetAdHeight uses.
    		return BANNER_WIDTH;
    	}
    }
    
    private static int GetAdHeight( AdSize adSize )
    {
    	if( adSize == AdSize.IAB_LEADERBOARD )
    	{
    		return IAB_LEADERBOARD_HEIGHT;
    	}
    	else if( adSize == AdSize.IAB_BANNER )
    	{
    		return IAB_BANNER_HEIGHT;
    	}
    	else if( adSize == AdSize.IAB_MRECT )
    	{
    		return SQUARE_AD_HEIGHT;
    	}
    	else
    	{
    		return BANNER_HEIGHT;
    	}
    }
    
	public static void ShowFullScreenInterstitial()
	{
		// Non-lite builds never show an interstitial, and the next method reports none showing.
		if( !Defines.LiteVersion ) return;
		
		if(interstitialScreen != null && interstitialScreen.IsReady())
		{
			interstitialScreen.Show();
		}
	}
	
	public static boolean IsShowingFullScreenInterstitial()
	{
		if( !Defines.LiteVersion ) return false;
		
		return interstitialScreen != null && interstitialScreen.IsShowingAd();
	}
	
	public static boolean HasLoadedInterstitial()
	{
		// Unlike the two methods above, this check does not depend on the lite build.
		return interstitialScreen != null && interstitialScreen.IsReady();
	}
	
	public static void PrepareInterstitial()
	{
		// Called repeatedly: a finished interstitial is cleaned up and replaced, a loading one is
		// prompted again, and a ready or showing one is left alone; native code picks the network
		// for a new one.
		if( interstitialScreen != null )
		{
			if(interstitialScreen.IsDone())
			{
				interstitialScreen.CleanUp();
				interstitialScreen = null;
			}
			else if (interstitialScreen.IsLoading())
			{
				interstitialScreen.UpdateLoadingStatus();
			}
		}
				
		if( interstitialScreen == null )
		{
			if( VoxelAdsHandler.ShowApplifierInterstitial() )
			{
				interstitialScreen = new VoxelAds.VoxelApplifierInterstitial();
			}
			else
			{
				interstitialScreen = new VoxelAds.MobclixFSAdListener();
			}
		}
	}
}
