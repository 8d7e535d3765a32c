/*
 * Exercises the Java services the engine calls into after the activity is launched. These cover
 * sound effects and music with audio focus, per-user preferences, import and export of upgrade
 * data through a ContentProvider, form-encoded HTTP posts and their threaded form, device facts,
 * reachability, and metrics logged under the FlurryAgent tag. Some services keep a static instance
 * or cache, so tests clear those fields by reflection before building new objects. Engine.take
 * drains the recorded engine calls, so a check sees only calls made since the last take.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/**
	 * CreateAudioPlayer hands back the static audioPlayer once it is set, as the assertSame in the
	 * next test shows, so clearing it forces a new player that reads the current Build values.
	 */
	private static AudioPlayer newAudioPlayer()
	{
		ReflectionHelpers.setStaticField(AudioPlayer.class, "audioPlayer", null);
		AudioPlayer player = AudioPlayer.CreateAudioPlayer();
		player.Init();
		return player;
	}

	@Test
	public void soundEffectsLoadAndPlayThroughSoundPool()
	{
		Engine.launch();
		AudioPlayer player = newAudioPlayer();
		assertSame(player, AudioPlayer.CreateAudioPlayer());
		// Two ids are registered: one whose name matches R.raw.bells, and 12345 with a name that
		// has no raw resource.
		player.AddSfx(1585631830, "bells");
		player.AddSfx(12345, "unknown");
		player.PlaySfx(1585631830, 1f, 0.5f);
		// Playing the unknown sound still plays something: the pool records R.raw.menu_click_3, so
		// a name with no resource falls back to that click.
		player.PlaySfx(12345, 1f, 1f);
		// The SoundPool is read by reflection from the sounds field of the sfxPlayer object.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "sfxPlayer"), "sounds");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bells));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.menu_click_3));
		// After ReleaseSfx, playing bells again adds no playback, so the count stays at the one
		// from before release.
		player.ReleaseSfx();
		player.PlaySfx(1585631830, 1f, 1f);
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.bells).size());
	}

	@Test
	public void galaxySIIModelsGetTheMediaPlayerSfxPlayer()
	{
		Engine.launch();
		// With this manufacturer and model the player picks MediaPlayerSfxPlayer; another model
		// from the same maker gets SoundPoolSfxPlayer, so the choice depends on the model as well
		// as the maker.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("GT-I9100");
		assertTrue(ReflectionHelpers.getField(newAudioPlayer(), "sfxPlayer") instanceof MediaPlayerSfxPlayer);
		ShadowBuild.setModel("GT-S5830");
		assertTrue(ReflectionHelpers.getField(newAudioPlayer(), "sfxPlayer") instanceof SoundPoolSfxPlayer);
	}

	@Test
	public void musicPlaysRepeatsFadesAndFollowsAudioFocus()
	{
		VoxelEngine activity = Engine.launch();
		// Each source gets a 60000 ms length and no preparation delay, so the shadow players can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioPlayer player = newAudioPlayer();
		FroyoMediaPlayerMusicPlayer music = ReflectionHelpers.getField(player, "musicPlayer");

		// The first call starts R.raw.music_menu, yet IsMusicPlaying stays false while that
		// MediaPlayer is playing.
		player.PlayMusic(1112246217, true, false);
		MediaPlayer menu = music.music;
		assertEquals(R.raw.music_menu, shadowOf(menu).getSourceResId());
		assertTrue(menu.isPlaying());
		assertFalse(player.IsMusicPlaying());
		// Asking for the same track with the third argument false keeps the same MediaPlayer;
		// after FadeOut stops it, the same request with true builds a new one.
		player.PlayMusic(1112246217, true, false);
		assertSame(menu, music.music);
		player.FadeOut();
		assertFalse(menu.isPlaying());
		player.PlayMusic(1112246217, true, true);
		assertNotSame(menu, music.music);

		// A different id switches to the in-game track and starts it.
		player.PlayMusic(-512728800, true, false);
		assertEquals(R.raw.music_ingame_seattle, shadowOf(music.music).getSourceResId());
		assertTrue(music.music.isPlaying());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Focus changes go through the listener the player registered: a duckable transient loss
		// halves the volume to 0.5, a gain restores 1, and a full loss releases the player so
		// music becomes null.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.5f, shadowOf(music.music).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(music.music).getLeftVolume(), 0f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(music.music);

		// ClearMusic drops the current player as well.
		player.PlayMusic(1174566395, true, false);
		player.ClearMusic();
		assertNull(music.music);
	}

	@Test
	public void userDataReadsOnlyWhatWasCommitted()
	{
		Engine.launch();
		// Values are stored in a preferences file named by joining slot and user, so slot1 and ann
		// give slot1ann, and each key is the integer id written as a string.
		UserData data = new UserData("slot1", "ann");
		data.SetPrefInteger(42, 7);
		data.SetPrefBoolean(43, true);
		data.SetPrefFloat(44, 1.5f);
		data.SetPrefString(45, "seattle");
		// Setters only stage values, so a read before CommitPrefs still returns the default of -1.
		assertEquals(-1, data.GetPrefInteger(42, -1));
		data.CommitPrefs();
		assertEquals(7, data.GetPrefInteger(42, -1));
		assertTrue(data.GetPrefBoolean(43, false));
		assertEquals(1.5f, data.GetPrefFloat(44, 0f), 0f);
		assertEquals("seattle", data.GetPrefString(45, ""));
		assertEquals(7, VoxelEngine.app.getSharedPreferences("slot1ann", 0).getInt("42", -1));
		// Another user in the same slot reads its own file and sees none of ann's values.
		assertEquals(-1, new UserData("slot1", "bob").GetPrefInteger(42, -1));
		// Clear removes committed values, so the read falls back to the default.
		data.Clear();
		assertEquals(-1, data.GetPrefInteger(42, -1));
	}

	/**
	 * Maps each row's key to its long, float, bool and string columns, keeping nulls as null so an
	 * unset column can be told apart from a zero.
	 */
	private static Map<String, Object[]> rows(Cursor cursor)
	{
		Map<String, Object[]> rows = new HashMap<String, Object[]>();
		while (cursor.moveToNext())
		{
			rows.put(cursor.getString(0), new Object[] { cursor.isNull(1) ? null : cursor.getLong(1),
					cursor.isNull(2) ? null : cursor.getFloat(2), cursor.isNull(3) ? null : cursor.getInt(3),
					cursor.getString(4) });
		}
		return rows;
	}

	@Test
	public void databaseKeysAndUpgradeDataRoundTrip()
	{
		Engine.launch();
		// TCDatabase keeps its preferences in a static field; clearing it keeps values from
		// earlier tests out of this one.
		ReflectionHelpers.setStaticField(TCDatabase.class, "prefs", null);
		TCDatabase db = new TCDatabase();
		db.SaveLong("coins", 250L);
		db.SaveFloat("volume", 0.75f);
		db.SaveString("activeuser", "ann");
		// Two-argument saves are global and three-argument saves belong to the user given first,
		// as the global_ and user_7_ prefixes in the export show.
		db.SaveBool("7", "level_0x1f_saved", false);
		db.SaveString("7", "name", "Ann");
		// Saves are buffered until Sync, so coins still reads 0 before it.
		assertEquals(0L, db.GetLong("coins", 0L));
		db.Sync();
		assertEquals(250L, db.GetLong("coins", 0L));
		assertEquals(0.75f, db.GetFloat("volume", 0f), 0f);
		assertEquals("Ann", db.GetString("7", "name", ""));
		// A global key and a user key with the same name are separate: user 7 has no coins.
		assertEquals(0L, db.GetLong("7", "coins", 0L));

		// Each row holds a key plus one typed value, with the other columns null.
		MatrixCursor lite = new MatrixCursor(new String[] { "key", "long", "float", "bool", "string" });
		lite.addRow(new Object[] { "NewUserTrackingKey", 1L, null, null, null });
		lite.addRow(new Object[] { "global_activeuser", null, null, null, "lite-user" });
		lite.addRow(new Object[] { "user_7_stars", null, 2.5f, null, null });
		lite.addRow(new Object[] { "user_7_music", null, null, 1, null });
		// The import stores user_7_ rows under user 7, but the active user stays ann, so
		// global_activeuser from the incoming data does not replace it.
		db.ParseUpgradeData(lite);
		assertEquals("ann", db.GetString("activeuser", ""));
		assertEquals(2.5f, db.GetFloat("7", "stars", 0f), 0f);
		assertTrue(db.GetBool("7", "music", false));

		// The export leaves out NewUserTrackingKey and prefixes globals and user values. It stores
		// the false bool as 0 in the bool column and leaves the unused typed columns null.
		Map<String, Object[]> rows = rows(db.GetUpgradeData());
		assertFalse(rows.containsKey("NewUserTrackingKey"));
		assertEquals(250L, rows.get("global_coins")[0]);
		assertEquals(0.75f, rows.get("global_volume")[1]);
		assertEquals(0, rows.get("user_7_level_0x1f_saved")[2]);
		assertEquals("Ann", rows.get("user_7_name")[3]);
		assertNull(rows.get("user_7_name")[0]);
		// After the export, level_0x1f_saved reads true for user 7 although false was saved.
		assertTrue(db.GetBool("7", "level_0x1f_saved", false));
	}

	/** The Lite app's provider, another program on a device: it answers in GetUpgradeData's layout. */
	public static class LiteApp extends ContentProvider
	{
		/**
		 * Counts queries so the test can show the provider is read only once across launches.
		 */
		static int queries = 0;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			queries++;
			MatrixCursor cursor = new MatrixCursor(new String[] { "key", "long", "float", "bool", "string" });
			cursor.addRow(new Object[] { "global_coins", 900L, null, null, null });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void liteDataIsImportedOnTheFirstLaunchOnly()
	{
		// Registers LiteApp under the authority the game reads upgrade data from, then clears the
		// cached prefs and the query count so the coming launch counts as the first.
		Robolectric.setupContentProvider(LiteApp.class, "com.brinerix.voxel.upgradedata");
		ReflectionHelpers.setStaticField(TCDatabase.class, "prefs", null);
		LiteApp.queries = 0;
		Engine.take();
		Engine.launch();
		// The first launch imports 900 coins and calls didUpgradeFromLite; the second launch
		// neither queries again nor repeats that call.
		assertTrue(Engine.take().contains("didUpgradeFromLite()"));
		assertEquals(900L, new TCDatabase().GetLong("coins", 0L));
		Engine.launch();
		assertEquals(1, LiteApp.queries);
		assertFalse(Engine.take().contains("didUpgradeFromLite()"));
	}

	@Test
	public void httpPostsReturnTheBodyAndThreadedResultsReachTheEngineOnce() throws Exception
	{
		Engine.launch();
		// Port 0 lets the system pick a free loopback port; the handler echoes method,
		// Content-Type and body, so the reply shows exactly what was posted.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score";
			URLConnection post = new URLConnection();
			post.AddKeyValuePair("name", "Ann Lee");
			// The space in Ann Lee is form-encoded as +.
			assertEquals("POST application/x-www-form-urlencoded name=Ann+Lee", post.Go(url));
			// Nothing is expected to listen on loopback port 1; Go then returns an empty string
			// rather than throwing.
			assertEquals("", new URLConnection().Go("http://127.0.0.1:1/"));

			URLThreadedConnection threaded = new URLThreadedConnection();
			threaded.AddKeyValuePair("id", "7");
			// Draining first means an empty list later shows the download has not been reported
			// yet.
			Engine.take();
			threaded.GoThreaded(5, url);
			List<String> calls = Engine.take();
			// Polls up to 100 times at 50 ms, about five seconds, because a result reaches the
			// engine only when NotifyCompletedDownloads is called.
			for (int i = 0; i < 100 && calls.isEmpty(); i++)
			{
				Thread.sleep(50);
				URLThreadedConnection.NotifyCompletedDownloads();
				calls = Engine.take();
			}
			assertEquals(List.of("urlThreadedConnectionCompleted(5, POST application/x-www-form-urlencoded id=7)"), calls);
			// A second notify reports nothing, so each finished download is delivered once.
			URLThreadedConnection.NotifyCompletedDownloads();
			assertTrue(Engine.take().isEmpty());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void deviceFactsAndCurrency()
	{
		VoxelEngine activity = Engine.launch();
		// DeviceID reads Settings.Secure.ANDROID_ID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c");
		assertEquals("3f2a9c", Device.DeviceID());
		ShadowBuild.setModel("Pixel 9");
		assertEquals("Pixel 9", Device.DeviceModel());
		assertEquals(android.os.Build.DEVICE, Device.SystemName());
		assertEquals(android.os.Build.BRAND, Device.DeviceName());
		assertEquals(35, Device.SystemVersion());
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The country comes from the network country ISO: jp maps to JPY, while an empty code or
		// the unknown zz falls back to USD.
		shadowOf(phone).setNetworkCountryIso("jp");
		assertEquals("jp", Device.GetCountryCode());
		assertEquals("JPY", Device.CurrencyCode());
		shadowOf(phone).setNetworkCountryIso("");
		assertEquals("USD", Device.CurrencyCode());
		shadowOf(phone).setNetworkCountryIso("zz");
		assertEquals("USD", Device.CurrencyCode());
	}

	@Test
	public void reachabilityFollowsTheActiveNetwork()
	{
		VoxelEngine activity = Engine.launch();
		// IsReachable follows the connected state set through Engine.network and is false when
		// there is no active network at all.
		Engine.network(true);
		assertTrue(ReachabilityMonitor.IsReachable());
		Engine.network(false);
		assertFalse(ReachabilityMonitor.IsReachable());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ReachabilityMonitor.IsReachable());
	}

	@Test
	public void metricsReachTheAnalyticsStandIn()
	{
		VoxelEngine activity = Engine.launch();
		// A tracker logs its event with the collected properties on Record, and LogMetric logs a
		// bare event. LogError adds C Engine after the message, and onLowMemory logs
		// LOW_MEMORY_WARNING, each as a FlurryAgent log line.
		MetricsTracker tracker = new MetricsTracker("LEVEL_DONE");
		tracker.AddProperty("city", "Miami");
		tracker.Record();
		MetricsTracker.LogMetric("SHOP_OPENED");
		MetricsTracker.LogError("GL", "no context");
		activity.onLowMemory();
		List<String> logged = ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList());
		assertTrue(logged.containsAll(List.of("logEvent LEVEL_DONE {city=Miami}", "logEvent SHOP_OPENED",
				"onError GL no context C Engine", "logEvent LOW_MEMORY_WARNING")));
	}
}
