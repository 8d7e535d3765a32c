/*
 * Loads an asset by path through the application's asset manager and returns its bytes decoded as
 * UTF-8 text, logging instead of throwing when the read fails.
 */
package com.brinerix.Voxel.util;

import android.util.Log;

import com.brinerix.Voxel.VoxelEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text file from the app's assets.
 */
public class FileReader
{
	private String file;

	public FileReader(String file)
	{
		this.file = file;
	}

	/**
	 * The file's text, or "" when it cannot be read.
	 */
	public String GetContents()
	{
		ByteArrayOutputStream contents = new ByteArrayOutputStream();
		try
		{
			InputStream in = VoxelEngine.app.getAssets().open(file);
			byte[] buffer = new byte[4096];
			int read;
			// Copies 4096-byte chunks until read reports the end of the stream (-1); a read of
			// zero bytes also ends the loop.
			while ((read = in.read(buffer)) > 0)
			{
				contents.write(buffer, 0, read);
			}
			in.close();
		}
		catch (IOException e)
		{
			Log.e("VoxelEngine", String.format("Failed to read asset [%s] - [%s]", file, e.getMessage()));
		}
		return new String(contents.toByteArray(), StandardCharsets.UTF_8);
	}
}
