package com.brinerix.Voxel;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates and destroys the GL thread's EGL context and tells the renderer, so that it initialises
 * the engine again on the first surface after a new context.
 */
class VoxelContextFactory implements GLSurfaceView.EGLContextFactory
{
	private VoxelRenderer renderer;

	public VoxelContextFactory(VoxelRenderer renderer)
	{
		this.renderer = renderer;
	}

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
	{
		EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		renderer.flagContextCreated();
		return context;
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		egl.eglDestroyContext(display, context);
		renderer.flagContextDestroyed();
	}
}
