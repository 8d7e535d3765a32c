// Stand-in for the Mobclix ad SDK, which no registry serves: what a full-screen ad reports.
package com.mobclix.android.sdk;

public interface MobclixFullScreenAdViewListener
{
	void onFinishLoad(MobclixFullScreenAdView view);

	void onFailedLoad(MobclixFullScreenAdView view, int errorCode);

	void onPresentAd(MobclixFullScreenAdView view);

	void onDismissAd(MobclixFullScreenAdView view);

	String keywords();

	String query();
}
