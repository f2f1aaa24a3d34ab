package com.mellera.softphone.sdk;

import android.app.Application;
import android.util.Log;

import com.mellera.android.utils.CPUInfo;
import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.MelleraCoreJNI;

/**
 * <h3>Initialization class of the Mellera SDK.</h3>
 * This Mellera SDK must be initialized before obtaining a reference to 
 * the main API class of the SDK. Such API class can be obtained by calling 
 * {@link #getMelleraCoreSDK()} method.
 * @see MelleraCoreSDK
 */
public final class MelleraSDK
{
	/**
	 * Static-only class.
	 */
	private MelleraSDK () { }

	private static MelleraCoreSDK coreSDK_;
	private static String TAG = "MelleraSDK";

	/**
	 * Method for initialize the Mellera SDK.
	 * @param androidApp A reference to the application object.
	 * @return true if can be initialized successfully, otherwise it will
	 * return false.
	 */
	public static synchronized boolean initSDK(Application androidApp)
	{
		if (androidApp == null)
		{
			Log.e(TAG, "Invalid androidApp argument.");
			return false;
		}
		
		// Repeated calls return true without reinitializing, and the new argument is ignored.
		if (coreSDK_ != null)
		{
			Log.d(TAG, "SDK just initialized.");
			return true;
		}
		
		// Initialization of native library:
		MelleraCoreJNI coreJNI = new MelleraCoreJNI(androidApp);
		// On native failure coreSDK_ stays null, so a later call tries again.
		if (!coreJNI.startNativeInitialization())
		{
			Log.e(TAG, "SDK initialization failed  due a failure in native initialization.");
			return false;
		}
		
		// coreSDK_ is assigned before the ApplicationHandler is initialized with it.
		coreSDK_ = new MelleraCoreSDK(coreJNI);
		ApplicationHandler.initializeApplicationHandler(androidApp, coreSDK_);
		
		return true;
	}


	/**
	 * Method for obtain an instance of main SDK class.
	 * @return Instance of a implementation class of {@link MelleraCoreSDK},
	 * or null if the SDK has not been initialized.
	 */
	public static synchronized MelleraCoreSDK getMelleraCoreSDK()
	{
		return coreSDK_;
	}


	/**
	 * Method for check if the current device's CPU is valid for run Mellera SDK.
	 * @return true if valid, otherwise it will returns false.
	 */
	public static boolean isSupportedCPU()
	{
		// initSDK() does not check this, so callers should check it first.
		return CPUInfo.isARMEABIv7ByAndroid();
	}
}
