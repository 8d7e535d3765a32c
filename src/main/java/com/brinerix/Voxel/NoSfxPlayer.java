/*
 * A sound effect player whose every method does nothing; WillReportMusicPlaying returns false.
 */
package com.brinerix.Voxel;

class NoSfxPlayer implements AudioPlayer.SFXPlayer
{
    @Override
    public void Init() { }
    
    @Override
    public boolean WillReportMusicPlaying() { return false; }

    
    @Override
    public void AddSfx(int sfxCrc, String filename) { }
    
    @Override
    public void PlaySfx(int sfxCrc, float leftVol, float rightVol) { }

    @Override
    public void ReleaseSfx() {
        // Do nothing
    }
}
