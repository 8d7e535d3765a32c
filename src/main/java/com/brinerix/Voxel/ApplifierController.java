/*
 * Wraps a single ApplifierView behind static methods that the rest of the app calls for banners,
 * interstitials and the featured-games screen. Init builds the one instance, and the view's ready
 * callbacks come back to it because it is registered as the view's listener. The shared static
 * interstitialState moves from LOADING to READY through PrepareInterstitial and the
 * onInterstitialReady callback, and back to NOT_AVAILABLE when ShowInterstitial shows an ad.
 * Banner and interstitial calls do work only in lite builds, while the resume and more-games paths
 * only need an instance.
 */
package com.brinerix.Voxel;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applifier.android.discovery.ApplifierView;
import com.applifier.android.discovery.IApplifierViewListener;

public class ApplifierController implements IApplifierViewListener
{
	/**
	 * The three steps an interstitial goes through, from requested to loaded to ready to show.
	 */
	enum InterstitialLoadingState
	{
		INTERSTITIAL_NOT_AVAILABLE,
		INTERSTITIAL_LOADING,
		INTERSTITIAL_READY
	}
	/**
	 * Starts as null, so IsInterstitialReady returns false until the ready callback has run.
	 */
	public static InterstitialLoadingState interstitialState;
	
	private static String APPLIFIER_ID_LITE	= "YOUR_APPLIFIER_LITE_ID";
	private static String APPLIFIER_ID_FULL	= "YOUR_APPLIFIER_FULL_ID";
	private static ApplifierController instance = null;
	
	private ApplifierView applifierView = null;
	/**
	 * Registering this object as the listener is what lets onInterstitialReady update the shared
	 * state, and lite builds start loading a banner straight away.
	 */
	private ApplifierController( Activity app, String ID )
	{
		applifierView = new ApplifierView( app, ID );
		applifierView.setApplifierListener( this );
		if( Defines.LiteVersion )
			applifierView.prepareBanner(); // First prepare banner 
	}
	
	/**
	 * Hides any Applifier view on resume, and does nothing if Init never created an instance.
	 */
	public static void DoOnResume()
	{
		if( instance != null )
			instance.applifierView.hide();
	}
	
	/**
	 * Lite builds use the lite ID and VOXEL_MARKET_FULL uses the full ID, while any other build
	 * type leaves instance null, so only the null-checked methods stay harmless.
	 */
	public static void Init( Activity app )
	{
		if( Defines.LiteVersion )
		{
			instance = new ApplifierController( app, APPLIFIER_ID_LITE );
		}
		else if( Defines.currentBuild == Defines.BuildType.VOXEL_MARKET_FULL )
		{
			instance = new ApplifierController( app, APPLIFIER_ID_FULL );
		}
	}

    /**
     * The params begin at FILL_PARENT and the width is then replaced by the caller's width, so the
     * banner sits at topMargin from the top, centred across the screen.
     */
    public static void ShowBannerCenterWithTopMargin(int topMargin, int width)
    {
        if( Defines.LiteVersion )
        {
            FrameLayout.LayoutParams lparams =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);

            lparams.topMargin = topMargin;
            lparams.leftMargin = 0;
            lparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lparams.width = width;
            instance.applifierView.showBanner(lparams);
        }
    }

	/**
	 * A banner is hidden only while no fullscreen view is showing, so this call does not close an
	 * open interstitial or featured-games screen.
	 */
	public static void HideBanner()
	{
		if( Defines.LiteVersion )
		{
			if( !instance.applifierView.isShowingFullscreenView() )
				instance.applifierView.hide();
		}
	}

	public void onAnimatedReady()
	{
		
	}
	
	public void onBannerReady()
	{
		
	}
	
	public void onFeaturedGamesReady()
	{
		
	}
	
	/**
	 * Called back by the view once a prepared interstitial has loaded, and the only place that
	 * sets READY.
	 */
	public void onInterstitialReady()
	{
		ApplifierController.interstitialState = InterstitialLoadingState.INTERSTITIAL_READY;
	}
	
	public void onCustomInterstitialReady()
	{
		
	}
	
	/**
	 * Returns true and marks LOADING when the view accepts the request, otherwise marks
	 * NOT_AVAILABLE, and in non-lite builds returns false without changing the state.
	 */
	public static boolean PrepareInterstitial()
	{
		if( Defines.LiteVersion )
		{
			if( instance.applifierView.prepareInterstitial() )
			{
				interstitialState = InterstitialLoadingState.INTERSTITIAL_LOADING;
				return true;
			}
			else
			{
				interstitialState = InterstitialLoadingState.INTERSTITIAL_NOT_AVAILABLE;
			}
		}
		return false;
	}
	
	public static boolean IsInterstitialReady()
	{
		return interstitialState == InterstitialLoadingState.INTERSTITIAL_READY;
	}
	
	/**
	 * Shows an interstitial only when it is READY, and then resets to NOT_AVAILABLE so each loaded
	 * ad is shown once; otherwise it starts a new prepare and returns false, so a later call can
	 * succeed.
	 */
	public static boolean ShowInterstitial()
	{
		if( Defines.LiteVersion )
		{
			if( interstitialState == InterstitialLoadingState.INTERSTITIAL_READY )
			{
				instance.applifierView.showInterstitial();
				interstitialState = InterstitialLoadingState.INTERSTITIAL_NOT_AVAILABLE;
				return true;
			}
			else
			{
				PrepareInterstitial();
			}
		}
		return false;
	}
	
	/**
	 * Prepares the featured games first and then shows them, as two calls in a row.
	 */
	public static void ShowMoreGamesScreen()
	{
		if( instance != null )
		{
			instance.applifierView.prepareFeaturedGames();
			instance.applifierView.showFeaturedGames();
		}
	}
	
	/**
	 * True only when the view has focus and is showing a fullscreen view, and false when no
	 * instance exists.
	 */
	public static boolean IsApplifierShowingFullScreen()
	{	
		if( instance != null )
		{
			if( instance.applifierView.hasFocus() && instance.applifierView.isShowingFullscreenView() )
				return true;
		}
		
		return false;
	}
}
