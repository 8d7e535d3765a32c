/*
 * Music player variant that ties playback to Android audio focus. GetAudioFocus requests
 * music-stream focus and records the outcome in hasFocus. Focus changes from the system then stop
 * the music, lower it to half volume, or restore full volume if it had been lowered. didDuck
 * records whether the volume was lowered, so a regain only restores volume in that case.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

class FroyoMediaPlayerMusicPlayer extends MediaPlayerMusicPlayer implements AudioManager.OnAudioFocusChangeListener 
{


	private boolean hasFocus = false;
	private boolean didDuck = false;
	
	FroyoMediaPlayerMusicPlayer()
	{
	}

	@Override
	public boolean HasAudioFocus()
	{
		return hasFocus;
	}
	
	@Override
	protected boolean GetAudioFocus()
	{
		boolean didAudioFocus = true;
		AudioManager audioMan = (AudioManager)VoxelEngine.app.getSystemService( Context.AUDIO_SERVICE );
		if ( audioMan != null)
		{
			// Requests lasting focus; only AUDIOFOCUS_REQUEST_GRANTED counts as success, and any
			// earlier ducking is forgotten.
			int result = audioMan.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN ); 
									
			didAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			
			didDuck = false;
			hasFocus = didAudioFocus;
		}
		else
		{
			// Without an audio manager, focus is treated as not held and the request reports
			// failure.
			Log.v("VoxelEngine", String.format("GetAudioFocus() audioMan == null"));
			hasFocus = false;
			didAudioFocus = false;
		}

		return didAudioFocus;
	}
	
	@Override
	protected void ReleaseAudioFocus()
	{
		Log.v("VoxelEngine", String.format("ReleaseAudioFocus()"));
		AudioManager audioMan = (AudioManager)VoxelEngine.app.getSystemService( Context.AUDIO_SERVICE );
		audioMan.abandonAudioFocus( this );
		didDuck = false;
		hasFocus = false;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) 
	{
	    switch (focusChange) 
	    {
	        case AudioManager.AUDIOFOCUS_GAIN:
				soundFadeLock.lock();
	            // Volume is restored only when this class lowered it, under the same lock taken
	            // while ducking.
	            if(didDuck && (music != null))
	            {
	                music.setVolume(1.0f, 1.0f);
	            }
				soundFadeLock.unlock();
	            didDuck = false;
				hasFocus = true;		
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Both lasting and temporary loss stop the music rather than lowering it.
				StopMusic();
				hasFocus = false;
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				soundFadeLock.lock();
	            if(music != null)
	            {
	            	try
	            	{
	            		// Setting the volume can throw; the exception is logged and didDuck is
	            		// still set.
	            		music.setVolume(0.5f, 0.5f);		                            			
					}
	            	catch ( Exception e )
	            	{
	            		Log.e( "VoxelEngine", e.toString() );
	            	}

	                didDuck = true;

	            }
				soundFadeLock.unlock();
	            break;
	    }

	}

	
}
