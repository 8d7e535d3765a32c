package com.brinerix.Voxel.licencing;

import com.brinerix.Voxel.R;
import com.brinerix.Voxel.VoxelEngine;

/**
 * The error dialog of the Market licence (LVL) builds. This build's DRM is NONE, so no check runs
 * and VoxelEngine never asks for it.
 */
public class LicenseCheck
{
	public static final int DIALOG_LICENSE_ERROR = 8;

	public static boolean IsLVLErrorMessage(int id)
	{
		return id == DIALOG_LICENSE_ERROR;
	}

	public static String GetLVLErrorTitle(int id)
	{
		return IsLVLErrorMessage(id) ? VoxelEngine.app.getString(R.string.LICENSE_ERROR_TITLE) : "";
	}

	public static String GetLVLErrorDescription(int id)
	{
		return IsLVLErrorMessage(id) ? VoxelEngine.app.getString(R.string.LICENSE_ERROR_DESCRIPTION) : "";
	}
}
