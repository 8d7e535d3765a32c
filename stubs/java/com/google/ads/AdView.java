// Stand-in for the old AdMob SDK, which no registry serves: a banner is a plain view of one solid
// colour; it loads nothing from the network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		setBackgroundColor(Color.rgb(66, 133, 244));
	}

	public void loadAd(AdRequest request)
	{
	}

	public void destroy()
	{
	}
}
