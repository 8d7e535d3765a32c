package com.brinerix.Voxel.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * The render loop's hook for textures that arrive after start; this build downloads none, so
 * there is nothing to set up or upload.
 */
public class TextureUtils
{
	public static void Initialise()
	{
	}

	public static void UpdateDownloadedTextures(GL10 gl)
	{
	}
}
