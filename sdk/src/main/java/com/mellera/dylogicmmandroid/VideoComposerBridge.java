/*
 * Bridges a Java rendering front end to a native video composer that is held as an opaque pointer,
 * and builds pixel buffers for it from bitmaps and text. A single lazily created instance keeps
 * the pointer and the current VideoLayout. Most bridge methods are synchronized and forward to
 * native code only while the pointer is non-zero, so init, release, layout and render calls never
 * overlap. The helpers turn Android bitmaps into RGBA bytes or planar YUV 4:2:0 bytes, computing
 * luma for each pixel and chroma once per 2x2 block.
 */
package com.mellera.dylogicmmandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mellera.softphone.core.VideoLayout;

import java.nio.ByteBuffer;

public class VideoComposerBridge implements View.OnTouchListener {
	private static final String TAG = "MelleraSDK.VideoComposerAndroid";
	
	/**
	 * Created on the first getInstance call; nothing here ever resets it.
	 */
	private static VideoComposerBridge singleton_;

	private VideoComposerRenderer renderer_;
	/**
	 * Opaque native handle, where zero means no native side is attached; every bridge call that
	 * takes the pointer checks it before calling into native code.
	 */
	private long ptrToNativeSide_;
	private VideoLayout videoLayout_;
	private ByteBuffer trialBuf_;
	

	private VideoComposerBridge() {
		Log.i(TAG, "VideoComposerBridge()");
	}
	
	///////////////////////////////////////////////////////////////////////////
	//  SINGLETON INFRASTUCTURE
	///////////////////////////////////////////////////////////////////////////

