// Stand-in for the Mobclix ad SDK, which no registry serves: the 300x250 rectangle banner.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixIABRectangleMAdView extends MobclixAdView
{
	public MobclixIABRectangleMAdView(Context context)
	{
		super(context);
	}
}
