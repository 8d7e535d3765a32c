/*
 * Lets a full build import data from a lite build. In the lite build, this provider answers a
 * query with the upgrade data, but only when the selection string matches a fixed phrase; every
 * other operation does nothing. SyncDataFromLite runs on the other side. It queries the provider's
 * content URI once, loads any returned cursor into the local database and notifies the engine.
 */
package com.brinerix.Voxel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class LiteUserDataContentProvider extends ContentProvider 
{
	private static final boolean LOCAL_LOGGING = false;
	
	/**
	 * Used as the selection argument on both sides; the provider compares it for equality and
	 * returns null for any other selection.
	 */
	private static final String NOT_REALLY_SECURE_PHRASE = "top secret pass phrase omg omg omg omg omg 12 9012e ascc so secure";
	private static final String HAS_PERFORMED_SYNC = "hasPerformedSync";
	private static final String SYNC_SETTINGS = "syncSettings";
	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		return 0;
	}

	@Override
	public String getType(Uri uri) 
	{
    	return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
    	return null;
   	}

	@Override
	public boolean onCreate() 
	{
		// Returning the lite flag reports whether the provider started successfully.
		return Defines.LiteVersion;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) 
	{
		Cursor cursor = null;
		
 		if (Defines.LiteVersion)
		{	
			if (NOT_REALLY_SECURE_PHRASE.equals(selection))
			{
				TCDatabase db = new TCDatabase(getContext());
	        	cursor = db.GetUpgradeData();
			}
		}
        // Null for non-lite builds or a mismatched selection, which the caller treats as no data.
        return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) 
	{
		return 0;
	}

	public static void SyncDataFromLite() 
	{
		SharedPreferences settings = VoxelEngine.app.getSharedPreferences(SYNC_SETTINGS, Context.MODE_PRIVATE);
		boolean hasPerformedSync = settings.getBoolean(HAS_PERFORMED_SYNC, false);
		
		if (!hasPerformedSync) 
		{
			// store flag in preferences
			SharedPreferences.Editor edit = settings.edit();
			// The flag is committed before the query, so the import is tried only once even if no
			// data comes back.
			edit.putBoolean(HAS_PERFORMED_SYNC, true);
			edit.commit();
			
			// get upgrade data
			String uriString = "content://com.brinerix.voxel.upgradedata";
			final Uri externalContentUri = Uri.parse(uriString);
		
			// tag arguments etc on to database URL
			final String[] projection = null;
			final String selection = NOT_REALLY_SECURE_PHRASE;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			// ContentResolver.query returns null when no provider is registered for the URI.
			Cursor c = VoxelEngine.app.getContentResolver().query(externalContentUri, projection, selection, selectionArgs, sortOrder);
			
			// If the Lite version provided its data, load it
			if (c != null) 
			{
				// update local database with upgrade data
				TCDatabase db = new TCDatabase();
				db.ParseUpgradeData(c);
				
				// The engine is notified only when a cursor was returned and parsed.
				VoxelEngine.DidUpgradeFromLite();
			}
		}
	}
}
