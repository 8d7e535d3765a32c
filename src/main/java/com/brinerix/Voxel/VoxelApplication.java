/*
 * Keeps the app's language: either the system language or a stored override, which is applied to
 * the base context's resources and saved in the default SharedPreferences under "defaultLocale".
 * onCreate runs InitialiseLanguage, which restores a saved override once. OverrideDefaultLanguage
 * and ResetToDefault change and persist the choice, and onConfigurationChanged reapplies it.
 */
package com.brinerix.Voxel;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class VoxelApplication extends Application {
	/**
	 * Null means no override is active and the system language is in use.
	 */
	private Locale locale = null;
	private String defaultLang = "en";
	private final String LOCALE_PREFS_KEY = "defaultLocale";
	private boolean hasBeenInitialised = false;
	
	public String GetDefaultLanguage() {
		return defaultLang;
	}
	
	public String GetCurrentLanguage() {
		return locale != null? locale.getLanguage() : defaultLang;
	}
	
	public void OverrideDefaultLanguage(String language) {		
		locale = new Locale(language);
		UpdateLocale(getBaseContext().getResources().getConfiguration());
		
		// Persist for the next start
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putString(LOCALE_PREFS_KEY, language).commit();
	}
	
	public void ResetToDefault() {
		if(locale != null) {
			// Switching to the default first updates the resources; the field and the stored key
			// are then cleared so later starts follow the system language.
			OverrideDefaultLanguage(defaultLang);
		
			locale = null;
			
			// Persist for the next start
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			settings.edit().remove(LOCALE_PREFS_KEY).commit();
		}
	}
	
	private void UpdateLocale(Configuration config) {
		config.locale = locale;
		Locale.setDefault(locale);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplied so that a system configuration change does not replace the chosen language.
		if(locale != null) {
			UpdateLocale(newConfig);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		InitialiseLanguage();
	}
	public void InitialiseLanguage()
	{
        Log.v("VoxelEngine", String.format("InitialiseLanguage():%b", hasBeenInitialised ));
		if( hasBeenInitialised == false )
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Configuration config = getBaseContext().getResources().getConfiguration();
			defaultLang = config.locale.getLanguage();
			// A system language that Defines does not support falls back to "en".
			if(!Defines.IsLanguageSupported(defaultLang)) defaultLang = "en";
			 
			String overrideLang = settings.getString(LOCALE_PREFS_KEY, "");
			// An empty stored value means none was saved, and an override equal to the default is
			// skipped.
			if(!"".equals(overrideLang) && !defaultLang.equals(overrideLang)) {
				OverrideDefaultLanguage(overrideLang);
			}
			
			hasBeenInitialised = true;
		}		
	}
}
