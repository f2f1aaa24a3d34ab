package com.mellera.z4mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;

/**
 * This class defines some basic functionality that is common to both
 * SurfaceView-based and TextureView-based camera Views.
 */
@SuppressLint("NewApi")
public class CameraView extends ViewGroup {
	/**
	 * The single preview child View. It is null after releaseCamera(), which makes initialize()
	 * build and register a new one.
	 */
	View cameraView = null;
	/**
	 * The open camera handle. It is null whenever the camera is released, and initializeCamera()
	 * reopens it when needed.
	 */
	Camera cameraContext = null;

	private boolean usingTexture = false;
	/**
	 * Last value from getScreenRotation() applied by the orientation listener. It stays in 0..359,
	 * so the initial -1 makes the first event apply.
	 */
	private int lastRotation = -1;
	/**
	 * Set once the single delayed retry in retryIfFalse() has been used. It is reset each time a
	 * new preview View is created.
	 */
	private boolean wasTried = false;
	/**
	 * Holds the listener registered by setListener(), so removeListener() can unregister that same
	 * instance.
	 */
	private Object callbackObject = null;

	private OrientationEventListener orientationEventListener;
	
	public CameraView(Context context) {
		super(context);
		initialize(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Releases the camera instance and removes the camera preview View.
	 */
	public void releaseCamera() {
		// Rotation updates stop even when no camera is open.
		orientationEventListener.disable();
		if ( cameraContext != null ) {
			cameraContext.release();
			cameraContext = null;
			removeListener(cameraView);
			this.removeAllViews();
			// Clearing the View lets reconnectCamera() -> initialize() create and register a fresh
			// preview View.
			cameraView = null;
		}
	}
	
	/**
	 * Reconnect to the camera service, and refresh the preview. This can be
	 * called after a previous call to releaseCamera().
	 */
	public void reconnectCamera() {
		// initialize() may make a new orientation listener, so the one in place after it is enabled.
		if ( cameraContext == null )
			initialize(getContext());
		orientationEventListener.enable();
	}
	
	/**
	 * Determine whether the running app is on a tablet or phone device,
	 * based around the screen size configurations.
	 * @param context - The running application's Context
	 * @return true if detected as a Tablet, false otherwise
	 */
	public boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout 
			& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	
		boolean large = (( context.getResources().getConfiguration().screenLayout 
			& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Determine whether the running app is on a very large tablet.
	 * @param context - The running application's Context
	 * @return true if detected as an extra large Tablet, false otherwise.
	 */
	public boolean isExtraLargeTablet(Context context) {
		return (( context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Instantiate the internal camera View, set up values,
	 * and create the screen orientation listener.
	 * @param context - The running application's Context
	 */
	private void initialize(Context context) {
		if ( cameraView == null ) {
			// TextureView exists from API 14. Older releases use a SurfaceView with push buffers.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Set a TextureView in place
				cameraView = new TextureView(context);
				wasTried = false;

				setListener(cameraView);

				usingTexture = true;
			} else {
				// Set a SurfaceView in place
				cameraView = new SurfaceView(context);
				((SurfaceView)cameraView).getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				((SurfaceView)cameraView).getHolder().setSizeFromLayout();

				wasTried = false;
				setListener(cameraView);
			}

			// Add the view to this layout
			addView(cameraView);

			// Set default properties
			setBackgroundColor(Color.TRANSPARENT);
			cameraView.setBackgroundColor(Color.TRANSPARENT);

			// Try listening for orientation changes
			orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int orientation) {
					// The sensor reports every small tilt. Only a change in the computed display
					// rotation reaches the camera.
					if ( lastRotation != getScreenRotation() ) {
						lastRotation = getScreenRotation();

						if ( cameraView != null ) {
							// Any failure, including no open camera, is ignored. lastRotation is
							// already updated, so the same rotation is not tried again.
							try {
								// Before API 14 the display orientation cannot change while the
								// preview runs, so the preview is stopped and restarted around the
								// call.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
									cameraContext.stopPreview();
								
								cameraContext.setDisplayOrientation(getScreenRotation());
                                
								if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
									cameraContext.startPreview();
							} catch ( Exception e ) { }
							
							postInvalidate();
						}
					}
				}
			};
		}
	}

	/**
	 * Check whether the current device orientation is in Landscape mode.
	 * @return true if in Landscape, false if Portrait
	 */
	private boolean isLandscape() {
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();

		// Get current size of the screen
		mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
		// A square display counts as portrait.
		return ( displayMetrics != null ) ? displayMetrics.widthPixels > displayMetrics.heightPixels : false;
	}

	/**
	 * Get the current rotation of the screen relative to the default position
	 * @return degrees - the current screen's degrees to rotate to get back to default position
	 */
	private int getScreenRotation() {
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = 0;

		// Any other rotation value keeps 0.
		switch ( mWindowManager.getDefaultDisplay().getRotation() ) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
		}

		// The result depends on the sensor orientation of selectedCamera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(selectedCamera, info);

		// Example: front sensor 270 with display 90 gives (270+90)%360 = 0, and the mirror step
		// gives (360-0)%360 = 0. Back sensor 90 with display 90 gives (90-90+360)%360 = 0. Adding
		// 360 keeps the value non-negative.
		int result;
		if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
			result = ( info.orientation + rotation ) % 360;
			result = ( 360 - result ) % 360;  // compensate the mirror
		} else {  // back-facing
			result = ( info.orientation - rotation + 360 ) % 360;
		}

		return result;
	}

	/**
	 * Index of the opened camera, read by getScreenRotation(). It is 0 when no front-facing camera
	 * was found.
	 */
	private int selectedCamera;
	/**
	 * Opens a camera once while this View is shown and returns true when one is open. It may block
	 * during the retry in retryIfFalse().
	 */
	private boolean initializeCamera() {
		if ( !isShown() || cameraView == null )
			return false;

		Camera.CameraInfo c = new Camera.CameraInfo();

		if ( cameraContext == null ) {
			try {
				// The layout editor has no camera service.
				if ( isInEditMode() )
					return false;
				
				// Prefer the front-facing camera, if there is one
				for ( int i = 0; i < Camera.getNumberOfCameras(); i++ ) {
					Camera.getCameraInfo(i, c);
					if ( c.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
						cameraContext = Camera.open(i);
						if ( cameraContext == null )
							retryIfFalse(false);

						cameraContext.setDisplayOrientation(getScreenRotation());
						
						selectedCamera = i;

						// Now make sure the layout matches the current camera working parameters
						requestLayout();

						setFormat();
						
						return retryIfFalse( ( cameraContext != null ) );
					}
				}

				// Camera.open() without an index opens the first back-facing camera.
				selectedCamera = 0;
				cameraContext = Camera.open();
				if ( cameraContext == null )
					retryIfFalse(false);

				cameraContext.setDisplayOrientation(getScreenRotation());
				setFormat();

				// Now make sure the layout matches the current camera working parameters
				requestLayout();
			} catch ( Exception e ) { return retryIfFalse( ( cameraContext != null ) ); }

			return retryIfFalse( ( cameraContext != null ) );
		}

		return true;
	}

	/**
	 * Used internally to retry the camera initialization once, after a short
	 * wait, when the first attempt failed.
	 * @param flag - The boolean to check.
	 * @return The original flag value, unless the internal access was attempted and failed.
	 */
	private boolean retryIfFalse(boolean flag) {
		// Only the first failure for a preview View sleeps and retries. A second failure releases
		// everything and tells the user.
		if ( !flag && !wasTried ) {
			// This blocks the calling thread, which for the surface callbacks is the UI thread.
			try {
				// Wait 2 seconds, and try again....
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Set before the nested call, so a failure inside it takes the release branch instead
			// of retrying again.
			wasTried = true;

			// Call the initialization function again. If this time is successful,
			//  this will return true, otherwise false again.
			return initializeCamera();
		} else if ( !flag ) {
			// This also clears cameraView, so later initializeCamera() calls return false until
			// reconnectCamera().
			releaseCamera();
			Toast.makeText(getContext(),
				"Could not connect to camera.", Toast.LENGTH_LONG).show();
		}

		return flag;
	}

	public void setFormat() {
		// Use default formatting. Override this routine to change this behavior if needed.
	}

	/**
	 * Add any necessary event listeners to the camera's SurfaceView or
	 * TextureView, in order to execute routines during different events, such
	 * as Surface creation, change or destruction.
	 * @param view
	 */
	@SuppressLint("NewApi")
	public void setListener(Object view) {
		// Only one listener is tracked in callbackObject. Registering again replaces the stored
		// reference.
		if ( SurfaceView.class.isInstance(view) ) {
			SurfaceHolder sHolder = ((SurfaceView)view).getHolder();
			if ( sHolder != null ) {
				callbackObject = new SurfaceHolder.Callback() {

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						// The preview target is gone, so the camera is released. surfaceCreated
						// and surfaceChanged reopen it through initializeCamera().
						if ( cameraContext != null && cameraView != null ) {
							cameraContext.stopPreview();
							cameraContext.release();
							cameraContext = null;
							orientationEventListener.disable();
						}
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						if ( initializeCamera() ) {
							try {
								// The preview is stopped before the display target is switched,
								// then restarted on the new holder.
								cameraContext.stopPreview();
								cameraContext.setPreviewDisplay(holder);
								cameraContext.startPreview();
								orientationEventListener.enable();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height)
					{
						if ( initializeCamera() ) {
							try {
								cameraContext.stopPreview();
								cameraContext.setPreviewDisplay(holder);
								cameraContext.startPreview();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};

				sHolder.addCallback((SurfaceHolder.Callback)callbackObject);
			}
		} else if ( TextureView.class.isInstance(view) ) {
			callbackObject = new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height)
				{
					if ( initializeCamera() ) {
						try {
							cameraContext.stopPreview();
							cameraContext.setPreviewTexture(surface);
							cameraContext.setDisplayOrientation(getScreenRotation());
							cameraContext.startPreview();
							orientationEventListener.enable();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException npe) {
							npe.printStackTrace();
						}
					}
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					if ( cameraContext != null && cameraView != null ) {
						cameraContext.stopPreview();
						cameraContext.release();
						cameraContext = null;
						orientationEventListener.disable();
					}

					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height)
				{
					if ( initializeCamera() ) {
						// A resize of the same texture needs no rebinding. Only a different
						// SurfaceTexture is attached.
						if ( surface != ((TextureView)cameraView).getSurfaceTexture() ) {
							try {
								cameraContext.stopPreview();
								cameraContext.setPreviewTexture(surface);
								cameraContext.setDisplayOrientation(getScreenRotation());
								cameraContext.startPreview();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			};

			((TextureView)view).setSurfaceTextureListener(
				(TextureView.SurfaceTextureListener)callbackObject);
		}
	}

	/**
	 * Remove any event listeners set by setListener(). Call this function to free
	 * any such pending callbacks during transition states.
	 * @param view
	 */
	@SuppressLint("NewApi")
	public void removeListener(Object view) {
		if ( SurfaceView.class.isInstance(view) ) {
			SurfaceHolder sHolder = ((SurfaceView)view).getHolder();
			if ( sHolder != null ) {
				sHolder.removeCallback((SurfaceHolder.Callback)callbackObject);
			}
		} else if ( TextureView.class.isInstance(view) ) {
			((TextureView)view).setSurfaceTextureListener(null);
			callbackObject = null;
		}
	}

	@Override
	protected void onLayout(boolean xChanged, int xPos, int yPos, int xRight, int yBottom) {
		int calculatedWidth = xRight - xPos;
		int calculatedHeight = yBottom - yPos;

		// The preview fills the view while keeping its aspect ratio. The overflow is split evenly
		// and cropped at both edges.
		if ( cameraContext != null ) {
			Camera.Parameters cParams = cameraContext.getParameters();
			Camera.Size pSize = cParams.getPreviewSize();

			float camWidth;
			float camHeight;
			if ( isLandscape() ) {
				camWidth = pSize.width;
				camHeight = pSize.height;
			} else {
				// Width and height are swapped in portrait so the preview size matches the screen
				// orientation.
				camWidth = pSize.height;
				camHeight = pSize.width;
			}

			// Determine best fit
			float scale = Math.max(calculatedWidth / camWidth, calculatedHeight / camHeight);
			// Example: a 1000x600 view with a 640x480 preview gives scale = max(1.5625, 1.25) =
			// 1.5625, so the preview is 1000x750 at offset (0, -75).
			int finalWidth = (int)(camWidth * scale);
			int finalHeight = (int)(camHeight * scale);
			int finalOffsetW = (calculatedWidth - finalWidth) / 2;
			int finalOffsetH = (calculatedHeight - finalHeight) / 2;

			cameraView.layout(finalOffsetW, finalOffsetH, finalOffsetW + finalWidth, finalOffsetH + finalHeight);
		} else if ( cameraView != null ) {
			// If all else fails ...
			cameraView.layout(0, 0, calculatedWidth, calculatedHeight);
		}
	}
}
