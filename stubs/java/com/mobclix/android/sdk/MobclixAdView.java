// Stand-in for the Mobclix ad SDK, which no registry serves: a banner is a plain view of one solid
// colour that fetches nothing.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MobclixAdView extends View
{
	public MobclixAdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(255, 140, 0));
	}

	public void getAd()
	{
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
