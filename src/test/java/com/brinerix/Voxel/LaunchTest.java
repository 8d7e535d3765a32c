/*
 * Launches the game once and checks what startup leaves in place: sensor landscape orientation,
 * the keep-screen-on window flag, and the main FrameLayout as content view with the GL surface
 * view as its first child. It also checks the engine's setLanguage call, a receiver for screen-off
 * broadcasts, an active Facebook session, the session start logged under the FlurryAgent tag, and
 * the sync flag in syncSettings.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchSetsUpTheGame()
	{
		// take is called first to drain calls recorded before this launch, so the later contains
		// check sees only what launch produced.
		Engine.take();
		VoxelEngine activity = Engine.launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		FrameLayout layout = activity.GetMainLayout();
		assertEquals(layout, shadowOf(activity).getContentView());
		assertEquals(activity.GetGlSurfaceView(), layout.getChildAt(0));
		assertTrue(Engine.take().contains("setLanguage(en, en)"));
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertNotNull(Session.getActiveSession());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("onStartSession YOUR_FLURRY_FULL_KEY")));
		assertTrue(activity.getSharedPreferences("syncSettings", 0).getBoolean("hasPerformedSync", false));
	}
}
