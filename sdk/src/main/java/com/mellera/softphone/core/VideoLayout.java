/*
 * Lays out a call's video area: a remote video filling the view and a small local
 * picture-in-picture (PIP) preview. With OpenGL the remote view is a VideoComposerSurface driven
 * by a VideoComposerRenderer, and the PIP rectangle is passed to the bridge through
 * setPIPPosition. Without it, RemoteView pulls each frame from the bridge into a bitmap, and a
 * child SurfaceView shows the camera preview, placed with layout(). onLayout picks portrait or
 * landscape from the display size, derives the PIP rectangle from the call layout configuration
 * read at call start, and applies it through setPipPositionOnUI or setPipPositionOnUIPortrait. The
 * constructor, onDraw and onLayout hold the MediaMutex class lock.
 */
package com.mellera.softphone.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.MediaMutex;
import com.mellera.dylogicmmandroid.VideoComposerBridge;
import com.mellera.dylogicmmandroid.VideoComposerRenderer;
import com.mellera.dylogicmmandroid.VideoComposerSurface;

import java.nio.ByteBuffer;

public class VideoLayout extends ViewGroup implements SurfaceHolder.Callback {
	private static final String TAG = "MelleraSDK.VideoLayout";
	private static final int SPACE_WITHIN_VIDEOS = 1;
	public static enum Layout {
		LAYOUT_PORTRAIT,
		LAYOUT_LANDSCAPE
	}
	
	public static enum CallLayoutConfiguration {
		BottomLeft,
		BottomRight,
		UpperLeft,
		UpperRight,
		RememberLast,
		Hidden
	}
	/**
	 * Time in milliseconds when setPipPositionOnUI last moved the PIP; zero means it has never
	 * moved it, which lets the first call bypass the 16 ms throttle.
	 */
	long lastTimePIPPositionChanged_ = 0;
	private VideoComposerBridge bridge_;
	/**
	 * Rectangle that saveCurrentPIPPositionToPrefs writes out. It changes only when
	 * setPipPositionOnUI runs with canSave true or when getPIPPositionFromPrefs loads a rectangle.
	 */
	int validForSavePipLocalTop_, validForSavePipLocalLeft_, validForSavePipLocalBottom_, validForSavePipLocalRight_;
	/**
	 * Last PIP rectangle stored by setPipPositionOnUI, read back by getCurrentPipPositionOnUI and
	 * setPIPOn; all four at zero is treated as "no position yet".
	 */
	int pipLocalTop_, pipLocalLeft_, pipLocalBottom_, pipLocalRight_;
	private Bitmap bitmap_;
	private ByteBuffer buffer_;
	private boolean useOpenGL_ = false;
	private boolean qhdEnabled_ = false;
	private VideoComposerRenderer renderer_;
	private View remoteVideo_;
	private SurfaceView localVideo_;	
	int displayWidth_ = 0;
	int displayHeight_ = 0;
	int surfaceWidth_ = 0;
	int surfaceHeight_ = 0;
	int displayRotation_;
	/**
	 * Size RemoteView draws the remote frame at. A width of 1 forces the first onDraw to compute a
	 * size, and until then the software landscape layout gives the remote view a 1x1 box.
	 */
	int[] canvasWidthHeight_   = { 1, 1 };
	int[] widthHeight          = { 1000, 600 };
	/**
	 * Frame size seen by the previous onDraw; a change triggers a new draw size.
	 */
	int[] lastWidthHeight      = { 1000, 600 };
	float lastAspectRatio_;
	/**
	 * Set to -1 before the first layout, 1 after a portrait layout and 0 after a landscape one.
	 */
	int isPortraitInt_ = -1;
	private Layout requestedLayout_;
	SurfaceHolder holder_;
	boolean isPIPRendered_ = true;
	/**
	 * Both flags are true until the layout after a call start has applied the configured PIP
	 * corner. neverReadPIPPrefsLandscape_ is cleared only by the landscape branch once
	 * neverReadPIPPrefs_ is already false, so the next landscape layout applies the configured
	 * corner one more time.
	 */
	boolean neverReadPIPPrefs_ = true;
	boolean neverReadPIPPrefsLandscape_ = true;
	boolean deviceSupportsRotationChange_ = false;
	int naturalOrientation_ = 0;
	Context ctx_ = null;
	/**
	 * Configuration text fetched by callIsStartingNotification; while it is empty,
	 * getCallLayoutConfiguration answers BottomRight.
	 */
	String inCallLayoutConfiguration_;
	
