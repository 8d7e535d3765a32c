/*
 * A music player that does nothing for every call, except that IsMusicPlaying always returns true.
 */
package com.brinerix.Voxel;

class NoMusicPlayer implements AudioPlayer.MusicPlayer {
    @Override
    public void Init() { }
    
    @Override
    public void PlayMusic(int musicCrc, boolean isLooped, boolean forceRestart) { }
    
    @Override
    public void FadeOut() { }
    
    @Override
    public void FadeOutAndStop() { }
    
    @Override
    public boolean IsMusicPlaying() { return true; }

    @Override
    public void GetMusicFocus() {
    }
}
