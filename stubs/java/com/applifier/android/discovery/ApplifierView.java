// Stand-in for the Applifier discovery SDK, which no registry serves: a plain view of one solid
// colour that fetches nothing. A prepared interstitial reports ready on the next turn of the main
// looper; banners and the featured-games screen show the placeholder.
package com.applifier.android.discovery;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class ApplifierView extends View
{
	private IApplifierViewListener listener;
	private boolean showingFullscreen = false;

	public ApplifierView(Activity activity, String applifierId)
	{
		super(activity);
		setBackgroundColor(Color.rgb(0, 150, 136));
		setVisibility(GONE);
	}

	public void setApplifierListener(IApplifierViewListener listener)
	{
		this.listener = listener;
	}

	public void prepareBanner()
	{
	}

	public void showBanner(FrameLayout.LayoutParams params)
	{
		setLayoutParams(params);
		setVisibility(VISIBLE);
	}

	public void hide()
	{
		showingFullscreen = false;
		setVisibility(GONE);
	}

	public boolean isShowingFullscreenView()
	{
		return showingFullscreen;
	}

	public boolean prepareInterstitial()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onInterstitialReady();
			}
		});
		return true;
	}

	public void showInterstitial()
	{
		showingFullscreen = true;
		setVisibility(VISIBLE);
	}

	public void prepareFeaturedGames()
	{
	}

	public void showFeaturedGames()
	{
		showingFullscreen = true;
		setVisibility(VISIBLE);
	}
}
