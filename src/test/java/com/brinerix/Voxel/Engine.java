package com.brinerix.Voxel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the activity as Android starts it, and the lines the engine stand-in
 * prints for each native call it is handed.
 */
final class Engine
{
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static
	{
		// Android's HttpURLConnection is OkHttp's; the JDK's refuses a GET in chunked streaming
		// mode, which the Facebook SDK asks for on every request.
		URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			private final StringBuilder line = new StringBuilder();

			@Override
			public synchronized void write(int b)
			{
				console.write(b);
				if (b == '\n')
				{
					calls.add(line.toString());
					line.setLength(0);
				}
				else
				{
					line.append((char) b);
				}
			}
		}, true));
	}

	static VoxelEngine launch()
	{
		VoxelEngine activity = Robolectric.buildActivity(VoxelEngine.class).setup().get();
		idle();
		return activity;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the device an active Wi-Fi network, connected or not. */
	static void network(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) VoxelEngine.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** Waits until the GL thread has run every event queued before this call. */
	static void waitForGlThread() throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		VoxelEngine.app.GetGlSurfaceView().queueEvent(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
		{
			throw new AssertionError("the GL thread ran no event");
		}
	}

	/** The engine calls recorded since the last take, then forgets them. */
	static List<String> take()
	{
		synchronized (calls)
		{
			List<String> taken = new ArrayList<String>(calls);
			calls.clear();
			return taken;
		}
	}
}
