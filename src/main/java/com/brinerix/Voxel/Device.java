/*
 * Reports device and locale facts by reading android.os.Build, the secure settings and the
 * telephony service. Each string getter returns an empty string instead of null, and CurrencyCode
 * derives a currency from the network country and falls back to USD.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Currency;
import java.util.Locale;

public class Device 
{
	public static String DeviceID()
	{
		// Reads ANDROID_ID through the activity's content resolver, so VoxelEngine.app must
		// already be set.
		String androidID = android.provider.Settings.Secure.getString(VoxelEngine.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return androidID != null ? androidID : "";
	}
	
	public static String SystemName()
	{
		return android.os.Build.DEVICE != null ? android.os.Build.DEVICE : "";
	}
	
	public static int SystemVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public static String DeviceModel()
	{
		return android.os.Build.MODEL != null ? android.os.Build.MODEL : "";
	}
	
	public static String DeviceName()
	{
		return android.os.Build.BRAND != null ? android.os.Build.BRAND : "";
	}
	
	public static String GetCountryCode()
    {
    	// The network country ISO comes from the current mobile network, not from the device's
    	// locale settings.
    	TelephonyManager tm = (TelephonyManager) VoxelEngine.app.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkCountryIso();
    }
    
	public static String CurrencyCode()
	{
		// Builds a locale with only a country, which is all Currency.getInstance needs to find the
		// currency.
		Locale locale = new Locale("", GetCountryCode());
		String currencyCode = "USD";
		
		// If getInstance throws an exception, for example for an empty or unknown country, the
		// catch keeps the USD default.
		try
		{
			Currency currency = Currency.getInstance( locale );
			currencyCode = currency.getCurrencyCode();
		}
		catch( Exception e )
		{
		}
		
		return currencyCode;
	}
}
