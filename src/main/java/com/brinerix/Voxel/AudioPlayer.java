/*
 * Provides one lazily created audio object that turns sound and music calls into work for two
 * pluggable back ends chosen once at construction. The sound player is picked from the device's
 * manufacturer and model strings, and the music player from the platform API level. Name CRCs from
 * callers are mapped to raw resource IDs through two lookup switches, and unknown CRCs fall back
 * to a default resource. Init, AddSfx, PlaySfx, PlayMusic and the fade calls only forward to the
 * chosen players.
 */
package com.brinerix.Voxel;

import com.brinerix.Voxel.util.VoxelResources;

public class AudioPlayer
{
	////////////////////
	// static members //
	////////////////////
	private static AudioPlayer audioPlayer;
	
	/**
	 * Creates the singleton on the first call and returns that same object on every later call.
	 */
	public static AudioPlayer CreateAudioPlayer()
	{
		if( audioPlayer == null )
		{
			audioPlayer = new AudioPlayer();
		}
		
		return audioPlayer;
	}
	
	/**
	 * Returns null until CreateAudioPlayer has run, unlike the create method.
	 */
	public static AudioPlayer GetAudioPlayer()
	{
		return audioPlayer;
	}
	
	/**
	 * Safe to call before the player exists, because it does nothing in that case.
	 */
	public static void FadeOutMusic()
	{
		if( audioPlayer != null )
		{
			audioPlayer.FadeOut();
		}
	}
	
	// Maps a music name CRC to its raw resource id
	public static int GetMusicId( int musicCrc )
	{
		// The last four cases look up their IDs at run time by resource name in the full package
		// through VoxelResources, instead of using constants from R.
		switch( musicCrc )
		{
		case 1112246217:
			return R.raw.music_menu;
		case 1174566395:
			return R.raw.music_ingame_newyork;
		case 1626319499:
			return R.raw.music_ingame_miami;
		case 1419981685:
			return R.raw.music_ingame_nashville;
		case -512025880:
			return VoxelResources.GetRawId( "com.quarobex.TrainConductor2", "music_ingame_grand_canyon" );
		case -717306554:
			return VoxelResources.GetRawId( "com.quarobex.TrainConductor2", "music_ingame_las_vegas" );
		case 1917496054:
			return VoxelResources.GetRawId( "com.quarobex.TrainConductor2", "music_ingame_roswell" );
		case -512728800:
			return VoxelResources.GetRawId( "com.quarobex.TrainConductor2", "music_ingame_seattle" );
		}
		
		// Any CRC that is not listed falls back to the menu track, so GetMusicId(0) returns
		// R.raw.music_menu.
		return R.raw.music_menu;
	}
	
	// Maps a sound name CRC to its raw resource id
	public static int GetSoundId( int soundCrc )
	{
		// Each case turns a sound name CRC into a compile-time raw resource constant.
		switch( soundCrc )
		{
		case -1845601464:
			return R.raw.entrancewarningstartd;
		case 2020400454:
			return R.raw.beat_friends_score;
		case -1846164238:
			return R.raw.cantinteract;
		case 2020193247:
			return R.raw.createconnection;
		case -1222957686:
			return R.raw.connectionchangetracks;
		case 1585631830:
			return R.raw.bells;
		case 1586139701:
			return R.raw.slimegooo;
		case -552022777:
			return R.raw.commitconnectionsuccess;
		case 606828318:
			return R.raw.commitconnectionmiss;
		case -1846158658:
			return R.raw.traincollision;                           
		case 915136802:
			return R.raw.high_score_drum;
		case -346041698:
			return R.raw.entrancewarningstarta;
		case 915129307:
			return R.raw.entrancewarningstartb;
		case -100932072:
			return R.raw.entrancewarningstartc;
		case -552166152:
			return R.raw.ghostentrancewarning;
		case -843142708:
			return R.raw.ghostexitsuccess;
		case 275577512:
			return R.raw.ghoullaugh;
		case -551972445:
			return R.raw.gc_explode;
		case -1846106403:
			return R.raw.lv_trapsnap;
		case 46898633:
			return R.raw.lv_trapsnapsml;
		case 1277814742:
			return R.raw.lightning;
		case -552074136:
			return R.raw.hud_pausebutton;
		case -1845703638:
			return R.raw.menu_click_3;
		case -552184382:
			return R.raw.menu_click_3a;
		case 606266601:
			return R.raw.miami_connsuccess;
		case -1845880717:
			return R.raw.miami_createconnection;
		case 46206357:
			return R.raw.trainexitsuccess;
		case 606313604:
			return R.raw.miamientrance;
		case 1791127213:
			return R.raw.miami_connmiss;
		case -346308247:
			return R.raw.miami_changeconn;
		case 1277772131:
			return R.raw.seattle_monster_appears;
		case -2091073105:
			return R.raw.seattle_snow_destruction;
		case 274889857:
			return R.raw.spray_can;
		case 915110151:
			return R.raw.sparkles;
		}
		
		
		// Any sound CRC that is not listed plays menu_click_3 instead of failing.
		return R.raw.menu_click_3;
	}
	
