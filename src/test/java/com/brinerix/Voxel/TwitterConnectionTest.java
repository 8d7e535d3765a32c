/*
 * Drives TwitterConnection against a local Twitter server: login through a WebView dialog and its
 * JavaScript interface, tweets posted at once or held until login, a cancelled login, and a
 * rejected saved token. The server starts on the first connect and stays in a static field for
 * later tests, while each test launches the activity again. engine() drains recorded engine calls
 * and keeps only those starting with Twitter or Tweet. Tests call it before acting so earlier
 * calls are dropped.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brinerix.Voxel.util.FileReader;
import com.twitter.TwitterConnection;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.TwitterServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter jobs against the stand-in Twitter server, which twitter4j reaches through its
 * settings in pom.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterConnectionTest
{
	private static TwitterServer server;

	private static TwitterConnection connect() throws Exception
	{
		if (server == null)
		{
			server = TwitterServer.start(TwitterServer.PORT, Paths.get("stubs/servers/standin/twitter-accounts.txt"), Paths.get("target/standin.jks"));
		}
		Engine.launch();
		return new TwitterConnection();
	}

	/**
	 * The login dialog's WebView, read by reflection from twitterLogin.
	 */
	private static WebView page()
	{
		return ReflectionHelpers.getField(VoxelEngine.app.twitterLogin, "view");
	}

	/** Calls the login page's JavaScript interface as the page's script would. */
	private static void page(String method, String... args) throws Exception
	{
		// Finds the object the page knows as twitter and looks the method up by name with one
		// String parameter per argument. It requires @JavascriptInterface, so only methods the
		// page could call are used, and idle then runs what the call posted.
		Object twitter = shadowOf(page()).getJavascriptInterface("twitter");
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method call = twitter.getClass().getMethod(method, types);
		assertNotNull(call.getAnnotation(JavascriptInterface.class));
		call.setAccessible(true);
		call.invoke(twitter, (Object[]) args);
		Engine.idle();
	}

	/**
	 * idle first lets the dialog posted by Connect or SendTweet appear before checking it loaded
	 * twitter_login.html.
	 */
	private static Dialog loginPage()
	{
		Engine.idle();
		Dialog dialog = VoxelEngine.app.twitterLogin.GetDialog();
		assertTrue(dialog.isShowing());
		assertEquals("file:///android_asset/twitter_login.html", shadowOf(page()).getLastLoadedUrl());
		return dialog;
	}

	private static List<String> engine()
	{
		List<String> calls = new ArrayList<String>();
		for (String call : Engine.take())
		{
			if (call.startsWith("Twitter") || call.startsWith("Tweet"))
			{
				calls.add(call);
			}
		}
		return calls;
	}

	private static String lastStatus()
	{
		// The server keeps posted statuses in order, so the last one is the newest.
		List<String> statuses = server.statuses();
		return statuses.get(statuses.size() - 1);
	}

	@Test
	public void loginPageLogsInAndAWrongPasswordFails() throws Exception
	{
		TwitterConnection twitter = connect();
		twitter.Disconnect();
		String html = new FileReader("twitter_login.html").GetContents();
		// The page must define the names through which Java and JavaScript call each other.
		assertTrue(html.contains("twitter.Login(") && html.contains("twitter.CancelLogin()") && html.contains("function LoginFailed(message)"));

		twitter.Connect();
		Dialog dialog = loginPage();
		engine();
		// A wrong password keeps the dialog open and reports back by loading a javascript: URL
		// that calls LoginFailed on the page.
		page("Login", "trainfan", "wrong");
		assertTrue(dialog.isShowing());
		assertEquals("javascript:LoginFailed('Wrong e-mail or password.');", shadowOf(page()).getLastLoadedUrl());
		assertFalse(twitter.IsConnected());

		page("Login", "trainfan", "secret1");
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("TwitterUserLoggedIn(1001)"), engine());
		assertEquals("Logged in to Twitter", ShadowToast.getTextOfLatestToast());
		assertTrue(twitter.IsConnected());
		assertEquals("trainfan", twitter.GetHandle());

		// A new connection restores the login from saved details; after Disconnect clears them,
		// another new connection is not connected.
		TwitterConnection restored = new TwitterConnection();
		assertTrue(restored.IsConnected());
		restored.Disconnect();
		assertFalse(restored.IsConnected());
		assertEquals("Not connected", restored.GetHandle());
		assertFalse(new TwitterConnection().IsConnected());
	}

	@Test
	public void tweetsPostNowOrAfterLoginAndCancelReportsFailure() throws Exception
	{
		TwitterConnection twitter = connect();
		twitter.Disconnect();
		engine();
		// While logged out, SendTweet opens the login page instead of posting, and cancelling
		// reports TweetSendComplete(false).
		twitter.SendTweet("Cleared Seattle!");
		Dialog dialog = loginPage();
		page("CancelLogin");
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("TweetSendComplete(false)"), engine());

		twitter.SendTweet("Cleared Miami!");
		loginPage();
		// Logging in with a tweet pending posts it right away; the engine gets TwitterUserLoggedIn
		// with the user id, then TweetSendComplete(true).
		page("Login", "railqueen", "choo-choo");
		assertEquals("Cleared Miami!", lastStatus());
		assertEquals(Arrays.asList("TwitterUserLoggedIn(1002)", "TweetSendComplete(true)"), engine());
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());

		// Once connected, a tweet posts directly under a ProgressDialog that is dismissed
		// afterwards, and the apostrophe reaches the server unchanged.
		twitter.SendTweet("Cleared Roswell, it's done");
		Engine.idle();
		assertEquals("Cleared Roswell, it's done", lastStatus());
		assertEquals(Arrays.asList("TweetSendComplete(true)"), engine());
		Dialog posting = ShadowDialog.getLatestDialog();
		assertTrue(posting instanceof ProgressDialog);
		assertTrue(shadowOf(posting).hasBeenDismissed());
	}

	@Test
	public void aRevokedTokenAsksForLoginAgain() throws Exception
	{
		connect();
		// Saves user details under the keys TwitterConnection reads, with a token the server
		// rejects.
		VoxelEngine.app.getSharedPreferences("twitter_user_details", 0).edit().putString("12", "1001")
				.putString("34", "1001-revoked").putString("67", "s").putString("37", "trainfan").commit();
		TwitterConnection twitter = new TwitterConnection();
		assertTrue(twitter.IsConnected());
		engine();
		int posted = server.statuses().size();
		// The rejected token ends the connection, removes the saved token key and opens the login
		// page; nothing is posted and no Twitter or Tweet call reaches the engine.
		twitter.SendTweet("Lost token");
		loginPage();
		assertFalse(twitter.IsConnected());
		assertFalse(VoxelEngine.app.getSharedPreferences("twitter_user_details", 0).contains("34"));
		assertEquals(posted, server.statuses().size());
		assertTrue(engine().isEmpty());

		// A token whose user details cannot be fetched fails the login on the page.
		Twitter revoked = new TwitterFactory().getInstance();
		// Builds a twitter4j client holding the same rejected token and swaps it in, then shows
		// the loading dialog, so GetUserDetails can be called directly.
		revoked.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		AccessToken token = new AccessToken("1001-revoked", "s");
		revoked.setOAuthAccessToken(token);
		ReflectionHelpers.setField(twitter, "twitter", revoked);
		VoxelEngine.app.twitterLogin.handler.sendEmptyMessage(VoxelWebViewDialog.VoxelWebViewHandler.SHOW_LOADING);
		Engine.idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		// When user details cannot be fetched, the page gets the general LoginFailed message, the
		// loading dialog closes and the connection stays off.
		ReflectionHelpers.callInstanceMethod(twitter, "GetUserDetails", ClassParameter.from(AccessToken.class, token));
		Engine.idle();
		assertEquals("javascript:LoginFailed('Something went wrong. Please try again.');", shadowOf(page()).getLastLoadedUrl());
		assertFalse(loading.isShowing());
		assertFalse(twitter.IsConnected());
		assertTrue(engine().isEmpty());
	}
}
