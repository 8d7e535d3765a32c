/*
 * Plays effects through a single SoundPool created on the first AddSfx, mapping each effect CRC to
 * the pool's sound ID. Init must run before AddSfx because it creates the map. ReleaseSfx frees
 * the pool and clears the map, and the next AddSfx then creates a new pool.
 */
package com.brinerix.Voxel;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

class SoundPoolSfxPlayer implements AudioPlayer.SFXPlayer {
    /**
     * At most eight effects sound at once in the pool.
     */
    private static final int NUM_STREAMS = 8;
    
    private SoundPool sounds;
    private HashMap<Integer, Integer> soundsMap;    // maps the sfx crc to the sound pool ID
    
    @Override
    public void Init() {
        sounds = null;
        soundsMap = new HashMap<Integer, Integer>();
    }
    
    @Override
    public boolean WillReportMusicPlaying() {
        return false;
    }

    
    @Override
    public void AddSfx(int sfxCrc, String filename) {
        
        // Lazily create the sound pool
        if (sounds == null) {
            sounds = new SoundPool(NUM_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }
        
        // Load the sound into the pool
        int soundId = sounds.load(VoxelEngine.app, AudioPlayer.GetSoundId(sfxCrc), 1);

        // Check if the sound was successfully loaded
        if (0 != soundId) {
            soundsMap.put(sfxCrc, soundId);
        }
    }
    
    @Override
    public void PlaySfx(int sfxCrc, float leftVol, float rightVol) {
        if (sounds != null && soundsMap.containsKey(sfxCrc)) {
            // Priority 1, loop 0 (play once) and rate 1.0 (normal speed).
            sounds.play(
	                soundsMap.get(sfxCrc),
	                leftVol,
	                rightVol,
	                1,
	                0,
	                1.0f
	            );
        }
    }

    @Override
    public void ReleaseSfx() {
        if (sounds !=null) {
            sounds.release();
            sounds = null;
            soundsMap.clear();
        }
    }
}
