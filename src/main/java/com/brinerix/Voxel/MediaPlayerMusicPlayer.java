/*
 * Plays one music track at a time through an Android MediaPlayer, with each track named by a CRC
 * that AudioPlayer.GetMusicId turns into a resource. PlayMusic records the requested track and
 * loop flag and drops the current player when the track changes or a restart is forced.
 * StartPlaying then creates the player if none exists and starts it. StopMusic, StartPlaying and
 * IsMusicPlaying take soundFadeLock around their use of the music field.
 */
package com.brinerix.Voxel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

class MediaPlayerMusicPlayer implements AudioPlayer.MusicPlayer {
    public static final String TAG = "VoxelEngine";

    protected MediaPlayer music = null;
    /**
     * CRC of the last requested track; it is 0 after Init and after a failed load.
     */
    private int currentMusicTrack;
    private boolean isLooped;
    
    protected ReentrantLock soundFadeLock = null;
    
    public MediaPlayerMusicPlayer() {
        this.soundFadeLock = new ReentrantLock();
    }
    
    @Override
    public void Init() {
        music = null;
        currentMusicTrack = 0;
    }
    
    @Override
    public void PlayMusic(int musicCrc, boolean isLooped, boolean forceRestart) {
        // The same track without forceRestart keeps the existing player, so a paused track resumes
        // where it stopped instead of starting over.
        if (currentMusicTrack != musicCrc || forceRestart) {
            // Only restart music if a new track is requested or a restart is forced
            StopMusic();
        }
        
        currentMusicTrack = musicCrc;
        this.isLooped = isLooped;
        
        // GetAudioFocus returns true in this class, so StartPlaying runs on every call; it is
        // protected and can be overridden.
        if (GetAudioFocus()) {
            StartPlaying();
        }
    }
    
    /**
     * Releasing the player means the next StartPlaying builds a new one, which plays the track
     * from its beginning.
     */
    protected void StopMusic() {
        soundFadeLock.lock();
        
        if (music != null) {
            music.release();
            music = null;
        }
        
        soundFadeLock.unlock();
    }
    
    @Override
    public void FadeOut() {
        // Pauses without releasing, so a later PlayMusic with the same CRC and no forced restart
        // continues from the paused position.
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }
    
    @Override
    public void FadeOutAndStop() {
        StopMusic();
    }
    
    public boolean HasAudioFocus() {
        return false;
    }
    
    @Override
    public boolean IsMusicPlaying() {
        soundFadeLock.lock();
        boolean returnValue = false;
        
        // The result is true only when this class holds no player and the system reports music
        // active; while music is non-null it stays false.
        if (music == null && !HasAudioFocus()) {
            AudioManager audioMan = (AudioManager)VoxelEngine.app.getSystemService(Context.AUDIO_SERVICE);
            if (audioMan != null && audioMan.isMusicActive()) {
                returnValue = true;
            }
            else {
                returnValue = false;
            }
        }
        
        soundFadeLock.unlock();
        return returnValue;
    }
    
    protected boolean GetAudioFocus() {
        // This implementation always reports that focus was obtained
        return true;
    }
    
    protected void ReleaseAudioFocus() {
        // Nothing to release in this implementation
    }
    
    private void StartPlaying() {
        soundFadeLock.lock();
        
        if (music == null) {
            try {
                // MediaPlayer.create returns null when it cannot prepare the resource, and that
                // case is handled by the null check below rather than by this catch.
                music = MediaPlayer.create(VoxelEngine.app, AudioPlayer.GetMusicId(currentMusicTrack));
            }
            catch (Exception e) {
                Log.w(TAG, String.format("Failed to load music [0x%08X] - SKIPPING", currentMusicTrack));
                // Resetting the track to 0 makes the next PlayMusic with this CRC count as a new
                // track, so it goes through StopMusic first.
                currentMusicTrack = 0;
                music = null;
                // The lock is not released in a finally block, so this early return must unlock it
                // itself or later callers would block.
                soundFadeLock.unlock();
                return;
            }
        }
        
        if (music != null) {
            music.setLooping(isLooped);
            // The isPlaying check keeps a repeated PlayMusic for the current track from restarting
            // playback that is already running.
            if (!music.isPlaying()) {
                music.start();
                Log.v(TAG, "Start Music");
            }
        }
        
        soundFadeLock.unlock();
    }

    @Override
    public void GetMusicFocus() {
        // The focus result is discarded; in this class the call has no effect.
        GetAudioFocus();
    }
}