	/**
	 * Builds the child views for OpenGL or software rendering and reads the display size.
	 * requestedLayout must be non-null because its name is logged.
	 */
	public VideoLayout(Context ctx, VideoComposerBridge bridge, boolean useOpenGL, Layout requestedLayout, int displayRotation, boolean deviceSupportsRotationChange) {
		super(ctx);
		deviceSupportsRotationChange_ = deviceSupportsRotationChange;
		inCallLayoutConfiguration_ = "";
		Log.d(TAG, "VideoLayout with openGL=" + useOpenGL + " layout=" + requestedLayout.toString() + ".");

		synchronized (MediaMutex.class) {
			useOpenGL_ = useOpenGL;
			requestedLayout_ = requestedLayout;
			
			@SuppressWarnings("deprecation")
			Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			displayWidth_ = display.getWidth();
			displayHeight_ = display.getHeight();
			displayRotation_ = displayRotation;
					
	        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        setFocusable(true);
	        bridge_ = bridge;
	    	// Starting bitmap; onDraw replaces it as soon as a frame of another size arrives.
	    	bitmap_ = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
	    	// Direct buffer the bridge renders into on each onDraw. copyPixelsFromBuffer needs
	    	// width*height*4 bytes, and a 1000x600 ARGB_8888 frame needs exactly 2,400,000.
	    	buffer_ = ByteBuffer.allocateDirect(2400000);
	    	if (useOpenGL_)
	    		renderer_  = new VideoComposerRenderer(bridge);
			if (useOpenGL_)
				remoteVideo_ = new VideoComposerSurface(renderer_, ctx, false, 0, 0);
			else
				remoteVideo_ = new RemoteView(ctx);
			
			if (!useOpenGL_) {
				localVideo_ = new SurfaceView(ctx);
				holder_ = localVideo_.getHolder(); 
				holder_.setFormat(PixelFormat.RGB_888);
				holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		        // Registers this object so surfaceCreated and surfaceDestroyed attach and detach
		        // the camera preview along with the surface.
		        holder_.addCallback(this);
		        // The preview starts hidden when privacy mode is already on; setPrivacyMode
		        // changes this later.
		        if (ApplicationHandler.getApplicationHandler().getLineHandler().isPrivacyModeOn()) {
		        	localVideo_.setVisibility(GONE);
		        } else {
		        	localVideo_.setVisibility(VISIBLE);
		        }
		        
		        // zero alpha: transparent background
		        localVideo_.setBackgroundColor(Color.TRANSPARENT);
			}
	    	
			// zero alpha: transparent background
	    	remoteVideo_.setBackgroundColor(Color.TRANSPARENT);
	        // The remote view is added before the local preview so the preview is drawn above it.
	        // In OpenGL mode the remote view is the only child.
	        addView(remoteVideo_);
	        
	        if (!useOpenGL_) {
		        addView(localVideo_);
		        localVideo_.invalidate();
	        }
	        if (useOpenGL_)
	        	remoteVideo_.bringToFront();
	        else
	        	localVideo_.bringToFront();
	        ctx_ = ctx;
		}
	}
	
	/**
	 * Under RememberLast, saves the last savable PIP rectangle. Resetting both flags makes the
	 * next call's first layout place the PIP from the configuration again.
	 */
	public void callIsClosingNotification() {
		if (getCallLayoutConfiguration() == CallLayoutConfiguration.RememberLast) {
			saveCurrentPIPPositionToPrefs();
		}
		neverReadPIPPrefs_ = true;
		neverReadPIPPrefsLandscape_ = true;
	}
	
	/**
	 * Must run before the first layout of a call, or the PIP falls back to BottomRight; it rereads
	 * the setting on each call.
	 */
	public void callIsStartingNotification() {
		inCallLayoutConfiguration_ = ApplicationHandler.getApplicationHandler().getCallLayoutConfiguration();
	}
	
	/**
	 * Stores the new display geometry. Only when notifyCamera is true does it tell the camera
	 * capturer, if one exists, and request a layout pass; otherwise the values wait for the next
	 * layout.
	 */
	public void changeLayout(Layout requestedLayout, int displayWidth, int displayHeight, int displayRotation, int naturalOrientation, boolean notifyCamera) {
		requestedLayout_  = requestedLayout;
		displayWidth_ = displayWidth;
		displayHeight_ = displayHeight;
		displayRotation_ = displayRotation;
		naturalOrientation_ = naturalOrientation;
		Log.i(TAG, "JNIHWDecoder: changeLayout called");
		if (notifyCamera) {
			CapturerVideo_Camera cameraVideoCapturer = CapturerVideo_Camera.getInstanceNotSynchronized();
			if (cameraVideoCapturer != null) {
				cameraVideoCapturer.setLayout(requestedLayout_, displayRotation_, naturalOrientation, deviceSupportsRotationChange_, useOpenGL_);
			}
			requestLayout();
		}
	}
	
