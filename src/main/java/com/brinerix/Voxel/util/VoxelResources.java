package com.brinerix.Voxel.util;

import com.brinerix.Voxel.VoxelEngine;

public class VoxelResources
{
	/**
	 * The raw resource id of that name in that package, or 0 when there is none.
	 */
	public static int GetRawId(String packageName, String name)
	{
		return VoxelEngine.app.getResources().getIdentifier(name, "raw", packageName);
	}
}
