// Stand-in for the Mobclix ad SDK, which no registry serves: a request fetches nothing and reports
// its load to the listeners on the next turn of the main looper, as the real network reply would
// come later; a display reports the ad as presented.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MobclixFullScreenAdView
{
	private final List<MobclixFullScreenAdViewListener> listeners = new ArrayList<MobclixFullScreenAdViewListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MobclixFullScreenAdView(Activity activity)
	{
	}

	public void addMobclixAdViewListener(MobclixFullScreenAdViewListener listener)
	{
		listeners.add(listener);
	}

	public void removeMobclixAdViewListener(MobclixFullScreenAdViewListener listener)
	{
		listeners.remove(listener);
	}

	public void requestAd()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				for (MobclixFullScreenAdViewListener listener : new ArrayList<MobclixFullScreenAdViewListener>(listeners))
				{
					listener.onFinishLoad(MobclixFullScreenAdView.this);
				}
			}
		});
	}

	public void displayRequestedAd()
	{
		for (MobclixFullScreenAdViewListener listener : new ArrayList<MobclixFullScreenAdViewListener>(listeners))
		{
			listener.onPresentAd(this);
		}
	}
}