	/**
	 * Matches the configuration text without regard to case, so "upper left" gives UpperLeft.
	 * Empty or unrecognised text gives BottomRight.
	 */
	public CallLayoutConfiguration getCallLayoutConfiguration() {
		if (inCallLayoutConfiguration_.length() == 0) return CallLayoutConfiguration.BottomRight;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Bottom Right")) return CallLayoutConfiguration.BottomRight;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Bottom Left")) return CallLayoutConfiguration.BottomLeft;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Upper Left")) return CallLayoutConfiguration.UpperLeft;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Upper Right")) return CallLayoutConfiguration.UpperRight;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Remember Last")) return CallLayoutConfiguration.RememberLast;
		if (inCallLayoutConfiguration_.equalsIgnoreCase("Hidden")) return CallLayoutConfiguration.Hidden;
		
		return CallLayoutConfiguration.BottomRight;
	}
	
	/**
	 * Returns a new Rect copied from the stored PIP fields; it is all zeros before
	 * setPipPositionOnUI has run.
	 */
	public Rect getCurrentPipPositionOnUI() {
		Rect rect = new Rect();
		rect.bottom = pipLocalBottom_;
		rect.top = pipLocalTop_;
		rect.left = pipLocalLeft_;
		rect.right = pipLocalRight_;
		return rect;
	}
		
	/**
	 * Loads the saved PIP rectangle, or a default 211x172 box in the display's bottom-right corner
	 * when the stored text does not split on '|' into exactly four fields. The loaded rectangle
	 * also becomes the savable one.
	 */
	public Rect getPIPPositionFromPrefs() {
		Rect rect = new Rect();
		String pipstring = ApplicationHandler.getApplicationHandler().getLastPIPPositionPreference();
		boolean shouldSetToDefault = pipstring == "";
		String [] arr = pipstring.split("\\|");
		shouldSetToDefault = arr.length != 4 ? true : shouldSetToDefault;
		if (shouldSetToDefault) {
			rect.set(displayWidth_ - 211, displayHeight_ - 172, displayWidth_, displayHeight_);
			
		} else {
			// The text is stored as left|right|top|bottom, while Rect.set takes left, top, right,
			// bottom, hence the index order 0, 2, 1, 3. For example, "10|221|30|202" gives
			// Rect(10, 30, 221, 202). A non-numeric field makes parseInt throw
			// NumberFormatException.
			rect.set(Integer.parseInt(arr[0].trim()), Integer.parseInt(arr[2].trim()), Integer.parseInt(arr[1].trim()), Integer.parseInt(arr[3].trim()));
		}
		validForSavePipLocalTop_ = rect.top;
		validForSavePipLocalLeft_ = rect.left;
		validForSavePipLocalBottom_ = rect.bottom;
		validForSavePipLocalRight_ = rect.right;
		return rect;
	}
	
	public int getSurfaceHeight() {
		return surfaceHeight_;
	}
	
	public int getSurfaceWidth() {
		return surfaceWidth_;
	}
	
	public boolean isPIPOn() {
		return isPIPRendered_;
	}
	
	/**
	 * Reports every tap as inside the PIP; the coordinates are ignored.
	 */
	public boolean isTapInPiP(int tapX, int tapY) {
		return true;
	}
	
    /**
     * Software remote view. Its constructor overwrites the outer class's displayWidth_ and
     * displayHeight_ with the default display size.
     */
    private class RemoteView extends View {
		public RemoteView(Context context) {
			super(context);
			
			@SuppressWarnings("deprecation")
			Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			displayWidth_ = display.getWidth();
			displayHeight_ = display.getHeight();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			synchronized (MediaMutex.class) {
				int[] size 	  = { 1000, 600 };
				bridge_.onRenderToBuffer(size, buffer_);
				// With no valid frame the bitmap is left unchanged, so the previous frame is drawn
				// again.
				if (size[0] <= 0 || size[1] <= 0) {
					/* Do nothing this time */
				} else {
					if (bitmap_.getWidth() == size[0] && bitmap_.getHeight() == size[1]) {
					} else {
						bitmap_ = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
					}
					// The copy advances the buffer's position; each frame is read from its start.
					buffer_.rewind();
					bitmap_.copyPixelsFromBuffer(buffer_);
				}
				
				float aspectRatio = bridge_.getAspectRatioH264();
				// The draw box is recomputed only when the aspect ratio or frame size changes, or
				// on the first frame, when canvasWidthHeight_ still holds its width of 1.
				if (aspectRatio != lastAspectRatio_ || size[0] != lastWidthHeight[0] || size[1] != lastWidthHeight[1] || canvasWidthHeight_[0] == 1) {
					lastWidthHeight[0] = size[0];
					lastWidthHeight[1] = size[1];
					lastAspectRatio_ = aspectRatio;
					
					// A frame with either side equal to 960 is drawn across the whole display.
					if (size[0] == 960 || size[1] == 960) {
						qhdEnabled_ = true;
	    			} else {
	    				qhdEnabled_ = false;
	    			}
					
					int dw = displayWidth_;
					int dh = displayHeight_;
					// A ratio of 0 fills the display. A ratio of exactly 1 without the 960 case
					// fits a 352:288 box to the canvas. For example, a 720-wide portrait canvas
					// gives a height of 720*288/352 = 589, and a 600-high landscape canvas gives a
					// width of 600*352/288 = 733.
					if (aspectRatio == 0.0f) {
						dw = displayWidth_;
						dh = displayHeight_;
					} else if (aspectRatio == 1.0f) {
						if (qhdEnabled_) {
							dw = displayWidth_;
							dh = displayHeight_;
						} else {
							if (canvas.getHeight() > canvas.getWidth()) {
								dw = canvas.getWidth();
				    			dh = canvas.getWidth() * 288 / 352;
							} else {
				    			dh = canvas.getHeight();
				    			dw = canvas.getHeight() * 352 / 288;
				    		} 
						}
		    		} else {
		    			if (qhdEnabled_) {
		    				dw = displayWidth_;
		    				dh = displayHeight_;
		    			} else {
		    				// Any other ratio shrinks one side of the display to match it. On a
		    				// 1280x720 display, a ratio of 1.5 gives 1080x720 because 720*1.5 does
		    				// not exceed 1280, and a ratio of 2.0 gives 1280x640.
		    				if ( (int)(dh * aspectRatio) > dw)	{
		    					dh = (int)(dw / aspectRatio);
		    				} else {
		    					dw = (int)(dh * aspectRatio);
		    				}
		    			}
		    		}
		    	
					// The view is laid out again only when the box changes. With an upper PIP
					// configuration the remote view is anchored to the display's bottom edge,
					// otherwise to its top.
					if (canvasWidthHeight_[0] != dw || canvasWidthHeight_[1] != dh) {
						canvasWidthHeight_[0] = dw;
						canvasWidthHeight_[1] = dh;
	
						remoteVideo_.setMinimumWidth(dw);
			    		remoteVideo_.setMinimumHeight(dh);
			    		if (getCallLayoutConfiguration() == CallLayoutConfiguration.UpperLeft || getCallLayoutConfiguration() == CallLayoutConfiguration.UpperRight) {
			    			remoteVideo_.layout(0, displayHeight_ - dh, dw, displayHeight_);
			    		} else {
			    			remoteVideo_.layout(0,  0,  dw, dh);
			    		}
					}
				}
				
				int imWidth = canvasWidthHeight_[0];
				int imHeight = canvasWidthHeight_[1];
				// The bitmap is stretched into a target 5 px taller than the box, starting 2 px
				// above it.
				canvas.drawBitmap(bitmap_, null, new Rect(0, -2, imWidth, imHeight+3), null);
			}
		}
    }

	/**
	 * Holds both this object's monitor and the MediaMutex class lock. It rereads the display size
	 * into surfaceWidth_ and surfaceHeight_, so those fields follow the current display rather
	 * than the bounds passed in.
	 */
	@Override
	synchronized protected void onLayout(boolean changed, int onLayoutLeft, int onLayoutTop, int onLayoutRight, int onLayoutBottom) {
		synchronized (MediaMutex.class) {
			int naturalWidth = displayWidth_;
			int naturalHeight = displayHeight_;
			int left = onLayoutLeft;
			int top = onLayoutTop;
			int right = onLayoutRight;
			int bottom = onLayoutBottom;
			int origDisplayRotation = this.displayRotation_;
			Layout layout = requestedLayout_;
			
			if (ctx_!=null) {
				@SuppressWarnings("deprecation")
				Display display = ((WindowManager)ctx_.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				surfaceWidth_ = display.getWidth();
				surfaceHeight_ = display.getHeight();
			}
	    	if (renderer_ != null)
	    		renderer_.setDisplayRotation(origDisplayRotation);
	    	
		    	// In OpenGL mode the pass is skipped while the display's shape disagrees with
		    	// requestedLayout_. For example, a tall display with LAYOUT_LANDSCAPE requested is
		    	// skipped until changeLayout brings them into line.
		    	if (useOpenGL_) {
		        	if (surfaceWidth_ < surfaceHeight_ && layout != Layout.LAYOUT_PORTRAIT)
		        		return;
		        	if (surfaceWidth_ >= surfaceHeight_ && layout != Layout.LAYOUT_LANDSCAPE)
		        		return;
		    	}
	    	
	    	// Portrait applies only when the display is strictly taller than it is wide; a square
	    	// display takes the landscape branch.
	    	if (surfaceWidth_ < surfaceHeight_) {
				if (useOpenGL_) {
					left = 0;
					top = 0;
					right = surfaceWidth_;
					bottom = surfaceHeight_;
				}
	    		Log.d(TAG, "Loading portrait layout, onLayout(" + changed + ", " + left + ", " + top + ", " + right + ", " + bottom + ", " + naturalWidth + ", " + naturalHeight + ", " + surfaceWidth_ + ", " + surfaceHeight_ + ")");
	    		Rect remoteVideoPosition = new Rect();

				// The first portrait layout of a call places the PIP as a full-width strip of
				// height width*288/352. With right=720 and bottom=1280 that gives a height of 589
				// and a top of 691. Both bottom cases give the same strip, as do both upper cases.
				if (neverReadPIPPrefs_) {
					neverReadPIPPrefs_ = false;
		    		switch (getCallLayoutConfiguration()) {
				    	case BottomLeft: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case BottomRight: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case UpperLeft: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = right*288/352;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case UpperRight: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = right*288/352;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case RememberLast: {
				    		isPIPRendered_ = true;
				    		// The saved rectangle is applied once without making it savable, and
				    		// then its vertical extent is replaced by the bottom strip. The steps
				    		// after the switch also reset left and right, so the portrait PIP
				    		// still ends as a full-width strip.
				    		remoteVideoPosition = getPIPPositionFromPrefs();
							setPipPositionOnUI(remoteVideoPosition, false, false);
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		break;
				    	}
				    	case Hidden: {
				    		isPIPRendered_ = false;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		setPIPOff();
				    		break;
				    	}
				    	default: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    	}
	    			}
				} else {
		    		switch (getCallLayoutConfiguration()) {
				    	case BottomLeft: {
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case Hidden:
				    	case BottomRight: {
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case UpperLeft: {
				    		remoteVideoPosition.bottom = right*288/352;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case UpperRight: {
				    		remoteVideoPosition.bottom = right*288/352;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	default: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    	}
	    			}
				}
	    		boolean i420Enabled = true;
	    		int pipWidth = right;
	    		if (i420Enabled) {
	    			// the PIP always starts at the left edge in portrait
	    			pipWidth = right & ~1;
					remoteVideoPosition.set(0, remoteVideoPosition.top & ~1, pipWidth, remoteVideoPosition.bottom & ~1);
	    		}

	    		remoteVideoPosition.right = right;
	    		// Bottom is derived from the even width, so a top of 690 with a width of 720 gives
	    		// 690+589 = 1279. setPipPositionOnUIPortrait then snaps this to 1278.
	    		remoteVideoPosition.bottom = remoteVideoPosition.top + pipWidth * 288 / 352;
	    		setPipPositionOnUIPortrait(remoteVideoPosition, true);
				// setPipPositionOnUIPortrait always moves the PIP, so a hidden PIP has to be
				// switched off again afterwards.
				if (!isPIPRendered_) {
					setPIPOff();
				}
				
	    		if (getCallLayoutConfiguration() == CallLayoutConfiguration.UpperLeft || getCallLayoutConfiguration() == CallLayoutConfiguration.UpperRight) {
	    		}
	    		// In portrait the remote view covers the full display size, whatever bounds were
	    		// passed in.
	    		remoteVideo_.layout(0, 0, naturalWidth, naturalHeight);
				isPortraitInt_ = 1;
	    	} else {
				if (useOpenGL_) {
					left = 0;
					top = 0;
					right = surfaceWidth_;
					bottom = surfaceHeight_;
				}
	    		Log.d(TAG, "Loading landscape layout, onLayout(" + changed + ", " + left + ", " + top + ", " + right + ", " + bottom + ", " + naturalWidth + ", " + naturalHeight + ", " + surfaceWidth_ + ", " + surfaceHeight_ + ")");
	    		
	    		// In landscape, OpenGL stretches the remote view over the display, while software
	    		// mode uses the draw box from RemoteView.onDraw.
	    		if (useOpenGL_) {
					int width = surfaceWidth_;
					int height = surfaceHeight_;
	    			remoteVideo_.layout(0, 0, width, height);
	    		} else {
		    		remoteVideo_.layout(0, 0, canvasWidthHeight_[0], canvasWidthHeight_[1]);
	    		}

	    		Rect remoteVideoPosition = new Rect();

				// On the first landscape layout of a call the PIP is a fixed 211x172 box in the
				// configured corner. Hidden uses the portrait strip instead, but switches the PIP
				// off.
				if (neverReadPIPPrefs_) {
					neverReadPIPPrefs_ = false;
		    		switch (getCallLayoutConfiguration()) {
				    	case BottomLeft: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - 172;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = 211;
				    		break;
				    	}
				    	case BottomRight: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - 172;
				    		remoteVideoPosition.left = right - 211;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case UpperLeft: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = 172;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = 211;
				    		break;
				    	}
				    	case UpperRight: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = 172;
				    		remoteVideoPosition.top = 0;
				    		remoteVideoPosition.left = right - 211;
				    		remoteVideoPosition.right = right;
				    		break;
				    	}
				    	case RememberLast: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition = getPIPPositionFromPrefs();
				    		break;
				    	}
				    	case Hidden: {
				    		isPIPRendered_ = false;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - right*288/352;
				    		remoteVideoPosition.left = 0;
				    		remoteVideoPosition.right = right;
				    		setPIPOff();
				    		break;
				    	}
				    	default: {
				    		isPIPRendered_ = true;
				    		remoteVideoPosition.bottom = bottom;
				    		remoteVideoPosition.top = bottom - 172;
				    		remoteVideoPosition.left = right - 211;
				    		remoteVideoPosition.right = right;
				    	}
	    			}
				} else {
					if (neverReadPIPPrefsLandscape_) {
						neverReadPIPPrefsLandscape_ = false;
			    		switch (getCallLayoutConfiguration()) {
					    	case BottomLeft: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition.bottom = bottom;
					    		remoteVideoPosition.top = bottom - 172;
					    		remoteVideoPosition.left = 0;
					    		remoteVideoPosition.right = 211;
					    		break;
					    	}
					    	case BottomRight: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition.bottom = bottom;
					    		remoteVideoPosition.top = bottom - 172;
					    		remoteVideoPosition.left = right - 211;
					    		remoteVideoPosition.right = right;
					    		break;
					    	}
					    	case UpperLeft: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition.bottom = 172;
					    		remoteVideoPosition.top = 0;
					    		remoteVideoPosition.left = 0;
					    		remoteVideoPosition.right = 211;
					    		break;
					    	}
					    	case UpperRight: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition.bottom = 172;
					    		remoteVideoPosition.top = 0;
					    		remoteVideoPosition.left = right - 211;
					    		remoteVideoPosition.right = right;
					    		break;
					    	}
					    	case RememberLast: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition = getPIPPositionFromPrefs();
					    		break;
					    	}
					    	case Hidden: {
					    		remoteVideoPosition = getCurrentPipPositionOnUI();
					    		break;
					    	}
					    	default: {
					    		isPIPRendered_ = true;
					    		remoteVideoPosition = getCurrentPipPositionOnUI();
					    		if (remoteVideoPosition.left == 0 && remoteVideoPosition.bottom == 0 && remoteVideoPosition.top == 0 && remoteVideoPosition.right == 0) {
						    		remoteVideoPosition.bottom = bottom;
						    		remoteVideoPosition.top = bottom - 172;
						    		remoteVideoPosition.left = right - 211;
						    		remoteVideoPosition.right = right;
					    		}
					    	}
		    			}
					} else {
						// Once both first-layout flags are cleared, the PIP keeps its current
						// position, so moves made through setPipPositionOnUI survive later
						// layouts.
						remoteVideoPosition = getCurrentPipPositionOnUI();
					}
				}
	    		boolean i420Enabled = true;
	    		if (i420Enabled) {
					// Only the top-left corner, rounded down to even, survives. The right and
					// bottom passed to set() are replaced on the next lines, so the PIP is always
					// 211x172.
					remoteVideoPosition.left &= ~1;
					remoteVideoPosition.top &= ~1;
					right &= ~1;
					bottom &= ~1;
					remoteVideoPosition.set(remoteVideoPosition.left, remoteVideoPosition.top, right, bottom);
	    		}

	    		remoteVideoPosition.right = remoteVideoPosition.left + 211;
	    		remoteVideoPosition.bottom = remoteVideoPosition.top + 172;
				// A hidden PIP is not moved. setPipPositionOnUI clamps the box into the display
				// and makes it the savable rectangle.
				if (isPIPRendered_)
					setPipPositionOnUI(remoteVideoPosition, false, true);
				isPortraitInt_ = 0;
	    	}
		}
	}

	/**
	 * Writes the rectangle as left|right|top|bottom, the field order getPIPPositionFromPrefs reads
	 * back.
	 */
	public void saveCurrentPIPPositionToPrefs() {
		@SuppressWarnings("null")
		String pipstring = validForSavePipLocalLeft_ + "|" + validForSavePipLocalRight_ + "|" + validForSavePipLocalTop_ + "|" + validForSavePipLocalBottom_;
		// write to prefs
		ApplicationHandler.getApplicationHandler().setLastPIPPositionPreference(pipstring);
	}

	/**
	 * Hides the PIP without forgetting its stored position. In OpenGL mode the bridge gets a
	 * zero-width rectangle. In software mode the SurfaceView shrinks to 1x1 instead of going GONE,
	 * which would destroy its surface and make surfaceDestroyed stop the capturer.
	 */
	public void setPIPOff() {
		isPIPRendered_ = false;
		if (useOpenGL_) {
			if (getCallLayoutConfiguration() == CallLayoutConfiguration.UpperLeft || getCallLayoutConfiguration() == CallLayoutConfiguration.UpperRight) {
				bridge_.setPIPPosition(0, 0, 0, 0);
			} else {
				bridge_.setPIPPosition(0, 20, 0, 0);
			}
		} else {
			localVideo_.layout(0, 0, 1, 1);
		}
	}

	public void setPIPOn() {
		// A square display counts as portrait here, even though onLayout treats it as landscape.
		boolean isLandscape = surfaceWidth_ > surfaceHeight_;
		isPIPRendered_ = true;
		if (isLandscape) {
	    	// With no stored position, landscape falls back to a 211x172 box in the bottom-right
	    	// corner, and portrait to a full-width bottom strip. On a 720x1280 display the strip's
	    	// top is 1280-589 = 691.
	    	if (pipLocalLeft_ == 0 && pipLocalTop_ == 0 && pipLocalRight_ == 0 && pipLocalBottom_ == 0) {
	    		pipLocalRight_ = displayWidth_;
	    		pipLocalBottom_ = displayHeight_;
	    		pipLocalLeft_ = displayWidth_ - 211;
	    		pipLocalTop_ = displayHeight_ - 172;
	    	}
			Rect rect = new Rect();
			rect.set(pipLocalLeft_, pipLocalTop_, pipLocalRight_, pipLocalBottom_);
			setPipPositionOnUI(rect, true, true);
			requestLayout();
		} else {
	    	if (pipLocalLeft_ == 0 && pipLocalTop_ == 0 && pipLocalRight_ == 0 && pipLocalBottom_ == 0) {
	    		pipLocalRight_ = displayWidth_;
	    		pipLocalBottom_ = displayHeight_;
	    		pipLocalLeft_ = 0;
	    		pipLocalTop_ = displayHeight_ - displayWidth_ * 288 / 352;
	    	}
			Rect rect = new Rect();
			rect.set(pipLocalLeft_, pipLocalTop_, pipLocalRight_, pipLocalBottom_);
			setPipPositionOnUIPortrait(rect, true);
			requestLayout();
		}
	}

	/**
	 * Stores the PIP rectangle and moves the PIP. With overwriteWH the box keeps its size but is
	 * clamped inside the display. For example, left 1069 and top 548 on a 1280x720 display keep
	 * left 1068 after rounding, and right 1279 snaps to 1278.
	 */
	public void setPipPositionOnUI(Rect rect, boolean canSave, boolean overwriteWH) {

		if (overwriteWH) {
			pipLocalTop_ = Math.max(0, Math.min(surfaceHeight_ - rect.height(), rect.top));
			pipLocalLeft_ = Math.max(0, Math.min(surfaceWidth_ - rect.width(), rect.left));
			pipLocalBottom_ = Math.max(rect.height(), Math.min(surfaceHeight_, rect.bottom));
			pipLocalRight_ = Math.max(rect.width(), Math.min(surfaceWidth_, rect.right));
		} else {
			pipLocalTop_ = rect.top;
			pipLocalLeft_ = rect.left;
			pipLocalBottom_ = rect.bottom;
			pipLocalRight_ = rect.right;
		}

		// snap to even numbers
		pipLocalTop_ &= ~1;
		pipLocalLeft_ &= ~1;
		pipLocalBottom_ &= ~1;
		pipLocalRight_ &= ~1;

		if (canSave) {
			validForSavePipLocalTop_ = pipLocalTop_;
			validForSavePipLocalLeft_ = pipLocalLeft_;
			validForSavePipLocalBottom_ = pipLocalBottom_;
			validForSavePipLocalRight_ = pipLocalRight_;
		}

		// apply the position at most once every 16 ms
		long currentTime = System.currentTimeMillis();
		// A call within 16 ms of the last applied move still updates the stored fields, so
		// getCurrentPipPositionOnUI and the next onLayout see the newest rectangle, but the view
		// only moves on a later call.
		if (currentTime - lastTimePIPPositionChanged_ >= 16L ||
				lastTimePIPPositionChanged_ == 0) {
			lastTimePIPPositionChanged_ = currentTime;
			if (!useOpenGL_) {
				localVideo_.layout(pipLocalLeft_, pipLocalTop_, pipLocalRight_, pipLocalBottom_);
			} else {
				bridge_.setPIPPosition(pipLocalLeft_, pipLocalTop_, pipLocalRight_, pipLocalBottom_);
			}
		}
	}

	/**
	 * Moves the PIP for portrait without touching the stored or savable rectangle and without
	 * throttling. Here canSave only selects whether the rectangle is clamped into the display.
	 */
	public void setPipPositionOnUIPortrait(Rect rect, boolean canSave) {
		int pipTop;
		int pipLeft;
		int pipBottom;
		int pipRight;

		if (canSave) {
			pipTop = Math.max(0, Math.min(surfaceHeight_ - rect.height(), rect.top));
			pipLeft = Math.max(0, Math.min(surfaceWidth_ - rect.width(), rect.left));
			pipBottom = Math.max(rect.height(), Math.min(surfaceHeight_, rect.bottom));
			pipRight = Math.max(rect.width(), Math.min(surfaceWidth_, rect.right));
		} else {
			pipTop = rect.top;
			pipLeft = rect.left;
			pipBottom = rect.bottom;
			pipRight = rect.right;
		}

		// snap to even numbers
		pipTop &= ~1;
		pipLeft &= ~1;
		pipBottom &= ~1;
		pipRight &= ~1;


		if (!useOpenGL_) {
			localVideo_.layout(pipLeft, pipTop, pipRight, pipBottom);
		} else {
			bridge_.setPIPPosition(pipLeft, pipTop, pipRight, pipBottom);
		}
	}
	
	/**
	 * Only the software preview is affected; OpenGL mode ignores this call. Going GONE destroys
	 * the preview surface, which stops capture through surfaceDestroyed, and VISIBLE recreates it,
	 * which restarts capture through surfaceCreated.
	 */
	public void setPrivacyMode(boolean enabled) {
    	if (!useOpenGL_) {
	    	if (enabled) {
	    		localVideo_.setVisibility(GONE);
	    	} else {
	    		localVideo_.setVisibility(VISIBLE);
	    	}
    	}
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only logs; size changes reach the preview through onLayout.
		Log.i(TAG, "Surface has changed its size (width=" + width + ", height=" + height + ", format=" + format + ")");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "Surface for preview created.");
		CapturerVideo_Camera cameraVideoCapturer = CapturerVideo_Camera.getInstance();
		if (cameraVideoCapturer != null) {
			cameraVideoCapturer.setLayout(requestedLayout_, displayRotation_, naturalOrientation_, deviceSupportsRotationChange_, useOpenGL_);
			cameraVideoCapturer.setPreviewDisplay(holder);
			CapturerVideo_Camera.getInstance().requestJavaStart();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "Surface for preview destroyed.");
		CapturerVideo_Camera cameraVideoCapturer = CapturerVideo_Camera.getInstance();
		if (cameraVideoCapturer != null) {
			cameraVideoCapturer.setPreviewDisplay(null);
			CapturerVideo_Camera.getInstance().requestJavaStop();
		}
	}

	/**
	 * Asks for the next remote frame. In software mode postInvalidate may be called off the UI
	 * thread and schedules onDraw, which pulls the frame from the bridge.
	 */
	public void updateRemoteVideo() {
		if (useOpenGL_)
    		((VideoComposerSurface)remoteVideo_).requestRender();
    	else
    		remoteVideo_.postInvalidate();
	}
}
