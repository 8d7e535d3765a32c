/*
 * Stores per-user settings in a private SharedPreferences file whose name joins the storage
 * location and the user name. Each value is keyed by its integer identifier written as a decimal
 * string, so identifier 7 uses key "7". Setters only stage changes in one shared editor, and
 * nothing reaches storage until CommitPrefs; Clear commits at once.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData 
{
	private String PREFS_NAME;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public UserData( String storageLocationID, String userName )
	{
		PREFS_NAME = storageLocationID.concat( userName );
		prefs = VoxelEngine.app.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		prefsEditor = prefs.edit();
		prefs.getAll();
	}
	
	void Clear()
	{
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	boolean GetPrefBoolean( int identifier, boolean defaultValue )
	{
		String key = String.valueOf( identifier );
		// Reads committed values only, so a value that was set but not yet committed is not
		// returned here.
		return prefs.getBoolean( key, defaultValue );
	}
		
	int GetPrefInteger( int identifier, int defaultValue )
	{
		String key = String.valueOf( identifier );
		return prefs.getInt( key, defaultValue );
	}
		
	float GetPrefFloat( int identifier, float defaultValue )
	{
		String key = String.valueOf( identifier );
		return prefs.getFloat( key, defaultValue );
	}
	
	String GetPrefString( int identifier, String defaultValue )
	{
		String key = String.valueOf( identifier );
		return prefs.getString( key, defaultValue );
	}

	void SetPrefBoolean( int identifier, boolean value )
	{
		String key = String.valueOf( identifier );
		prefsEditor.putBoolean( key, value );
	}
		
	void SetPrefInteger( int identifier, int value )
	{
		String key = String.valueOf( identifier );
		prefsEditor.putInt( key, value );
	}
		
	void SetPrefFloat( int identifier, float value )
	{
		String key = String.valueOf( identifier );
		prefsEditor.putFloat(key, value );
	}
	
	void SetPrefString( int identifier, String value )
	{
		String key = String.valueOf( identifier );
		prefsEditor.putString( key, value );
	}

	void CommitPrefs()
	{
		// Writes every change staged by the setters in one synchronous commit.
		prefsEditor.commit();
		System.gc();
	}
}