	public static synchronized VideoComposerBridge getInstance() {
		// The check runs under the class lock, so concurrent first calls still build only one
		// instance.
		if (singleton_ == null) {
			singleton_ = new VideoComposerBridge();
		}
		return singleton_;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  JNI FUNCTIONS INFRASTUCTURE
	///////////////////////////////////////////////////////////////////////////
	protected native void native_onInitGraphic(long nativeSidePtr, int width, int height);
	protected native void native_onRenderToBuffer(long nativeSidePtr, int[] yuvBuffer, ByteBuffer rgb);
	protected native void native_onRender(long nativeSidePtr);
	protected native void native_onChangeLayout(long nativeSidePtr, int width, int height, int orientation);
	protected native void native_onTouch(long nativeSidePtr, int type,float[] x,int size);
	protected native boolean native_isFastOpenGL(long nativeSidePtr);
	protected native float native_getH264AspectRatio(long nativeSidePtr);
	protected native boolean native_isH264HwDecodingCapable(long nativeSidePtr);
	protected native int native_sendTouchEventReceiveButtonTapped(long nativeSidePtr, int x, int y);
	protected native void native_setMenuVisibility(long nativeSidePtr, boolean visible, String scriptName);
	protected native void native_setPIPPosition(int x, int y, int width, int height);
	protected native void native_saveNamedTexture(int textureId, String name, ByteBuffer bmp, ByteBuffer mask, int width, int height);

	
	/// Ask the video card to generate a named texture, and to fill it with data from the bitmap buffers
	public void saveNamedTexture(int textureid, String name, ByteBuffer bmp, ByteBuffer mask, int width, int height) {
		native_saveNamedTexture(textureid, name, bmp, mask, width, height);
	}


	///////////////////////////////////////////////////////////////////////////
	//  INITIALISATION
	///////////////////////////////////////////////////////////////////////////

	/**
	 * This just lets the native side know that we exist, and holds on to it in case it wants to
	 * call back this side. Only the first non-zero pointer is kept until the native side is released.
	 * @param ptrToNativeSide
	 */
	public synchronized void initNativeSide(long ptrToNativeSide) {
		Log.i(TAG, "initNativeSide");

		if (ptrToNativeSide_ == 0) {
			ptrToNativeSide_ = ptrToNativeSide;
		}
	}

	public synchronized void releaseNativeSide() {
		Log.i(TAG, "releaseNativeSide");
		// Zeroing turns the guarded bridge calls into no-ops or their default results, and lets
		// the next initNativeSide accept a new pointer.
		ptrToNativeSide_ = 0;
	}

	///////////////////////////////////////////////////////////////////////////
	//   BRIDGE FUNCTIONS
	///////////////////////////////////////////////////////////////////////////

	public synchronized void changeLayout(int width, int height, int displayRotation) {
		// Skipped silently before initNativeSide or after releaseNativeSide.
		if (ptrToNativeSide_ != 0)
		{
			native_onChangeLayout(ptrToNativeSide_, width, height, displayRotation);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Asks the native side whether the GPU benefits from using "fast" OpenGL paths.

	public synchronized boolean isFastOpenGL() {
		if (ptrToNativeSide_ != 0) {
			return native_isFastOpenGL(ptrToNativeSide_);
		}
		// Reports false when no native side is attached to ask.
		return false;
	}

	/**
	 * Unlike the other bridge calls, this one and saveNamedTexture pass no native pointer, are not
	 * synchronized, and run even when no native side is attached.
	 */
	public void setPIPPosition(int left, int top, int right, int bottom) {
		native_setPIPPosition(left, top, right, bottom);
	}

	public void setPrivacyMode(boolean on) {
		// Before createSurface and after destroySurface there is no layout to tell.
		if (videoLayout_ != null)
			videoLayout_.setPrivacyMode(on);
	}

	public synchronized void onRenderToBuffer(int[] yuvBuffer, ByteBuffer rgb) {
		if (ptrToNativeSide_ != 0) {
			native_onRenderToBuffer(ptrToNativeSide_, yuvBuffer, rgb);
		}
	}

	public synchronized void onRender() {
		if (ptrToNativeSide_ != 0) {
			native_onRender(ptrToNativeSide_);
		}
	}

	public synchronized float getAspectRatioH264() {
		if (ptrToNativeSide_ != 0) {
			return native_getH264AspectRatio(ptrToNativeSide_);
		}
		else {
			// Falls back to a square ratio when there is no native side to ask.
			return (1.0f);
		}
	}

	public synchronized void initGraphic(int width,int height) {
		if (ptrToNativeSide_ != 0) {
			native_onInitGraphic(ptrToNativeSide_, width, height);
		}
	}

	public synchronized VideoLayout createSurface(Context context, boolean useOpenGL, VideoLayout.Layout layout, int displayRotation, boolean deviceSupportsRotationChange)
	{
		Log.i(TAG, "createSurface");
		// Replaces any earlier layout and hands it this bridge so it can call back in; privacy
		// mode and render requests go to whichever layout was created last.
		videoLayout_ = new VideoLayout(context, this, useOpenGL, layout, displayRotation, deviceSupportsRotationChange);
		return videoLayout_;
	}

	public synchronized void destroySurface() {
		Log.i(TAG, "destroySurface");
		if (videoLayout_ != null) {
			// Dropping the reference makes setPrivacyMode and requestRender no-ops until
			// createSurface runs again.
			videoLayout_ = null;
		}
	}
	
	public synchronized void setMenuVisibility(boolean isVisible, String scriptName) {
		if (ptrToNativeSide_ != 0) {
			native_setMenuVisibility(ptrToNativeSide_, isVisible, scriptName);
		}
	}
	
	public synchronized int sendTouchEventReceiveButtonTapped(int x, int y) {
		if (ptrToNativeSide_ != 0) {
			return native_sendTouchEventReceiveButtonTapped(ptrToNativeSide_, x, y);
		}
		// Returns zero when no native side is attached to hit-test the tap.
		return 0;
	}
	
	public synchronized void requestRender() {
		if (videoLayout_ != null) {
			// Does nothing without a layout; how the refresh is done is left to the layout.
			videoLayout_.updateRemoteVideo();
		}
	}
	
	public ByteBuffer getRGBBufferFromBitmap(Bitmap bitmapOriginal) {
        int width = bitmapOriginal.getWidth();
        int height = bitmapOriginal.getHeight();
        // Sized at four bytes per pixel to match ARGB_8888 bitmaps such as the one
        // getRGBBufferFromText makes; a 100x50 bitmap needs 20000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        
        // Copying advances the buffer position past the written bytes, and the buffer is returned
        // without rewinding.
        bitmapOriginal.copyPixelsToBuffer(buffer);
        
        return buffer;
	}
	
	
	public ByteBuffer getRGBBufferFromText(String text, int width, int height, int textHeight) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
    	canvas.drawColor(Color.WHITE);
    	Paint paint = new Paint();
    	paint.setColor(Color.BLACK);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setTextSize(textHeight);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
    	// Text is centered horizontally at width/2, with its baseline textHeight+4 pixels above
    	// the bottom; for width 128, height 32 and textHeight 12 that gives x 64 and baseline y
    	// 16.
    	canvas.drawText(text, width >> 1, height - textHeight - 4, paint);
    	return getRGBBufferFromBitmap(bitmap);
	}
	
	public ByteBuffer createBitmap(int width, int height, String companyName) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
    	canvas.drawColor(Color.BLACK);
    	Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
    	paint.setTextAlign(Paint.Align.CENTER);
    	paint.setTextSize(14);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.SANS_SERIF);
        // The division runs before the multiplication, so the two lines sit on whole sixths of the
        // height; height 100 gives 100/6 = 16, putting the baselines at 48 and 64.
        canvas.drawText(String.format("Mellera MCS Client SDK licensed to %s.", companyName), width / 2, height / 6 * 3, paint);
    	canvas.drawText("Not to be distributed.", width / 2, height / 6 * 4, paint);
    	
        int size = width * height;
        // Planar YUV 4:2:0 layout: a Y plane of size bytes, then U and V planes of size/4 bytes
        // each; for 4x2 pixels, size is 8, U starts at 8, V starts at 10, and the total is 12
        // bytes.
        int corrSize = size + size / 4;
    	int [] intData = new int [size];
    	byte [] pixels = new byte [size * 3 / 2];
        ByteBuffer buffer = ByteBuffer.allocateDirect(size * 3 / 2);
    	int yIndex = 0, uIndex = size, vIndex = corrSize;
    	int R, G, B, Y, U, V;
    	bitmap.getPixels(intData, 0, width, 0, 0, width, height);
    	for (int j = 0; j < height; j++) { 
    		for (int i = 0; i < width; i++) {
	            R = (intData[j*width+i] >> 16) & 0xff;
	            G = (intData[j*width+i] >> 8) & 0xff;
	            B = (intData[j*width+i]) & 0xff;
	            // well known RGB to YUV algorithm
	            Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
	            U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
	            V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;
	            // Worked values: white (255,255,255) gives Y 235 with U and V 128, and black gives
	            // Y 16 with U and V 128; the clamp keeps each result within a byte.
	            pixels[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
	            // Chroma comes from the top-left pixel of each 2x2 block rather than an average;
	            // with even width and height this fills exactly size/4 bytes per chroma plane.
	            if (j % 2 == 0 && i % 2 == 0) {
	            	pixels[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
	            	pixels[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
	            }
    		}
    	}
    	// The put leaves the position at the end of the direct buffer, which is returned as is.
    	buffer.put(pixels);
    	return (buffer);
	}
	
	public ByteBuffer getYUVBufferFromBitmap(Bitmap bitmapOriginal) {
        int width = bitmapOriginal.getWidth();
        int height = bitmapOriginal.getHeight();
        // Uses the same planar 4:2:0 layout as createBitmap, but the results are not clamped.
        byte yuvImage[] = new byte[width*height*3/2];
        int uIndex = width*height;
        // heap buffer so that array() can expose the four ARGB bytes of each pixel
        ByteBuffer bb = ByteBuffer.allocate(4);
         // encode bitmap to YUV
        int rgbArray[] = new int[width * height];
        bitmapOriginal.getPixels(rgbArray, 0, width, 0, 0, width, height);
        // The V plane starts a quarter of the luma size after U; for 640x480, U starts at 307200
        // and V at 384000.
        int vIndex = uIndex  + (width * height >> 2);
        int index = 0;
        byte tempByte[];
        for (int j = 0; j < height; j++) {
                int off = j * width;
                for (int i = 0; i < width; i++) {
                        // ByteBuffer is big-endian by default, so bytes 0 to 3 hold alpha, red,
                        // green and blue, read unsigned.
                        tempByte = bb.putInt(0, rgbArray[off+i]).array();
                        yuvImage[index++] = (byte) ( ((  66 * (tempByte[1] & 0xff) + 129 * (tempByte[2] & 0xff) +  25 * (tempByte[3] & 0xff) + 128) >> 8) + 16);
                        // Chroma takes the top-left pixel of each 2x2 block, as in createBitmap.
                        if ((i & 1) == 0 && (j & 1) == 0) {
                            yuvImage[uIndex++] = (byte)( ( ( -38 * (tempByte[1] & 0xff) -  74 * (tempByte[2] & 0xff) + 112 * (tempByte[3] & 0xff) + 128) >> 8) + 128);
                            yuvImage[vIndex++] = (byte) ( ( ( 112 * (tempByte[1] & 0xff) -  94 * (tempByte[2] & 0xff) -  18 * (tempByte[3] & 0xff) + 128) >> 8) + 128);
                        }
                }
        }
        // Wrapping gives a heap buffer at position 0 that is backed by yuvImage.
        return (ByteBuffer.wrap(yuvImage));
     }
	
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch event without acting on it.
		return (true);
	}
	
	public VideoComposerRenderer getRenderer() {
		return (renderer_);
	}

}
