// Stand-in for the Mobclix ad SDK, which no registry serves: the 300x50 banner.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends MobclixAdView
{
	public MobclixMMABannerXLAdView(Context context)
	{
		super(context);
	}
}
