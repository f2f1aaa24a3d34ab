/*
 * Forwards GLSurfaceView render callbacks to the bridge. Each frame calls onRender, the first
 * surface size goes to initGraphic, and later size changes go to changeLayout with the rotation
 * last passed to setDisplayRotation.
 */
package com.mellera.dylogicmmandroid;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoComposerRenderer implements GLSurfaceView.Renderer {
	private static String TAG = "MelleraSDK.VideoComposerRenderer";
	private boolean firstTimeInit_ = true;
	private VideoComposerBridge bridge_;
	private int rotation_;
	
	
	public VideoComposerRenderer(VideoComposerBridge bridge){
		bridge_ = bridge;
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// not needed
	}

	public void onDrawFrame(GL10 gl) {
		bridge_.onRender();
	}

	public void setDisplayRotation(int rot) {
		rotation_ = rot;
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(TAG, "Surface changed " + width + "x" + height);

		// The flag is never reset, so only the first surface change initialises graphics.
		if (firstTimeInit_) {
			firstTimeInit_ = false;

			bridge_.initGraphic(width, height);

		} else {
			bridge_.changeLayout(width, height, rotation_);
		}
	}
}
