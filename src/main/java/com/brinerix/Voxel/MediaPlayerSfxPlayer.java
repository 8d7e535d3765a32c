/*
 * Plays sound effects with one Android MediaPlayer per effect CRC, created in AddSfx and kept in a
 * map until ReleaseSfx stops and releases them. PlaySfx reuses the stored player when it is idle.
 * When the stored player is missing or busy, PlaySfx creates a separate player for that one play,
 * and that player releases itself on completion. The map is created in AddSfx, so PlaySfx expects
 * AddSfx to have run first.
 */
package com.brinerix.Voxel;

import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MediaPlayerSfxPlayer implements AudioPlayer.SFXPlayer {
    private HashMap<Integer, MediaPlayer> players = null;
    
    @Override
    public void Init() {
    }
    
    @Override
    public boolean WillReportMusicPlaying() {
        return true;
    }

    @Override
    public void AddSfx(int sfxCrc, String filename) {
        int resid = AudioPlayer.GetSoundId(sfxCrc);
        
        if (players == null)
        {
            players = new HashMap<Integer, MediaPlayer>();
        }
        
        // A second AddSfx for the same CRC keeps the first player.
        if (false == players.containsKey(sfxCrc))
        {
            MediaPlayer player = MediaPlayer.create(VoxelEngine.app, resid);
            players.put(sfxCrc, player);
        }
    }
    
    @Override
    public void PlaySfx(int sfxCrc, float leftVol, float rightVol)
    {
        MediaPlayer player = players.get(sfxCrc);
        //TODO sort out sounds playing over the top of each other
        if (player == null || player.isPlaying())
        {
            int resid = AudioPlayer.GetSoundId(sfxCrc);
            player = MediaPlayer.create(VoxelEngine.app, resid);
            
            if (null != player)
            {
	            // Only the extra players get this listener; they are not put in the map, so
	            // releasing them here leaves no stale entry. Stored players stay allocated for
	            // reuse.
	            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                    mp.stop();
	                    mp.release();
	                    //TODO remove the sound from the list here
	                }
	            });
            }
        }
        
        if (player != null)
        {
            player.setVolume(leftVol, rightVol);
            player.start();
        }
    }

    @Override
    public void ReleaseSfx() {
        if (players == null)
        {
            return;
        }
        
        Iterator<HashMap.Entry<Integer, MediaPlayer>> it = players.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, MediaPlayer> entry = it.next();
            MediaPlayer player = entry.getValue();
            if (player != null)
            {
                // Each stored player is stopped and then released.
                player.stop();
                player.release();
            }
        }
        
        players.clear();
        // Setting the map to null makes the next AddSfx start a fresh map.
        players=null;
    }
}