	/**
	 * Initialises the sound player first and then the music player.
	 */
	public void Init()
	{
		sfxPlayer.Init();
		musicPlayer.Init();
	}
	
	public void AddSfx( int sfxCrc, String filename )
	{
		sfxPlayer.AddSfx( sfxCrc, filename );
	}
	
	public void PlaySfx( int sfxCrc, float leftVol, float rightVol )
	{		
		sfxPlayer.PlaySfx( sfxCrc, leftVol, rightVol );
	}
	
	public void ReleaseSfx()
	{
		sfxPlayer.ReleaseSfx();
	}
	
	public void PlayMusic( int musicCrc, boolean isLooped, boolean forceRestart )
	{	
		musicPlayer.PlayMusic( musicCrc, isLooped, forceRestart );
	}
	
	public void ClearMusic()
	{
		musicPlayer.FadeOutAndStop();	
	}
	
	public void FadeOut()
	{
		musicPlayer.FadeOut();
	}
	
	public void GetMusicFocus()
	{
		musicPlayer.GetMusicFocus();
	}
	
	/**
	 * When the sound back end reports that it will say music is playing, this returns false
	 * without asking the music player.
	 */
	public boolean IsMusicPlaying()
	{
		if( sfxPlayer.WillReportMusicPlaying() )
		{
			return false;
		}
		else
		{
			return musicPlayer.IsMusicPlaying();
		}
	}
	
	//////////////////////////
	// Device Specific Code //
	//////////////////////////
	private boolean IsGalaxySIIPhone()
	{
		// The vendor check is lowercased on both DEVICE and MANUFACTURER, and only a match leads
		// to the model test.
		if( android.os.Build.DEVICE.toLowerCase().contains("samsung") ||
			android.os.Build.MANUFACTURER.toLowerCase().contains("samsung") )
		{
			String phoneModel = android.os.Build.MODEL;
			
			// Model number prefixes that get the MediaPlayer based sfx player
			CharSequence[] fuckingGalaxyS2ModelNumbers = {"GT-I91","SC-02C","SC-03D","SCH-R760","SGH-T989","SGH-I","SHW-M250","SHV-E1","SPH-D710","GT-I93","SHV-E210","SGH-T999","SGH-I747","SGH-N064","SCH-R530","SCH-I535","SPH-L710"};
			
			// The model only needs to contain an entry anywhere, not begin with it, so "SGH-I747"
			// already matches the earlier, shorter "SGH-I".
			for( CharSequence next : fuckingGalaxyS2ModelNumbers )
			{
				if( phoneModel.contains(next) )
				{
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/////////////////////////
	// Member player types //
	/////////////////////////
	////////////////
	// SFX Player //
	////////////////
	public interface SFXPlayer
	{
		public void Init();
		public void AddSfx( int sfxNameCrc, String soundFileName );
		public void PlaySfx( int sfxNameCrc, float leftVol, float rightVol );
		public void ReleaseSfx();
		public boolean WillReportMusicPlaying();
	}
	
	/**
	 * Set once in the constructor and never replaced afterwards.
	 */
	private SFXPlayer sfxPlayer;
	
	/////////////////
	// Music Player //
	/////////////////
	public interface MusicPlayer
	{
		public void Init();
		public void PlayMusic( int music, boolean loop, boolean force );
		public void FadeOutAndStop();
		public void FadeOut();
		public void GetMusicFocus();
		public boolean IsMusicPlaying();
	}
	
	/**
	 * Set once in the constructor, depending on the API level.
	 */
	private MusicPlayer musicPlayer;
	
	///////////////////////////
	// Private to Singleton //
	//////////////////////////
	private AudioPlayer()
	{
		// first create the sfxPlayer
		if( IsGalaxySIIPhone() )
		{
			// Devices that match the model list get the MediaPlayer-based sound player, and every
			// other device gets the SoundPool one.
			sfxPlayer = new MediaPlayerSfxPlayer();
		}
		else
		{
			sfxPlayer = new SoundPoolSfxPlayer();
		}
		
		// Now create the music player
		if( Integer.parseInt( android.os.Build.VERSION.SDK ) < android.os.Build.VERSION_CODES.FROYO )
		{
			// The SDK string is parsed and compared with FROYO (8), so API 7 gets
			// MediaPlayerMusicPlayer and API 8 and later get the Froyo variant.
			musicPlayer = new MediaPlayerMusicPlayer();
		}
		else
		{
			musicPlayer = new FroyoMediaPlayerMusicPlayer();
		}
	}
}
