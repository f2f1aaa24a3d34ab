/*
 * Configures a GLSurfaceView for the composer with an RGBA_8888 surface, an 8-bit-per-channel
 * config with no depth or stencil buffer, the given renderer, and drawing only when a render is
 * requested. A static helper probes EGL for a config that can render with OpenGL ES 2.
 */
package com.mellera.dylogicmmandroid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class VideoComposerSurface extends GLSurfaceView {
	private static String TAG = "MelleraSDK.VideoComposerSurface";
	private static final int GLES_VERSION = 1;
	
	public VideoComposerSurface(VideoComposerRenderer videoComposerRenderer, Context context, boolean local, int maxPerRow, int screenHeight) {
		super(context);
		
		Log.i(TAG, "VideoComposerSurface()");
		
        getHolder().setFormat(PixelFormat.RGBA_8888);
		
		EGL10 egl = (EGL10) EGLContext.getEGL();
		
		setEGLConfigChooser(8,8,8,8,0,0);
		
		setRenderer(videoComposerRenderer);
		
		// Frames are drawn only after requestRender or a surface change, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	private static boolean checkGL20Support(Context context) {
	    EGL10 egl = (EGL10) EGLContext.getEGL();
	    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	 
	    int[] version = new int[2];
	    // The display is initialised just for this probe and terminated again before returning.
	    egl.eglInitialize(display, version);
	 
	    // The EGL_OPENGL_ES2_BIT flag value from the EGL standard, which EGL10 does not define.
	    int EGL_OPENGL_ES2_BIT = 4;
	    int[] configAttribs =
	    {
	        EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,
	        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_NONE
	    };
	 
	    EGLConfig[] configs = new EGLConfig[10];
	    int[] numConfig = new int[1];
	    egl.eglChooseConfig(display, configAttribs, configs, 10, numConfig);
	    egl.eglTerminate(display);
	    // True when at least one config with at least 4-bit colour channels and ES 2 rendering
	    // matched.
	    return numConfig[0] > 0;
	}


}
