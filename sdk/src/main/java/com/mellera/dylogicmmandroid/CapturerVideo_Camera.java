/*
 * Connects a native video pipeline to the Android legacy Camera API. The native side and the Java
 * side each request start or stop, and syncStatus opens the camera only when both ask for running
 * and the capturer is not locked. internal_start opens and configures the camera, queues three
 * frame-sized buffers and starts the preview. onPreviewFrame then hands each frame of the expected
 * size to native code, with mirror, flip and rotate flags computed by setLayout, and returns the
 * buffer to the camera. State changes lock both the instance and MediaMutex.class, which
 * RendererAudio_AudioTrack also locks.
 */
package com.mellera.dylogicmmandroid;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.mellera.android.utils.CameraInfo;
import com.mellera.android.utils.CameraUtils;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.VideoLayout;

import java.util.List;

public class CapturerVideo_Camera implements Camera.PreviewCallback, Camera.ErrorCallback
{

    private static final String TAG = "MelleraSDK.CapturerVideo_Camera";


    /**
     * Used both for what each side requested and for the camera's actual state.
     */
    public enum CameraStatus
    {
        STATUS_REST,
        STATUS_RUNNING
    }

    /**
     * Set by the constructor to the most recently built capturer and cleared by
     * detachNativeInstance.
     */
    private static CapturerVideo_Camera instance_ = null;

    private Camera camera_;
    /**
     * The three buffers are each one preview frame long and are lent to the camera for buffered
     * preview callbacks. Each is queued again after onPreviewFrame uses it, and all are dropped on
     * stop.
     */
    private byte[] cameraBuffer01_ = null;
    private byte[] cameraBuffer02_ = null;
    private byte[] cameraBuffer03_ = null;

    /**
     * The two requested states only decide what syncStatus does; cameraStatus_ is changed only by
     * internal_start, internal_stop and onError.
     */
    private CameraStatus requestedNativeStatus_ = CameraStatus.STATUS_REST;
    private CameraStatus requestedJavaStatus_ = CameraStatus.STATUS_REST;
    private CameraStatus cameraStatus_ = CameraStatus.STATUS_REST;
    /**
     * While true, syncStatus stops the camera whatever the two requests say.
     */
    private boolean locked_  = false;

    private boolean deviceSupportsRotationChange_  = false;
    private boolean isUsingOpenGL_  = false;

    /**
     * Requested preview size, 352x288 unless setFormat changes it; the camera may end up with
     * another size, see curWidth_.
     */
    private int width_ = 352;
    private int height_ = 288;
    /**
     * Size and depth the camera actually accepted, read back after setParameters; they size the
     * buffers and are used to check frame lengths.
     */
    private int curWidth_ = 0;
    private int curHeight_ = 0;
    private int curBitsPerPixel_ = 0;
    /**
     * Rounded up when applied, so 14.5 becomes 15 frames per second.
     */
    private double frameRate_ = 15;
    private SurfaceHolder surfaceHolder_ = null;
    
    
    private boolean useBackCamera_ = false;
    private boolean isPortrait_ = false;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees.
     */
    int displayRotation_;
    
  
    /**
     * Recomputed from scratch by each setLayout call and passed to native code with every frame.
     */
    boolean haveToRotate_ = false;
    boolean haveToMirror_ = false;
    boolean haveToFlip_ = false;
    
    // Native information.
    private long ptrToNativeCapturerVideo_Camera_;
    private String mainCameraName_;
    private CameraInfo cameraInfo_;

    /**
     * Looks up the front camera's info from the camera name and Build.MODEL, and registers this
     * object as the static instance.
     */
    protected CapturerVideo_Camera(long ptrToNativeCapturerVideo_Camera, String mainCameraName) {
        ptrToNativeCapturerVideo_Camera_ = ptrToNativeCapturerVideo_Camera;
        mainCameraName_ = mainCameraName;

        cameraInfo_ = CameraInfo.getCameraInfoByDeviceNameAndModel(mainCameraName_, Build.MODEL);

        useBackCamera_ = false;
        
        Log.i(TAG, "CapturerVideo_Camera created.");

        instance_ = this;
    }
    
