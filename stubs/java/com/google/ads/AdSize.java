// Stand-in for the old AdMob SDK, which no registry serves: the banner sizes the game picks from.
package com.google.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();
	public static final AdSize IAB_MRECT = new AdSize();

	private AdSize()
	{
	}
}
