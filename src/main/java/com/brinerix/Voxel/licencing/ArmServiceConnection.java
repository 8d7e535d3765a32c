package com.brinerix.Voxel.licencing;

import com.brinerix.Voxel.R;
import com.brinerix.Voxel.VoxelEngine;

/**
 * The error dialog of the carrier store (ARM) builds. This build's DRM is NONE, so no check runs
 * and VoxelEngine never asks for it.
 */
public class ArmServiceConnection
{
	public static final int DIALOG_ARM_ERROR = 9;

	public static boolean IsARMErrorMessage(int id)
	{
		return id == DIALOG_ARM_ERROR;
	}

	public static String GetARMErrorTitle(int id)
	{
		return IsARMErrorMessage(id) ? VoxelEngine.app.getString(R.string.ARM_ERROR_TITLE) : "";
	}

	public static String GetARMErrorDescription(int id)
	{
		return IsARMErrorMessage(id) ? VoxelEngine.app.getString(R.string.ARM_ERROR_DESCRIPTION) : "";
	}
}
