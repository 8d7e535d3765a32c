// Stand-in for the Applifier discovery SDK, which no registry serves: what its view reports.
package com.applifier.android.discovery;

public interface IApplifierViewListener
{
	void onAnimatedReady();

	void onBannerReady();

	void onFeaturedGamesReady();

	void onInterstitialReady();

	void onCustomInterstitialReady();
}
