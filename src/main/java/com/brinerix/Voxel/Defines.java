/*
 * Holds the build-wide constants: the build type and lite flag, DRM mode, package names and store
 * links, supported languages and a set of key strings. Because currentBuild is a final constant,
 * LiteVersion and every check against it are fixed when the code is compiled. GetFlurryKey
 * combines those constants with four native queries to pick one key string. IsLanguageSupported
 * checks a code against the fixed language list.
 */
package com.brinerix.Voxel;

import android.os.Build;

public class Defines
{
	static final String DEFAULT_LANGUAGE = "en";
	/**
	 * Lowercase two-letter codes that IsLanguageSupported compares against exactly.
	 */
	static final String[] SupportedLanguages = { "en", "ja", "ko", "zh", "de", "fr", "it", "es" };
	
	public final static boolean Verbose = false;
	public final static boolean Debug = false;
	public final static int  ACTIVE_SDK_VERSION = Build.VERSION.SDK_INT; // CODE_NAMES: Donut=4, Eclair=5/6, Froyo=8, Gingerbread=9, Honeycomb=11
	
	public static enum BuildType
	{
		STRASTAR_SKT,
		STRASTAR_LVL_JAPAN,
		VOXEL_MARKET_FULL,
		VOXEL_MARKET_LITE
	};
	
	public static enum GAME_VERSION
	{
		VERSION_3_3_0,
	}
	
	/**
	 * With VOXEL_MARKET_FULL set, LiteVersion is false, and every branch elsewhere guarded by
	 * LiteVersion is skipped.
	 */
	public final static BuildType currentBuild 	= BuildType.VOXEL_MARKET_FULL;
	public final static GAME_VERSION VersionNumber = GAME_VERSION.VERSION_3_3_0;
	public final static boolean LiteVersion		= currentBuild==BuildType.VOXEL_MARKET_LITE;
	
	private static final String FLURRY_STRASTAR_KEY = "YOUR_FLURRY_STRASTAR_KEY";
	private static final String FLURRY_FULL_KEY = "YOUR_FLURRY_FULL_KEY";
	private static final String FLURRY_LITE_KEY = "YOUR_FLURRY_LITE_KEY";	
	private static final String FLURRY_ANDROID_CARRIER_KEY = "YOUR_FLURRY_CARRIER_KEY";
	private static final String FLURRY_AMAZON_KEY = "YOUR_FLURRY_AMAZON_KEY"; 
	private static final String FLURRY_DEBUG_KEY = "YOUR_FLURRY_DEBUG_KEY";
	private static final String FLURRY_LITE_DEBUG_KEY = "YOUR_FLURRY_LITE_DEBUG_KEY";
	
	public static final String FULL_PACKAGE_NAME = "com.quarobex.TrainConductor2";
	public static final String LITE_PACKAGE_NAME = "com.quarobex.TrainConductor2Lite";
	
	/**
	 * Built by joining strings at class load from the package names, so changing a package name
	 * changes its link as well.
	 */
	public static final String FULL_VER_MARKET_LINK = "market://details?id="+Defines.FULL_PACKAGE_NAME;
	public static final String LITE_VER_MARKET_LINK = "market://details?id="+Defines.LITE_PACKAGE_NAME;
	public static final String SKT_BUILD_NAME = "com.brinerix.Voxel";
	public static final String SKT_BUILD_NAME_JP = "com.brinerix.TC2_Gjp";
	
	public enum DRM
	{
		SKT_ARM,
		LVL,
		NONE
	};
	
	public final static DRM ActiveDRM = DRM.NONE;
	
	/**
	 * These four queries are native, so the native library must be loaded before any of them is
	 * called, including the calls made inside GetFlurryKey.
	 */
	static public final native boolean IsVoxelEngineFinalBuild();

	static public final native boolean IsVoxelEngineLiteVersion();
		
	static public final native boolean IsVoxelEngineAmazonBuild();
	
	static public final native boolean IsNotGooglePlayStoreBuild();
	
	/**
	 * Uses a case-sensitive equals, so "EN" or a null code returns false, and the result is a
	 * boxed Boolean.
	 */
	static public Boolean IsLanguageSupported( String language )
	{
		Boolean retVal = false;
		
		for( int i=0; i<SupportedLanguages.length; i++ )
		{
			if( SupportedLanguages[i].equals(language) )
			{
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	public static final String GetFlurryKey()
	{
		// Every path below assigns a key, so the empty starting value is always replaced.
		String key = "";
		// Non-final builds always get a debug key, lite or normal, before the Amazon or store
		// checks are reached.
		if( !IsVoxelEngineFinalBuild() )
		{
			if( currentBuild == BuildType.VOXEL_MARKET_LITE )
				key = FLURRY_LITE_DEBUG_KEY;
			else
				key = FLURRY_DEBUG_KEY;
		}
		else
		{
			// Among final builds the Amazon check comes first, then the Strastar build types, then
			// lite, and finally the split between store and non-store builds.
			if( IsVoxelEngineAmazonBuild() )
			{
				key = FLURRY_AMAZON_KEY;
			}
			else if( currentBuild == BuildType.STRASTAR_SKT 
				|| currentBuild == BuildType.STRASTAR_LVL_JAPAN )
			{
				key = FLURRY_STRASTAR_KEY;
			}
			else if( currentBuild == BuildType.VOXEL_MARKET_LITE )
			{
				key = FLURRY_LITE_KEY;
			}
			else
			{
				if( IsNotGooglePlayStoreBuild() ) // Not a Google Play Store build
				{
					key = FLURRY_ANDROID_CARRIER_KEY;
				}
				else // Google Play Store build
				{
					// Runs only when assertions are enabled, and states that only the full market
					// build should reach this branch.
					assert( currentBuild == BuildType.VOXEL_MARKET_FULL );
					key = FLURRY_FULL_KEY;
				}
			}
		}
		return key;
	}
};
