// Stand-in for the licensing library's Base64, which no registry serves. Encoding hands on to
// java.util.Base64. Decoding is refused: this build only decodes to reveal a name the code hides.
package com.android.vending.licensing.util;

public class Base64
{
	public static String encodeWebSafe(byte[] source, boolean doPadding)
	{
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}

	public static byte[] decode(String s)
	{
		throw new UnsupportedOperationException("Base64 decoding is not part of this stand-in");
	}
}
