/*
 * Runs the game's Facebook jobs through the real SDK against a local Graph server and checks what
 * the engine hears, what the server stores and which dialogs, toasts and activities appear. launch
 * resets the SDK as a new process would see it, optionally seeding its token cache. awaitEngine
 * then polls the main looper and the GL thread, since the requests finish in the background, and
 * grant plays the SDK's login activity to hand a token back. The server is started once and its
 * posts accumulate across tests, so counts are taken before publishing.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GraphServer;

/**
 * The Facebook jobs through the real SDK against the stand-in Graph server, which the SDK reaches
 * through the hosts file and trust store set in pom.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * Started on first use and kept for the rest of the run.
	 */
	private static GraphServer server;

	/** Starts the game with this token in the SDK's own cache, as after an earlier login (null: none). */
	private static VoxelEngine launch(String cachedToken, String... permissions) throws Exception
	{
		if (server == null)
		{
			server = GraphServer.start(GraphServer.PORT, Paths.get("stubs/servers/standin/graph-users.txt"), Paths.get("target/standin.jks"));
		}
		// A new process: no session, and the SDK's token cache on this run's application.
		Session.setActiveSession(null);
		// Robolectric gives each test a new application, so the SDK's remembered context from an
		// earlier test is cleared.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		if (cachedToken != null)
		{
			Bundle token = new Bundle();
			TokenCachingStrategy.putToken(token, cachedToken);
			// The seeded token is valid for another hour (3,600,000 ms) and carries the
			// permissions the test names.
			TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
			TokenCachingStrategy.putLastRefreshDate(token, new Date());
			TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
			TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
			new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		}
		new FacebookConnection();
		// Drops calls left from earlier tests before this launch.
		Engine.take();
		VoxelEngine activity = Engine.launch();
		// A connected network is set after launch; the jobs below check it before going online.
		Engine.network(true);
		return activity;
	}

	/** Runs the main looper and the GL thread until the engine has heard every call named. */
	private static List<String> awaitEngine(String... names) throws Exception
	{
		List<String> heard = new ArrayList<String>();
		// Up to 200 rounds 50 ms apart, about ten seconds plus GL waits; each name must be the
		// start of some call heard, and all heard calls are returned.
		for (int i = 0; i < 200; i++)
		{
			Engine.idle();
			Engine.waitForGlThread();
			heard.addAll(Engine.take());
			boolean all = true;
			for (String name : names)
			{
				all &= heard.stream().anyMatch(call -> call.startsWith(name));
			}
			if (all)
			{
				// One more idle so work posted with the last calls, such as a toast, has run
				// before the caller checks.
				Engine.idle();
				return heard;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the engine heard only " + heard);
	}

	private static Intent loginActivityStarted(VoxelEngine activity)
	{
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * The player grants what the SDK's login page asks: its web dialog comes back with this token,
	 * the page checks it with the Graph server and hands its result back to the game.
	 */
	private static void grant(VoxelEngine activity, Intent login, String token) throws Exception
	{
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login);
		LoginActivity page = controller.get();
		// Set as Android sets it when the game starts the page for a result.
		shadowOf(page).setCallingPackage(activity.getPackageName());
		// Android grants the manifest's INTERNET permission at install; Robolectric waits to be told.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		controller.setup();
		Engine.idle();
		WebView view = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
		// The success redirect of the web dialog, carrying the token and a one-hour expiry.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success#access_token=" + token + "&expires_in=3600");
		// Waits up to about ten seconds for the page to check the token with the server and
		// finish.
		for (int i = 0; i < 200 && !page.isFinishing(); i++)
		{
			Thread.sleep(50);
			Engine.idle();
		}
		// The page's result is delivered to the game as the answer to its login intent.
		shadowOf(activity).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	@Test
	public void cachedTokenLogsInAndFriendsSync() throws Exception
	{
		// A cached token opens the session during launch without any login page; the engine then
		// hears the user, then the friends as parallel lists of ids, names and picture URLs, and a
		// toast confirms.
		launch("EAAGann", "public_profile");
		assertTrue(Session.getActiveSession().isOpened());
		List<String> heard = awaitEngine("DidLogin", "ProcessFriends");
		assertTrue(heard.contains("DidLogin(4001, Ann, Ann Lee, https://graph.facebook.com/4001/picture)"));
		assertTrue(heard.contains("ProcessFriends([4002, 4003], [Bob, Cat], [https://graph.facebook.com/4002/picture, https://graph.facebook.com/4003/picture])"));
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		assertTrue(FacebookConnection.fbConn.IsSessionValid());

		// SyncFriends asks again and the engine hears the same lists.
		FacebookConnection.fbConn.SyncFriends();
		assertTrue(awaitEngine("ProcessFriends").contains("ProcessFriends([4002, 4003], [Bob, Cat], [https://graph.facebook.com/4002/picture, https://graph.facebook.com/4003/picture])"));

		// Clearing the session also empties the SDK's token cache.
		FacebookConnection.fbConn.ClearSession();
		assertFalse(FacebookConnection.fbConn.IsSessionValid());
		assertNull(TokenCachingStrategy.getToken(new SharedPreferencesTokenCachingStrategy(VoxelEngine.app).load()));
	}

	@Test
	public void aRejectedTokenEndsTheLogin() throws Exception
	{
		launch("EAAGrevoked", "public_profile");
		// A token the server refuses ends the login with DoCancelLogin() and no DidLogin.
		List<String> heard = awaitEngine("DoCancelLogin");
		assertFalse(heard.stream().anyMatch(call -> call.startsWith("DidLogin")));
	}

	@Test
	public void signOnStartsTheSdkLoginOrSaysThereIsNoNetwork() throws Exception
	{
		VoxelEngine activity = launch(null);
		assertFalse(FacebookConnection.fbConn.IsSessionValid());
		// With no token, sign-on starts the SDK's login activity and does not cancel.
		FacebookConnection.fbConn.StartSignOn(false);
		Engine.idle();
		loginActivityStarted(activity);
		Engine.waitForGlThread();
		assertFalse(Engine.take().contains("DoCancelLogin()"));

		// Offline, sign-on cancels at once, shows the custom dialog and starts no activity.
		Engine.network(false);
		Engine.take();
		FacebookConnection.fbConn.StartSignOn(false);
		Engine.idle();
		assertEquals(Arrays.asList("DoCancelLogin()"), Engine.take());
		assertEquals(VoxelEngine.DIALOG_CUSTOM, (int) shadowOf(activity).getLastShownDialogId());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void restoreSessionMovesALegacyTokenIntoTheSdkCache() throws Exception
	{
		VoxelEngine activity = launch(null);
		// With nothing stored there is nothing to restore; then a token in the legacy preferences
		// file, with its expiry as an absolute time an hour ahead, is copied into the SDK cache
		// and opens the session.
		assertFalse(FacebookConnection.fbConn.RestoreSession());
		activity.getSharedPreferences("tva-facebook-session", 0).edit().putString("tva-access_token", "EAAGbob")
				.putLong("tva-expires_in", System.currentTimeMillis() + 3600000).commit();
		assertTrue(FacebookConnection.fbConn.RestoreSession());
		Engine.idle();
		assertEquals("EAAGbob", TokenCachingStrategy.getToken(new SharedPreferencesTokenCachingStrategy(activity).load()));
		// A progress dialog shows while the session opens and is dismissed once DidLogin arrives.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(awaitEngine("DidLogin").contains("DidLogin(4002, Bob, Bob Ray, https://graph.facebook.com/4002/picture)"));
		assertFalse(progress.isShowing());

		// Logging out lasts: the next launch brings back neither token.
		FacebookConnection.fbConn.Logout();
		launch(null);
		assertFalse(FacebookConnection.fbConn.RestoreSession());
		assertFalse(FacebookConnection.fbConn.IsSessionValid());
	}

	@Test
	public void publishPostsTheStoryWithPermission() throws Exception
	{
		launch("EAAGann", "public_profile", "publish_actions");
		awaitEngine("DidLogin");
		// Posts from earlier tests stay on the server, so the new post is found by the count
		// before publishing.
		int before = server.posts().size();
		// Arguments in order: message, picture, caption, link, name, as the stored post's fields
		// show.
		FacebookConnection.fbConn.Publish("New high score", "https://example.com/badge.png", "Badge", "https://example.com/game", "Train game");
		List<String> heard = awaitEngine("FacebookPostComplete");
		assertTrue(heard.contains("FacebookPostComplete(true)"));
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> posts = server.posts();
		assertEquals(before + 1, posts.size());
		Map<String, String> post = posts.get(before);
		// The post is made as the cached token's user.
		assertEquals("4001", post.get("from"));
		assertEquals("Train game", post.get("name"));
		assertEquals("New high score", post.get("message"));
		assertEquals("Badge", post.get("caption"));
		assertEquals("https://example.com/game", post.get("link"));
		assertEquals("https://example.com/badge.png", post.get("picture"));
	}

	@Test
	public void publishAsksForWhatItLacks() throws Exception
	{
		VoxelEngine activity = launch("EAAGann", "public_profile");
		awaitEngine("DidLogin");
		// Lacking publish_actions, Publish starts the login activity and parks the story in the
		// status callback until the permission is granted.
		FacebookConnection.fbConn.Publish("m", "p", "c", "l", "n");
		Engine.idle();
		Intent login = loginActivityStarted(activity);
		assertEquals("m", FacebookController.GetInstance().statusCallback.publishingPacketWaiting.getString("message"));

		// Once granted, the waiting story is posted and the next one goes straight to the feed.
		int before = server.posts().size();
		grant(activity, login, "EAAGann");
		// Each opened session also asks who is logged in.
		assertTrue(awaitEngine("FacebookPostComplete", "DidLogin", "ProcessFriends").contains("FacebookPostComplete(true)"));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		FacebookConnection.fbConn.Publish("m1", "p", "c", "l", "n");
		assertTrue(awaitEngine("FacebookPostComplete").contains("FacebookPostComplete(true)"));
		// The second story needed no login, so no activity started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("m1", server.posts().get(before + 1).get("message"));

		// After logout the next story again waits on a login and is posted once it is granted.
		FacebookConnection.fbConn.Logout();
		assertFalse(FacebookConnection.fbConn.IsSessionValid());
		FacebookConnection.fbConn.Publish("m2", "p", "c", "l", "n");
		Engine.idle();
		login = loginActivityStarted(activity);
		assertEquals("m2", FacebookController.GetInstance().statusCallback.publishingPacketWaiting.getString("message"));
		grant(activity, login, "EAAGann");
		assertTrue(awaitEngine("FacebookPostComplete", "DidLogin", "ProcessFriends").contains("FacebookPostComplete(true)"));
		assertEquals("m2", server.posts().get(before + 2).get("message"));

		// Offline, Publish reports failure to the engine at once and shows the custom dialog;
		// earlier calls are cleared first so the list holds only that one.
		Engine.network(false);
		Engine.waitForGlThread();
		Engine.take();
		FacebookConnection.fbConn.Publish("m3", "p", "c", "l", "n");
		Engine.idle();
		assertEquals(Arrays.asList("FacebookPostComplete(false)"), Engine.take());
		assertEquals(VoxelEngine.DIALOG_CUSTOM, (int) shadowOf(activity).getLastShownDialogId());
	}
}
