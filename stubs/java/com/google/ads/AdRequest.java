// Stand-in for the old AdMob SDK, which no registry serves: a request carries nothing.
package com.google.ads;

public class AdRequest
{
}
