/*
 * Opens an android.hardware.Camera with a strategy chosen by comparing a device name against the
 * names from CameraInfo's constants, mostly calling platform or vendor classes through reflection
 * so the code still runs where those classes or methods are absent. Vendor paths catch their
 * lookup and invocation exceptions and return null instead of a camera. The two invoke helpers
 * look up Camera methods by reflection once and cache the Method objects and the Camera class in
 * static fields shared by all calls. They log failures under the caller's tag and report success
 * as a boolean.
 */
package com.mellera.android.utils;

import android.hardware.Camera;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CameraUtils
{
  private static Method addCallbackBufferMethod_ = null;
  private static Class<?> cameraClass_ = null;
  private static Method setPreviewCallbackWithBuffer_ = null;
  
  public static Camera createCamera(String deviceName)
  {
    Camera camera;
    // deviceName must be non-null, since each branch calls equalsIgnoreCase on it; comparisons
    // ignore case.
    if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA.getDeviceName()))
    {
      camera = null;
      try
      {
        // Counts cameras and queries each index's facing value through reflection; a single
        // CameraInfo instance is refilled for each index.
        Class<?> cameraClass = Class.forName("android.hardware.Camera");
        int cameraCount = ((Integer)cameraClass.getMethod("getNumberOfCameras", new Class[0]).invoke(null, new Object[0])).intValue();
        Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
        Object cameraInfo = cameraInfoClass.newInstance();
        Field facingField = cameraInfo.getClass().getField("facing");
        Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", new Class[] { Integer.TYPE, cameraInfoClass });
        for (int i = 0; i < cameraCount; i++)
        {
          getCameraInfoMethod.invoke(null, new Object[] { Integer.valueOf(i), cameraInfo });
          // facing value 1 denotes a front-facing camera
          if (facingField.getInt(cameraInfo) == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Any exception listed in the catch ends the search and returns the camera held so
            // far, or null if none was opened.
            camera = (Camera)cameraClass.getMethod("open", new Class[] { Integer.TYPE }).invoke(null, new Object[] { Integer.valueOf(i) });
          }
        }
      }
      catch (NullPointerException | ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException | InstantiationException | SecurityException e) {}
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_HTC.getDeviceName()))
    {
      camera = null;
      try
      {
        // Vendor class looked up by name; when it or its method is missing, the catch leaves
        // camera null.
        Class<?> htcCameraClass = Class.forName("android.hardware.HtcFrontFacingCamera");
        camera = (Camera)htcCameraClass.getMethod("getCamera", new Class[0]).invoke(null, new Object[0]);
      }
      catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {}
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_DELL.getDeviceName()))
    {
      // openDellCamera(true) requests index 1 through the extension class.
      camera = openDellCamera(true);
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_NV.getDeviceName()))
    {
      camera = null;
      try
      {
        // Opens the default camera and selects a sensor through a vendor parameter; on failure the
        // opened camera is released so it is not held, and null is returned.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("camera-sensor", 0);
        camera.setParameters(parameters);
      }
      catch (Exception e)
      {
        if (camera != null) {
          camera.release();
        }
        camera = null;
      }
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_HUAWEI.getDeviceName()))
    {
      camera = null;
      try
      {
        // Vendor slave-camera class opened by reflection; any listed exception leaves camera null.
        camera = (Camera)Class.forName("android.hardware.CameraSlave").getMethod("open", new Class[0]).invoke(null, new Object[] { Integer.valueOf(1) });
      }
      catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {}
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_SAMSUNG.getDeviceName()))
    {
      // Camera.open and getParameters run outside the try, so their exceptions reach the caller;
      // only a failure in set or setParameters releases the camera and returns null.
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      try
      {
        parameters.set("camera-id", 2);
        camera.setParameters(parameters);
      }
      catch (Exception e)
      {
        camera.release();
        camera = null;
      }
    }
    else if (deviceName.equalsIgnoreCase(CameraInfo.FRONT_CAMERA_MOTOROLA.getDeviceName()))
    {
      camera = null;
      try
      {
        Class<?> frontCameraClass = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
        // getDeclaredMethod finds only a method declared on that class itself, not an inherited
        // one.
        camera = (Camera)frontCameraClass.getDeclaredMethod("getFrontCamera", new Class[0]).invoke(null, new Object[0]);
      }
      catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {}
    }
    else
    {
      // Unrecognized names first try openDellCamera(false), which requests index 2, and fall back
      // to the platform default camera when that returns null.
      camera = openDellCamera(false);
      if (camera == null) {
        camera = Camera.open();
      }
    }
    return camera;
  }
  
  /**
   * Returns true when the call went through; logs under tag and returns false when the method is
   * missing, it threw or access was refused. The looked-up method is cached in a static field and
   * shared by every camera.
   */
  public static boolean invokeAddCallbackBuffer(Camera camera, byte[] callbackBuffer, String tag)
  {
    try
    {
      if (cameraClass_ == null) {
        cameraClass_ = Class.forName("android.hardware.Camera");
      }
      if (addCallbackBufferMethod_ == null) {
        addCallbackBufferMethod_ = cameraClass_.getMethod("addCallbackBuffer", new Class[] { byte[].class });
      }
    }
    catch (ClassNotFoundException | NoSuchMethodException e)
    {
      Log.e(tag, "Reflection error", e);
      return false;
    }
    // Lookup and invocation are separate tries, and failures in either are logged and turned into
    // false; an InvocationTargetException wraps an exception thrown by the Camera method itself.
    try
    {
      addCallbackBufferMethod_.invoke(camera, new Object[] { callbackBuffer });
      return true;
    }
    catch (InvocationTargetException e)
    {
      Log.e(tag, "Reflection error", e);
    }
    catch (IllegalAccessException e)
    {
      Log.e(tag, "Reflection error", e);
    }
    return false;
  }
  
  /**
   * Same lookup, cache and invoke pattern as invokeAddCallbackBuffer, with its own cached Method
   * but the shared cached Camera class; returns true only when the invocation completed.
   */
  public static boolean invokeSetPreviewCallbackWithBuffer(Camera camera, Camera.PreviewCallback previewCallback, String tag)
  {
    try
    {
      if (cameraClass_ == null) {
        cameraClass_ = Class.forName("android.hardware.Camera");
      }
      if (setPreviewCallbackWithBuffer_ == null) {
        setPreviewCallbackWithBuffer_ = cameraClass_.getMethod("setPreviewCallbackWithBuffer", new Class[] { Camera.PreviewCallback.class });
      }
    }
    catch (ClassNotFoundException | NoSuchMethodException e)
    {
      Log.e(tag, "Reflection error", e);
      return false;
    }
    try
    {
      setPreviewCallbackWithBuffer_.invoke(camera, new Object[] { previewCallback });
      return true;
    }
    catch (InvocationTargetException e)
    {
      Log.e(tag, "Reflection error", e);
    }
    catch (IllegalAccessException e)
    {
      Log.e(tag, "Reflection error", e);
    }
    return false;
  }
  
  // Opens camera 1 when front is requested, camera 2 otherwise
  private static Camera openDellCamera(boolean front)
  {
    Camera camera;
    try
    {
      Class<?> extensionsClass = Class.forName("com.dell.android.hardware.CameraExtensions");
      Class<?>[] parameterTypes = new Class<?>[1];
      parameterTypes[0] = Integer.TYPE;
      // The index comes from front; any listed reflection failure, including the extension class
      // being absent, yields null so createCamera can fall back.
      camera = (Camera)extensionsClass.getMethod("open", parameterTypes).invoke(null, new Object[] { Integer.valueOf(front ? 1 : 2) });
    }
    catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e)
    {
      camera = null;
    }
    return camera;
  }
}
