/*
 * Checks the ad handler and the news-feed dialog under Robolectric: which calls reach the engine,
 * what the activity shows and when. Both handlers do their work through the main looper, so each
 * step is followed by Engine.idle, and by waitForGlThread where the engine's calls are read.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsNewsFeedTest
{
	@Test
	public void fullBuildShowsNoBannerButLoadsAndShowsInterstitials() throws InterruptedException
	{
		ActivityController<VoxelEngine> controller = Robolectric.buildActivity(VoxelEngine.class).setup();
		VoxelEngine activity = controller.get();
		controller.pause().resume();
		Engine.idle();
		Engine.waitForGlThread();
		// The main layout keeps its single child, so this build adds no banner view.
		VoxelAdsHandler.ShowAdSpace(0, 0, 640, 100, 0, 1);
		Engine.idle();
		assertEquals(1, activity.GetMainLayout().getChildCount());
		VoxelAdsHandler.HideAdSpace();
		Engine.idle();

		assertFalse(VoxelAdsHandler.IsFullScreenAdLoaded());
		Engine.take();
		// Preparing loads on the main looper: nothing is loaded until idle, then the engine hears
		// the interstitial call and the ad counts as loaded.
		VoxelAdsHandler.PrepareFullScreenAd();
		assertFalse(VoxelAdsHandler.IsFullScreenAdLoaded());
		Engine.idle();
		assertEquals(Arrays.asList("ShowApplifierInterstitial()"), Engine.take());
		assertTrue(VoxelAdsHandler.IsFullScreenAdLoaded());

		// Showing returns true and marks the ad as showing only until the posted work runs.
		assertTrue(VoxelAdsHandler.ShowFullScreenAd());
		assertTrue(VoxelAdsHandler.IsFullScreenAdShowing());
		Engine.idle();
		assertFalse(VoxelAdsHandler.IsFullScreenAdShowing());

		// Pausing drops the loaded ad; after resume a show fails (false) and idling loads it
		// again.
		controller.pause();
		assertFalse(VoxelAdsHandler.IsFullScreenAdLoaded());
		controller.resume();
		assertFalse(VoxelAdsHandler.ShowFullScreenAd());
		Engine.idle();
		assertTrue(VoxelAdsHandler.IsFullScreenAdLoaded());
	}

	/**
	 * LoadUrl and ShowWebView both post their work, so one idle creates and shows the dialog; the
	 * calls made so far are then dropped.
	 */
	private static Dialog loadAndShow(VoxelEngine activity, String url) throws InterruptedException
	{
		NewsFeedHandler.LoadUrl(url, 400, 300);
		NewsFeedHandler.ShowWebView();
		Engine.idle();
		Dialog dialog = activity.newsFeedHandler.GetDialog();
		assertTrue(dialog.isShowing());
		assertEquals(NewsFeed.NewsFeedDialog.class, dialog.getClass());
		Engine.waitForGlThread();
		Engine.take();
		return dialog;
	}

	/** Robolectric's removeDialog only forgets the dialog; Android's also dismisses it, done here. */
	private static void removedAsAndroidDoes(VoxelEngine activity, Dialog dialog)
	{
		assertNull(shadowOf(activity).getDialogById(VoxelEngine.DIALOG_NEWS_FEED));
		dialog.dismiss();
	}

	private static WebView webView(VoxelEngine activity)
	{
		// The handler's newsFeed field holds the feed, whose mWebView field is the page's view.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.newsFeedHandler, "newsFeed"), "mWebView");
	}

	@Test
	public void newsFeedLoadsShowsClosesAndHides() throws Exception
	{
		VoxelEngine activity = Engine.launch();
		// Showing before any load creates no dialog.
		NewsFeedHandler.ShowWebView();
		Engine.idle();
		assertNull(activity.newsFeedHandler.GetDialog());

		Dialog dialog = loadAndShow(activity, "http://news.example/feed");
		WebView view = webView(activity);
		assertEquals("http://news.example/feed", shadowOf(view).getLastLoadedUrl());
		// The view takes LoadUrl's width and height; its first child is the close button with the
		// close_news drawable.
		ViewGroup.LayoutParams size = view.getLayoutParams();
		assertEquals(400, size.width);
		assertEquals(300, size.height);
		ImageButton close = (ImageButton) view.getChildAt(0);
		assertEquals(R.drawable.close_news, shadowOf(close.getDrawable()).getCreatedFromResId());

		// A second load keeps the same view and only logs a warning.
		NewsFeedHandler.LoadUrl("http://news.example/other", 400, 300);
		Engine.idle();
		assertSame(view, webView(activity));
		assertTrue(ShadowLog.getLogsForTag("webview").stream().anyMatch(l -> l.msg.equals("News feed should not be loaded twice!")));

		// The close button removes the dialog and the engine hears webViewHide(); ShowWebView
		// afterwards shows the same dialog again, and HideWebView removes it the same way.
		close.performClick();
		removedAsAndroidDoes(activity, dialog);
		Engine.waitForGlThread();
		assertEquals(Arrays.asList("webViewHide()"), Engine.take());

		NewsFeedHandler.ShowWebView();
		Engine.idle();
		assertTrue(dialog.isShowing());
		NewsFeedHandler.HideWebView();
		Engine.idle();
		removedAsAndroidDoes(activity, dialog);
		Engine.waitForGlThread();
		assertEquals(Arrays.asList("webViewHide()"), Engine.take());

		// Destroy leaves the handler without a dialog.
		NewsFeedHandler.Destroy();
		Engine.idle();
		assertNull(activity.newsFeedHandler.GetDialog());
	}

	@Test
	public void newsFeedLinksAndPageLoads() throws Exception
	{
		VoxelEngine activity = Engine.launch();
		Dialog dialog = loadAndShow(activity, "http://news.example/feed");
		WebView view = webView(activity);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// The loaded page, compared ignoring case, stays in the view (false).
		assertFalse(client.shouldOverrideUrlLoading(view, "HTTP://NEWS.EXAMPLE/FEED"));
		// Another URL goes to the browser when a network is connected; without one nothing starts
		// and the custom dialog appears instead, and both cases return true.
		Engine.network(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "http://shop.example/"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/", opened.getDataString());
		Engine.network(false);
		assertTrue(client.shouldOverrideUrlLoading(view, "http://shop.example/"));
		Engine.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(VoxelEngine.DIALOG_CUSTOM, (int) shadowOf(activity).getLastShownDialogId());

		// A load that finishes twice is reported once.
		client.onPageFinished(view, "http://news.example/feed");
		client.onPageFinished(view, "http://news.example/feed");
		Engine.waitForGlThread();
		assertEquals(Arrays.asList("webViewPageFinished()"), Engine.take());

		// This close_news_item URL is consumed and closes the dialog.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://news.example/close_news_item"));
		removedAsAndroidDoes(activity, dialog);

		NewsFeedHandler.Destroy();
		loadAndShow(activity, "http://news.example/feed");
		view = webView(activity);
		client = shadowOf(view).getWebViewClient();
		// A load that reported an error sends no webViewPageFinished() when it finishes.
		client.onReceivedError(view, -2, "host lookup", "http://news.example/feed");
		client.onPageFinished(view, "http://news.example/feed");
		Engine.waitForGlThread();
		assertFalse(Engine.take().contains("webViewPageFinished()"));

		// The same feed loads again after its Destroy, and that load's page is heard.
		NewsFeed feed = ReflectionHelpers.getField(activity.newsFeedHandler, "newsFeed");
		feed.Destroy();
		// LoadUrl reads the page from the "url" entry of the message's data.
		Message reload = new Message();
		reload.setData(new Bundle());
		reload.getData().putString("url", "http://news.example/feed");
		feed.LoadUrl(reload);
		client.onPageFinished(view, "http://news.example/feed");
		Engine.waitForGlThread();
		assertEquals(Arrays.asList("webViewPageFinished()"), Engine.take());
	}
}
