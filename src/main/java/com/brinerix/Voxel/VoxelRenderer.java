/*
 * Implements the GL renderer callbacks by handing each one to native code and keeping the latest
 * GL10 in a static field, which VoxelGLSurfaceView.GetGLContext returns. flagContextCreated sets
 * needsToRecreateContext, and the next onSurfaceCreated runs nativeInit and clears it, so
 * IsContextAlive is false only in between. Each frame first applies downloaded textures and
 * completed downloads, then clears the buffers and renders.
 */
package com.brinerix.Voxel;

import android.opengl.GLSurfaceView;

import com.brinerix.Voxel.util.TextureUtils;
import com.brinerix.Voxel.util.VoxelExceptionHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class VoxelRenderer implements GLSurfaceView.Renderer
{
	public static GL10 myGL = null;
	private boolean needsToRecreateContext;

	public VoxelRenderer(){
		needsToRecreateContext = false;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig){
		myGL = gl;
		// When a surface is created without a flagged context creation, nativeInit is skipped.
		if(needsToRecreateContext){
			nativeInit();
			needsToRecreateContext = false;
		}
		VoxelExceptionHandler.WatchThread("VoxelRenderer");
	}
	
	public boolean IsContextAlive(){
		return !needsToRecreateContext;
	}
	public void flagContextCreated(){ needsToRecreateContext = true;}
	public void flagContextDestroyed(){}

	public void doPause()
	{
		nativePause();
	}

	public void doResume()
	{
		nativeResume();
	}

	public void doPauseGamePlay(){
		pauseGamePlay();
	}
	
	public void onDrawFrame(GL10 gl){
		myGL = gl;
		TextureUtils.UpdateDownloadedTextures(gl);
		URLThreadedConnection.NotifyCompletedDownloads();

		myGL.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		nativeRender();
		myGL.glFlush();
	}

	/**
	  * Called when the surface changed size.
	  */
	public void onSurfaceChanged(GL10 gl, int w, int h){
		myGL = gl;
		nativeResize(w, h);
	}



	private static native void pauseGamePlay();
	private static native void nativeInit();
	private static native void nativeResize(int w, int h);
	private static native void nativeRender();
	private static native void nativePause();
	private static native void nativeResume();
}
