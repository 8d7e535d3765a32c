package com.brinerix.Voxel.util;

import android.util.Log;

/**
 * Logs an uncaught exception under the watched thread's name, then hands it on to the handler the
 * thread had before.
 */
public class VoxelExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final String name;
	private final Thread.UncaughtExceptionHandler previous;

	private VoxelExceptionHandler(String name, Thread.UncaughtExceptionHandler previous)
	{
		this.name = name;
		this.previous = previous;
	}

	public static void WatchThread(String name)
	{
		Thread thread = Thread.currentThread();
		Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
		if (previous instanceof VoxelExceptionHandler)
		{
			// Already watched: one watcher, handing on to the handler from before the first watch.
			previous = ((VoxelExceptionHandler) previous).previous;
		}
		thread.setUncaughtExceptionHandler(new VoxelExceptionHandler(name, previous));
	}

	public void uncaughtException(Thread thread, Throwable error)
	{
		Log.e("VoxelEngine", String.format("Uncaught exception in %s", name), error);
		previous.uncaughtException(thread, error);
	}
}
