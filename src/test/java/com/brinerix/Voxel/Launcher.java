package com.brinerix.Voxel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GraphServer;
import standin.TwitterServer;

/**
 * Starts the game as Android would, with the engine stand-in loaded and the stand-in servers up,
 * and prints what the screen holds. Run by the README's start command; it never destroys the
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		// The Twitter and Facebook servers the game reaches, stood in for on loopback.
		TwitterServer.start(TwitterServer.PORT, Paths.get("stubs/servers/standin/twitter-accounts.txt"), Paths.get("target/standin.jks"));
		GraphServer.start(GraphServer.PORT, Paths.get("stubs/servers/standin/graph-users.txt"), Paths.get("target/standin.jks"));
		VoxelEngine activity = Engine.launch();
		StringBuilder screen = new StringBuilder("Screen:\n");
		describe(shadowOf(activity).getContentView(), "  ", screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			screen.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
			if (dialog instanceof AlertDialog)
			{
				AlertDialog alert = (AlertDialog) dialog;
				TextView message = alert.findViewById(android.R.id.message);
				screen.append("  message: ").append(message == null ? "" : message.getText()).append('\n');
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
				{
					Button button = alert.getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE)
					{
						screen.append("  button: ").append(button.getText()).append('\n');
					}
				}
			}
		}
		System.out.print(screen);
	}

	private static void describe(View view, String indent, StringBuilder screen)
	{
		screen.append(indent).append(view.getClass().getName()).append('\n');
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				describe(group.getChildAt(i), indent + "  ", screen);
			}
		}
	}
}
