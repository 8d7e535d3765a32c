/*
 * Drives a single Mobclix full-screen ad through a small state machine. Construction starts the
 * request, and the SDK's load callbacks move it to READY or FINISHED. Show either displays a ready
 * ad or gives up by going straight to FINISHED. Callers poll IsReadyToShow and IsFinished instead
 * of receiving events.
 */
package com.brinerix.Voxel;

import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.mobclix.android.sdk.MobclixFullScreenAdViewListener;

public class FullscreenAds implements MobclixFullScreenAdViewListener {

	MobclixFullScreenAdView adview = null;
	VoxelEngine activity = null;
	
	private State state = State.UNINITIALISED;
	
	enum State
	{
		UNINITIALISED,
		REQUESTING,
		READY,
		SHOWING,
		FINISHED
	}
	
	public
	FullscreenAds(VoxelEngine app)
	{
		activity = app;
		adview = new MobclixFullScreenAdView(activity);
		adview.addMobclixAdViewListener(this);
		state = State.REQUESTING;
		adview.requestAd();
	}
	
	public
	Boolean IsReadyToShow()
	{
		return state == State.READY ? true : false;
	}
	
	public
	Boolean IsFinished()
	{
		return state == State.FINISHED ? true : false;
	}

	public
	void Show()
	{
		if(IsReadyToShow() == true)
		{
			adview.displayRequestedAd();
			state = State.SHOWING;
		}
		else
		{
			// Showing before the ad has loaded abandons it, so IsFinished turns true and the
			// caller can move on.
			state = State.FINISHED;
		}
	}
	
	public
	void Destroy()
	{
		adview.removeMobclixAdViewListener(this);
		adview = null;
	}

	
	@Override
	public void onDismissAd(MobclixFullScreenAdView arg0) {
		// Closing a displayed ad ends its life cycle; a new instance is needed for another ad.
		state = State.FINISHED;
	}

	@Override
	public void onFailedLoad(MobclixFullScreenAdView arg0, int arg1) {
		state = State.FINISHED;
	}

	@Override
	public void onFinishLoad(MobclixFullScreenAdView arg0) {
		state = State.READY;
	}

	@Override
	public void onPresentAd(MobclixFullScreenAdView arg0) {
		// Don't need to do anything
	}

	@Override
	public String keywords() {
		// Keywords sent to the ad SDK with the request; query() supplies none.
		return "train,game,android,fly,facebook,social,rail";
	}

	@Override
	public String query() {
		return null;
	}

}
