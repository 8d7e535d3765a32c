/*
 * Drives the VoxelEngine activity under Robolectric and checks what reaches the native engine,
 * read back as the text lines Engine.take collects. It covers keys, touches, renderer and
 * lifecycle callbacks, screen lock, dialogs, browser and store intents, language and exit. Work
 * the activity posts runs only when a test idles the main looper, and calls queued to the GL
 * thread are complete only after Engine.waitForGlThread, so glCalls does both, in that order,
 * before taking.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest
{
	/**
	 * Every boolean method of the returned object answers true and every other method answers
	 * null, so a method with another primitive return type would throw NullPointerException on
	 * unboxing.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Idles first so main-looper work that queues GL events has run, then waits for the GL thread
	 * to drain them, then takes every recorded call.
	 */
	private static List<String> glCalls() throws InterruptedException
	{
		Engine.idle();
		Engine.waitForGlThread();
		return Engine.take();
	}

	private static AlertDialog shownDialog()
	{
		Engine.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String message(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		Engine.idle();
	}

	private static Intent nextStarted(VoxelEngine activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void keysReachTheEngine()
	{
		VoxelEngine activity = Engine.launch();
		Engine.take();
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// A cancelled back release sends nothing: the expected list below holds a single
		// backPressed().
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		activity.onKeyUp(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
		// A long-press power key-down also reaches the engine, giving the second powerPressed()
		// after the release's first.
		activity.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
		// Back key-down is consumed (true) yet sends nothing; only its release does.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals(Arrays.asList("backPressed()", "menuPressed()", "powerPressed()", "powerPressed()"), Engine.take());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void singleTouchSendsEachActionAsPointerZero() throws Exception
	{
		VoxelGLSurfaceView view = Engine.launch().GetGlSurfaceView();
		Engine.take();
		// The engine's action codes differ from Android's: down, move, up and cancel arrive as 0,
		// 1, 3 and 4, each with pointer 0, the event time 100 and the position (10, 20).
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL };
		for (int action : actions)
		{
			assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 100, action, 10, 20, 0)));
		}
		assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_OUTSIDE, 10, 20, 0)));
		assertEquals(Arrays.asList("touchEvent(0, 0, 100, 10, 20)", "touchEvent(1, 0, 100, 10, 20)",
				"touchEvent(3, 0, 100, 10, 20)", "touchEvent(4, 0, 100, 10, 20)"), Engine.take());
	}

	private static MotionEvent twoPointers(int action)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 * (i + 1);
			coords[i].y = 50 * (i + 1);
		}
		return MotionEvent.obtain(0, 7, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void multiTouchSendsTheChangedPointerOrEveryPointerOnMove() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
		VoxelGLSurfaceView view = Engine.launch().GetGlSurfaceView();
		view.onPause();
		// The view is paused and the calls so far are dropped; the touches that follow bring one
		// nativeResume(), which is removed below before the ordered comparison.
		glCalls();
		// Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP name the
		// second pointer, id 6.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | second));
		view.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
		view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | second));
		List<String> calls = glCalls();
		assertTrue(calls.remove("nativeResume()"));
		// POINTER_DOWN and POINTER_UP send only the changed pointer, id 6 at (200, 100), with
		// codes 0 and 3; MOVE sends code 1 once for each pointer, in index order.
		assertEquals(Arrays.asList("touchEvent(0, 6, 7, 200, 100)", "touchEvent(1, 5, 7, 100, 50)",
				"touchEvent(1, 6, 7, 200, 100)", "touchEvent(3, 6, 7, 200, 100)"), calls);
	}

	@Test
	public void rendererAndLifecycleDriveTheEngine() throws Exception
	{
		ActivityController<VoxelEngine> controller = Robolectric.buildActivity(VoxelEngine.class).setup();
		VoxelEngine activity = controller.get();
		VoxelGLSurfaceView view = activity.GetGlSurfaceView();
		VoxelRenderer renderer = (VoxelRenderer) field(view, "mRenderer");
		GL10 gl = fake(GL10.class);
		glCalls();

		// With no context flagged yet, this surface creation sends nothing: the list below holds a
		// single nativeInit().
		renderer.onSurfaceCreated(gl, null);
		// The context factory's call; EGL's classes cannot load under Robolectric.
		renderer.flagContextCreated();
		// Flagging a new context does not by itself mark it alive; the next surface creation
		// initialises the engine.
		assertFalse(renderer.IsContextAlive());
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		assertEquals(Arrays.asList("nativeInit()", "nativeResize(800, 480)", "nativeRender()"), Engine.take());

		// Activity pause and resume map to nativePause() and nativeResume(); losing window focus
		// sends pauseGamePlay() and regaining it resumes.
		controller.pause();
		assertEquals(Arrays.asList("nativePause()"), glCalls());
		controller.resume();
		assertEquals(Arrays.asList("nativeResume()"), glCalls());
		activity.onWindowFocusChanged(false);
		assertEquals(Arrays.asList("pauseGamePlay()"), glCalls());
		activity.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("nativeResume()"), glCalls());

		// While the screen is locked, neither the screen-off broadcast nor a focus change reaches
		// the engine, and regaining focus does not resume it; only the user-present unlock sends
		// nativeResume().
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(Arrays.asList(), glCalls());
		activity.onWindowFocusChanged(false);
		assertEquals(Arrays.asList(), glCalls());
		activity.onWindowFocusChanged(true);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(Arrays.asList("nativeResume()"), glCalls());
	}

	@Test
	public void quitDialogYesEndsTheGameAndNoClosesIt()
	{
		VoxelEngine activity = Engine.launch();
		VoxelEngine.ShowQuitDialog();
		AlertDialog dialog = shownDialog();
		assertEquals(activity.getString(R.string.quit_message), message(dialog));
		// No closes the dialog and leaves the activity running; a second dialog's Yes finishes it.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		VoxelEngine.ShowQuitDialog();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Shows the custom dialog that the engine's call asks for. Android hands the message's bundle
	 * to onCreateDialog(int, Bundle); Robolectric's showDialog drops it, so this does that step.
	 */
	private static AlertDialog customDialog(VoxelEngine activity, Runnable engineCall)
	{
		// The real handler is kept and restored after the engine's call, so later calls reach the
		// activity as before.
		Handler real = activity.handlers.CustomDialogHandler;
		Bundle[] sent = new Bundle[1];
		// This replacement only records the bundle of the ACTION_SHOW message instead of showing
		// anything; it runs when idle drains the main looper.
		activity.handlers.CustomDialogHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				assertEquals(VoxelEngine.ACTION_SHOW, msg.what);
				sent[0] = msg.getData();
			}
		};
		engineCall.run();
		Engine.idle();
		activity.handlers.CustomDialogHandler = real;
		AlertDialog dialog = (AlertDialog) activity.onCreateDialog(VoxelEngine.DIALOG_CUSTOM, sent[0]);
		dialog.show();
		return dialog;
	}

	@Test
	public void customDialogsShowTheirTextAndOpenTheirLink()
	{
		VoxelEngine activity = Engine.launch();
		// Through the real handler only the custom dialog's id can be checked, since this path
		// loses the bundle; its content is checked below through customDialog.
		VoxelEngine.ShowCustomDialog("Title", "Message", "Fine");
		Engine.idle();
		assertEquals(VoxelEngine.DIALOG_CUSTOM, (int) shadowOf(activity).getLastShownDialogId());

		AlertDialog dialog = customDialog(activity, () -> VoxelEngine.ShowCustomDialog("Title", "Message", "Fine"));
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", message(dialog));
		// Given a single button label, the dialog hides its negative button, and its positive
		// button opens nothing.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertNull(nextStarted(activity));

		// With a link, the negative label closes without opening it; with no negative label that
		// button is hidden, and the positive one opens the link in a VIEW intent.
		dialog = customDialog(activity, () -> VoxelEngine.ShowCustomDialogWithLink("News", "Read it", "http://example.com/news", "Open", "Later"));
		assertEquals("Read it", message(dialog));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(nextStarted(activity));

		dialog = customDialog(activity, () -> VoxelEngine.ShowCustomDialogWithLink("News", "Read it", "http://example.com/news", "Open", null));
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		Intent opened = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/news", opened.getDataString());
	}

	@Test
	public void dialogsByIdOpenTheStoreOrShowTheGenericError()
	{
		VoxelEngine activity = Engine.launch();
		// Both upgrade ids build the same dialog; its positive button opens the store's details
		// page for the upgraded game.
		for (int id : new int[] { VoxelEngine.DIALOG_UPGRADE, VoxelEngine.DIALOG_UPGRADE_SOCIAL })
		{
			VoxelEngine.ShowCustomDialogWithId(id);
			AlertDialog dialog = shownDialog();
			assertEquals(activity.getString(R.string.UPGRADE_TITLE), shadowOf(dialog).getTitle());
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertFalse(dialog.isShowing());
			assertEquals("market://details?id=com.quarobex.TrainConductor2", nextStarted(activity).getDataString());
		}
		// An id no dialog is defined for falls back to the generic error dialog.
		VoxelEngine.ShowCustomDialogWithId(424242);
		AlertDialog dialog = shownDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("An unknown error has occured", message(dialog));
	}

	@Test
	public void urlsAndTheStorePageOpenInTheBrowser()
	{
		VoxelEngine activity = Engine.launch();
		// The browser intent starts at once, without idling; the store call below starts only
		// after the main looper runs.
		VoxelEngine.OpenUrlInBrowser("http://example.com/");
		Intent opened = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/", opened.getDataString());

		VoxelEngine.OpenStoreToUpgrade();
		Engine.idle();
		assertEquals("market://details?id=com.quarobex.TrainConductor2", nextStarted(activity).getDataString());

		// Makes Robolectric fail a start that no activity resolves; the engine logs the failure
		// and starts nothing, and the call returns normally.
		shadowOf(activity.getApplication()).checkActivities(true);
		VoxelEngine.OpenUrlInBrowser("nowhere:at-all");
		assertNull(nextStarted(activity));
		assertTrue(ShadowLog.getLogsForTag("VoxelEngine").stream().anyMatch(l -> l.msg.startsWith("Failed to open url [nowhere:at-all]")));
	}

	@Test
	@Config(qualifiers = "ja")
	public void aSupportedDeviceLanguageIsUsed()
	{
		// Takes before launch so calls left by an earlier test cannot satisfy the check.
		Engine.take();
		Engine.launch();
		// Japanese is among the engine's languages, so it is passed as both arguments.
		assertTrue(Engine.take().contains("setLanguage(ja, ja)"));
	}

	@Test
	@Config(qualifiers = "ru")
	public void anUnsupportedDeviceLanguageFallsBackToEnglish()
	{
		Engine.take();
		Engine.launch();
		assertTrue(Engine.take().contains("setLanguage(en, en)"));
	}

	@Test
	public void languageOverrideIsKeptForTheNextStartUntilReset() throws Exception
	{
		VoxelEngine activity = Engine.launch();
		VoxelApplication application = (VoxelApplication) activity.getApplication();
		// Overriding sets the application's language and its resources' locale once the posted
		// work runs.
		VoxelEngine.OverrideDefaultLanguage("de");
		Engine.idle();
		assertEquals("de", application.GetCurrentLanguage());
		assertEquals("de", activity.getApplication().getResources().getConfiguration().locale.getLanguage());

		// A second VoxelApplication on the same base context plays the next start: it shares the
		// stored preferences, so InitialiseLanguage reads the override back; attachBaseContext is
		// protected, hence the reflection.
		VoxelApplication nextStart = new VoxelApplication();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(nextStart, application.getBaseContext());
		nextStart.InitialiseLanguage();
		assertEquals("de", nextStart.GetCurrentLanguage());

		// Resetting returns to English, sets the default locale and removes the stored
		// defaultLocale preference, so no override outlives it.
		VoxelEngine.ResetLanguageToDefault();
		Engine.idle();
		assertEquals("en", application.GetCurrentLanguage());
		assertEquals(Locale.ENGLISH.getLanguage(), Locale.getDefault().getLanguage());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(application).contains("defaultLocale"));
	}

	@Test
	public void finishLoadingSleepAndKill()
	{
		VoxelEngine activity = Engine.launch();
		VoxelEngine.GameDidFinishLoading();
		Engine.idle();
		// Sleep sends the task to the back while the activity keeps running; KillGame finishes it.
		VoxelEngine.Sleep();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		VoxelEngine.KillGame();
		assertTrue(activity.isFinishing());
	}
}
