/*
 * Checks what launch does when the engine library cannot be loaded. An alert with the
 * unsupported-CPU message appears and no GL surface view is created. The activity then finishes
 * whether the user presses the neutral button or the back, menu or search key.
 */
package com.brinerix.Voxel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs in its own JVM, which has no engine library on its path (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class MissingEngineTest
{
	/**
	 * The activity is handed back through a one-element array because the method already returns
	 * the dialog.
	 */
	private static AlertDialog launchWithoutEngine(VoxelEngine[] activity)
	{
		activity[0] = Engine.launch();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void unsupportedCpuDialogShowsAndEveryWayOutEndsTheActivity()
	{
		VoxelEngine[] activity = new VoxelEngine[1];
		AlertDialog dialog = launchWithoutEngine(activity);
		assertTrue(dialog.isShowing());
		assertEquals(activity[0].getString(R.string.UNSUPPORTED_CPU_MESSAGE),
				((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertNull(activity[0].GetGlSurfaceView());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Engine.idle();
		assertTrue(activity[0].isFinishing());

		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH })
		{
			// Each key gets a fresh launch and dialog, since the previous activity is already
			// finishing and would prove nothing.
			dialog = launchWithoutEngine(activity);
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			Engine.idle();
			assertTrue(activity[0].isFinishing());
		}
	}
}