    /**
     * Returns the same field as getInstanceNotSynchronized, but holds the class lock while reading
     * it.
     */
    public static synchronized CapturerVideo_Camera getInstance(){
        return instance_;
    }
    
    public static CapturerVideo_Camera getInstanceNotSynchronized(){
         return instance_;
    }

    // INTERNAL UTILITY CODES.

    /**
     * Starts a CapturerVideo_Camera. It sets all parameters of the structure on the object.
     */
    private synchronized void internal_start()
    {
        // Holding MediaMutex.class serializes camera setup with the other media objects that lock
        // the same class.
        synchronized (MediaMutex.class)
        {
            if (cameraStatus_ == CameraStatus.STATUS_RUNNING)
            {
                Log.d(TAG, "Request start on a CapturerVideo_Camera that is already running.");
            }
            else
            {
                // Get the current camera info.
                CameraInfo cameraInfo =getCurCameraInfo();

                // Acquire camera.
                try
                {
                    // A thrown exception is only logged, so the null check below handles both
                    // kinds of failure.
                    camera_ = CameraUtils.createCamera(cameraInfo.getDeviceName());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to acquire camera (" + cameraInfo.toString() + "). Exception: " + e.getMessage() + '.');
                }

                // The status stays REST, so a later syncStatus retries. The toast is posted to the
                // main thread handler because this method runs on whatever thread made the
                // request.
                if (camera_ == null)
                {
                    // Failed to get camera.
                    Log.e(TAG, "Failed to acquire camera (" + cameraInfo.toString() + ").");

                    // Notify the user.
                    ApplicationHandler.getApplicationHandler().getMainThreadHandler().post(new Runnable()
                    {
                        public void run()
                        {
                            ApplicationHandler applicationHandler = ApplicationHandler.getApplicationHandler();
                            Toast.makeText(applicationHandler.getAndroidApplication(),
                                    applicationHandler.getCoreTranslationsHandler().getStringFromCoreTranslations("ANDROID_CAMERA_ERROR_NOT_AVAILABLE"),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else
                {
                	// setDisplayOrientation exists only from API level 8. Orientation is left at 0
                	// because any rotation is requested from native code through the flags
                	// instead.
                	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ){
                		camera_.setDisplayOrientation(0);
                	}
                    // Get camera parameters.
                    Camera.Parameters cameraParameters = camera_.getParameters();
                    
                    cameraParameters.set("orientation", "portrait");
                    cameraParameters.set("rotation", 0);
                    cameraParameters.setRotation(0);

                    // Set resolution.
                    double approximatedFrameRate = Math.ceil(frameRate_);
                    try
                    {
                        cameraParameters.setPreviewFrameRate((int) approximatedFrameRate);

                        cameraParameters.setPreviewSize(width_, height_);

                        Log.i(TAG, "Setting camera (" + cameraInfo.toString() + ") to " + width_ + "x" + height_ + "@" + (int) approximatedFrameRate
                                + "Hz.");

                        // HTC specific parameters.
                        if (getCurCameraInfo() == CameraInfo.FRONT_CAMERA_HTC)
                        {
                            cameraParameters.set("front-camera-mode", "reverse");
                        }

                        // If the camera rejects the requested size, the loop starts from the first
                        // listed size. Each size that is at least the requested size in both
                        // dimensions and no larger than the current pick replaces it. Example for
                        // 352x288 with the list [1280x720, 640x480, 320x240]: 1280x720 stays, then
                        // 640x480 replaces it, and 320x240 is too small, so 640x480 is used. If no
                        // size is large enough, the first listed size is kept. A second rejection
                        // goes to the outer catch.
                        try
                        {
                            camera_.setParameters(cameraParameters);
                        }
                        catch (RuntimeException e)
                        {
                            Log.w(TAG,
                                    "Failed to set " + width_ + "x" + height_ + " resolution, try with higher similar.");

                            List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
                            int maxWidth = sizes.get(0).width;
                            int maxHeight = sizes.get(0).height;

                            for (Camera.Size size : sizes)
                            {
                                if ((size.width >= width_) && (size.height >= height_) && (size.width <= maxWidth) && (size.height <= maxHeight))
                                {
                                    maxWidth = size.width;
                                    maxHeight = size.height;
                                }
                            }

                            cameraParameters.setPreviewFrameRate((int) approximatedFrameRate);
                            cameraParameters.setPreviewSize(maxWidth, maxHeight);

                            Log.i(TAG, "Setting camera (" + cameraInfo.toString() + ") to " + maxWidth + "x" + maxHeight + "@" + (int) approximatedFrameRate
                                    + "Hz.");

                            camera_.setParameters(cameraParameters);
                        }

                        // Get parameters.
                        Camera.Parameters newCameraParameters = camera_.getParameters();
                        Camera.Size resolution = newCameraParameters.getPreviewSize();
                        

                        curHeight_ = resolution.height;
                        curWidth_ = resolution.width;
                        PixelFormat pixelFormatFound = new PixelFormat();
                        PixelFormat.getPixelFormatInfo(newCameraParameters.getPreviewFormat(), pixelFormatFound);
                        curBitsPerPixel_ = pixelFormatFound.bitsPerPixel;
                        // For example, 352x288 at 12 bits per pixel gives 152064 bytes.
                        int bufferSize = (curWidth_ * curHeight_ * curBitsPerPixel_) / 8;

                        // Allocate buffers.
                        camera_.setErrorCallback(this);
                        cameraBuffer01_ = new byte[bufferSize];
                        cameraBuffer02_ = new byte[bufferSize];
                        cameraBuffer03_ = new byte[bufferSize];

                        // Three queued buffers let the camera fill one while another is being
                        // processed.
                        CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer01_, TAG);
                        CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer02_, TAG);
                        CameraUtils.invokeAddCallbackBuffer(camera_, cameraBuffer03_, TAG);


                        CameraUtils.invokeSetPreviewCallbackWithBuffer(camera_, this, TAG);

                        // Set the preview surface.
                        if (surfaceHolder_ != null){
                            camera_.setPreviewDisplay(surfaceHolder_);
                        }
                        else {
                            Log.i(TAG, "Surface holder not yet available.");
                            camera_.setPreviewDisplay(null);
                        }
                        camera_.startPreview();

                        Log.i(TAG, "CapturerVideo_Camera STARTED.");
                        // RUNNING is set only after startPreview succeeds, so every failure above
                        // leaves the status at REST.
                        cameraStatus_ = CameraStatus.STATUS_RUNNING;
                    }
                    catch (Exception exc)
                    {
                        // The camera is released and cleared so that the next start opens it
                        // again.
                        Log.e(TAG, "Error during initialization of CapturerVideo_Camera. Exception: " + exc.getMessage());
                        if (camera_ != null)
                        {
                            camera_.release();
                        }
                        camera_ = null;
                    }
                }
            }
        }
    }

    /**
     * Stops the CapturerVideo_Camera if it was running, or do nothing if it was already stopped.
     */
    private synchronized void internal_stop() {
        synchronized(MediaMutex.class)
        {
            // Stopping twice is harmless, because only a non-REST status reaches stopPreview and
            // release.
            if (cameraStatus_ != CameraStatus.STATUS_REST)
            {
                cameraStatus_ = CameraStatus.STATUS_REST;

                camera_.stopPreview();
                camera_.release();
                camera_ = null;

                cameraBuffer01_ = null;
                cameraBuffer02_ = null;
                cameraBuffer03_ = null;
                
                Log.i(TAG, "CapturerVideo_Camera was not in REST state and so was really stopped");
            }
            Log.i(TAG, "CapturerVideo_Camera STOPPED.");
        }
    }

    /**
     * Both internal methods check cameraStatus_, so calling this repeatedly is harmless. For
     * example, a native start alone keeps the camera closed until Java also requests a start, and
     * either side's stop closes it.
     */
    private synchronized void syncStatus()
    {
        if (locked_)
        {
            internal_stop();
        }
        else
        {
            if ((requestedNativeStatus_ == CameraStatus.STATUS_RUNNING) && (requestedJavaStatus_ == CameraStatus.STATUS_RUNNING))
            {
                internal_start();
            }
            else
            {
                internal_stop();
            }
        }
    }

    // NATIVE MANAGEMENT METHODS.
    /**
     * When native side want to release this object, it will call this method.
     */
    synchronized protected void detachNativeInstance()
    {
        // Clears the static instance and the native pointer; camera state is left unchanged.
        instance_ = null;

        ptrToNativeCapturerVideo_Camera_ = 0;
        
        Log.d(TAG, "CapturerVideo_Camera release.");
    }

    // JAVA MANAGEMENT METHODS.

    public synchronized Camera getCamera()
    {
        return camera_;
    }

    public synchronized CameraStatus getCameraStatus()
    {
        return cameraStatus_;
    }


    public synchronized CameraInfo getCurCameraInfo()
    {
        // The back camera always uses the fixed BACK_CAMERA info; the front camera uses the
        // device-specific info found in the constructor.
        return (useBackCamera_ ? CameraInfo.BACK_CAMERA : cameraInfo_);
    }
    
    /**
     * Unlocked variant, used by setLayout, which is not synchronized.
     */
    public CameraInfo getCurCameraInfoNotSynchronized(){
        return (useBackCamera_ ? CameraInfo.BACK_CAMERA : cameraInfo_);
    }

    public synchronized CameraInfo getMainCameraInfo() {
        return cameraInfo_;
    }

    /**
     * The camera stays stopped until unlock, whatever start requests arrive.
     */
    public synchronized void lock()
    {
        locked_ = true;

        syncStatus();
    }

    // NATIVE METHODS.


    protected native int native_onNextFrameBuffer(long ptrToNativeCapturerVideo_Camera, byte[] cameraBuffer, int bufferLen, int frameWidth, int frameHeight, boolean mirrorImage,  boolean flipImage, boolean rotate180Degrees );

    // CALLBACKS.
    
    @Override
    public void onError(int error, Camera camera) {
        // After the camera server dies the status returns to REST, and the requested states are
        // left as they were. The next request that reaches syncStatus with both sides running
        // therefore reopens the camera.
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            synchronized(MediaMutex.class)
            {

                if (cameraStatus_ != CameraStatus.STATUS_REST)
                {
                    cameraStatus_ = CameraStatus.STATUS_REST;
                    
                    // Only the camera this object currently holds is stopped and released.
                    if (camera == camera_){
	                    camera_.stopPreview();
	                    camera_.release();
	                    camera_ = null;
	
	                    cameraBuffer01_ = null;
	                    cameraBuffer02_ = null;
	                    cameraBuffer03_ = null;
                    }
                }
                Log.e(TAG, "CapturerVideo_Camera STOPPED due server camera died.");
            }
            Log.e(TAG, "Camera SERVER DIED, camera will not work as expected.");
        } else {
            Log.e(TAG, "Camera ERROR (code=" + error + ").");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving when the camera is not running are ignored, and their buffer is not
        // queued again.
        if (camera_ != null && cameraStatus_ == CameraStatus.STATUS_RUNNING)
        {
            // Convert picture to byte array and pass it to the native side.
            int width = curWidth_;
            int height = curHeight_;
            // The length check assumes 12 bits per pixel whatever curBitsPerPixel_ says. A 352x288
            // frame must be 152064 bytes, and frames of any other length are skipped but still
            // re-queued.
            int bitDepth = 12;

            if (width * height * bitDepth / 8 == data.length)
            {
            	// Without OpenGL, native code is never asked to rotate, overriding what setLayout
            	// chose.
            	if (!isUsingOpenGL_){
            		haveToRotate_=false;
            	}
                native_onNextFrameBuffer(ptrToNativeCapturerVideo_Camera_, data, data.length, width, height, haveToMirror_, haveToFlip_, haveToRotate_);
            }

            // Returns the buffer so the camera keeps having somewhere to write frames.
            CameraUtils.invokeAddCallbackBuffer(camera, data, TAG);
        }
    }

    /**
     * The four request methods each set one side's wish and let syncStatus reconcile it with the
     * lock.
     */
    public synchronized void requestJavaStart()
    {
        Log.d(TAG, "Requested by Java a camera start.");
        requestedJavaStatus_ = CameraStatus.STATUS_RUNNING;

        syncStatus();
    }

    public synchronized void requestJavaStop()
    {
        Log.d(TAG, "Requested by Java a camera stop.");
        requestedJavaStatus_ = CameraStatus.STATUS_REST;

        syncStatus();
    }

    protected synchronized void requestNativeStart()
    {
        Log.d(TAG, "Requested by Native a camera start.");
        requestedNativeStatus_ = CameraStatus.STATUS_RUNNING;

        syncStatus();
    }

    protected synchronized void requestNativeStop()
    {
        Log.d(TAG, "Requested by Native a camera stop.");
        requestedNativeStatus_ = CameraStatus.STATUS_REST;

        syncStatus();
    }

    /**
     * New values take effect at the next start; a running camera is restarted now so they apply at
     * once.
     */
    public synchronized void setFormat(int width, int height, double frameRate)
    {
        width_ = width;
        height_ = height;
        frameRate_ = frameRate;

        if (cameraStatus_ == CameraStatus.STATUS_RUNNING)
        {
            internal_stop();
            internal_start();
        }
    }

    /**
     * Computes the three frame flags from scratch. The Surface rotation is turned into degrees, 90
     * is added in landscape, and the camera's own 90-degree rotation is added if it has one. That
     * gives an angle; the flags are chosen by angle and then adjusted for mirrored cameras,
     * specific front cameras and non-OpenGL rendering. The method is not synchronized.
     */
    public void setLayout(VideoLayout.Layout layout, int rotation, int displayOrientation, boolean deviceSupportsRotationChange, boolean isUsingOpenGL) {

        isPortrait_ = (layout == VideoLayout.Layout.LAYOUT_PORTRAIT);

        deviceSupportsRotationChange_ =  deviceSupportsRotationChange;
        displayRotation_ = rotation;
        
        haveToFlip_ = false;
        haveToRotate_ = false;
        haveToMirror_ = false;
        
        isUsingOpenGL_ = isUsingOpenGL;
                
        CameraInfo curCamera = getCurCameraInfoNotSynchronized();
        boolean isUsingBackCamera = (curCamera == CameraInfo.BACK_CAMERA);
        
        int display;
        
        switch (displayRotation_) {
        case Surface.ROTATION_0: display = 0; break;
        case Surface.ROTATION_90: display = 90; break;
        case Surface.ROTATION_180: display = 180; break;
        case Surface.ROTATION_270: display = 270; break;
        // Unknown rotation values are treated as 0 degrees.
        default: display = 0;
        }

        int cameraRotation = (curCamera.isRotated() ? 90 : 0);
        
        // Can reach 360, for example ROTATION_270 in landscape; the modulo below wraps it back to
        // 0.
        if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE){
        	display += 90;
        }

        // Example: front rotated camera (cameraRotation=90), ROTATION_90, portrait: (360-180)%360 = 180. A
        // back camera in the same case gives (90-90+360)%360 = 0. The result is always 0, 90, 180
        // or 270.
        int cameraAngle;
        if (!isUsingBackCamera)
            cameraAngle = (360 - ((display+cameraRotation) % 360)) % 360;
        else
            cameraAngle = (cameraRotation - display + 360) % 360;
        
        Log.i(TAG, "JNIHWDecoder: Camera device is "+curCamera.getDeviceName()+", camera rotation would be "+cameraAngle+" degrees. isMirrored = "+curCamera.isMirrored()+", isRotated = "+curCamera.isRotated()
                + ", deviceSupportsRotation="+deviceSupportsRotationChange+", isUsingOpenGL="+isUsingOpenGL+", isUsingBackCamera="+isUsingBackCamera+", isPortrait="+isPortrait_);
        // At 0 degrees the frame is rotated, and flipped and mirrored for the back camera or a
        // rotated front camera.
        if (cameraAngle == 0) {
        	haveToRotate_ = true;
        	if (isUsingBackCamera){
        		haveToFlip_ = true;
        		haveToMirror_= true;
        	} else {
                if (curCamera.isRotated()) {
                	haveToFlip_ = true;
                	haveToMirror_ = true;
                }
        	}
        } else if (cameraAngle == 90) {
        	haveToFlip_ = true;
        	haveToMirror_ = true;
        } else if (cameraAngle == 180) {
        	haveToRotate_ = true;
        	if (isUsingBackCamera){
        		haveToFlip_ = true;
        		haveToMirror_ = true;
        	} else
            if (curCamera.isRotated()){
            	haveToFlip_ = true;
            	haveToMirror_ = true;
            }
        	haveToFlip_= !haveToFlip_;
        	haveToMirror_ = !haveToMirror_;
        } else if (cameraAngle == 270) {
        	if (!deviceSupportsRotationChange && curCamera.isRotated()){
            	haveToRotate_= true;
        	}
        }

        
        // A mirrored sensor inverts whatever mirror choice the angle gave.
        if (curCamera.isMirrored()) {
        	haveToMirror_ = !haveToMirror_;
        }
        
        
        //Corrections for specific phones
        if (curCamera == CameraInfo.FRONT_CAMERA_NV){
            if (cameraAngle == 0){
            	haveToFlip_ = !haveToFlip_;
            } else {
            	haveToMirror_ = !haveToMirror_;
            }
        } else if (curCamera == CameraInfo.FRONT_CAMERA_MOTOROLA){
        	haveToFlip_ = !haveToFlip_;
        	if (cameraAngle == 0){

        	} else {
            	haveToMirror_ = !haveToMirror_;
        	}
        } else if (curCamera == CameraInfo.FRONT_CAMERA_SAMSUNG){
        	if (cameraAngle == 0){
	        	haveToFlip_ = !haveToFlip_;
	        	haveToMirror_ = !haveToMirror_;
        	}
        }
        
        // Without OpenGL, front cameras other than the HTC one get one more mirror toggle on
        // devices without rotation change.
        if (!isUsingOpenGL_){
        	if (!deviceSupportsRotationChange && !isUsingBackCamera && !(curCamera == CameraInfo.FRONT_CAMERA_HTC)){
        		haveToMirror_ = !haveToMirror_;
        	}
        }
    }

    /**
     * The holder is kept so that a later start uses it. The preview is stopped before the surface
     * changes and restarted only if the camera is running; a failed restart releases the camera, so
     * that a later start opens it again.
     */
    public synchronized void setPreviewDisplay(SurfaceHolder holder)
    {
        synchronized(MediaMutex.class)
        {

            // The holder is stored even with no camera open, so internal_start can use it.
            surfaceHolder_ = holder;

            if (camera_ != null)
            {
                try
                {
                    camera_.stopPreview();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error in stopPreview. Exception: " + e.getMessage());

                }

                try
                {
                    camera_.setPreviewDisplay(holder);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error in setPreviewDisplay. Exception: " + e.getMessage());

                }

                if (cameraStatus_ == CameraStatus.STATUS_RUNNING)
                {
                    try
                    {
                        camera_.startPreview();
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in startPreview. Exception: " + e.getMessage());
                        internal_stop();

                    }
                }
            }
        }
    }

    public synchronized void unlock()
    {
        locked_ = false;

        syncStatus();
    }

    /**
     * Changing cameras restarts through the Java requests. This leaves the Java side requesting
     * running even if it had requested a stop before.
     */
    public synchronized void useBackCamera(boolean useBack)
    {
        if (useBack != useBackCamera_) {
            useBackCamera_ = useBack;
            requestJavaStop();
            requestJavaStart();
        }
    }

    /**
     * Read without locking.
     */
    public boolean usingBackCamera() {
        return useBackCamera_;
    }


}
