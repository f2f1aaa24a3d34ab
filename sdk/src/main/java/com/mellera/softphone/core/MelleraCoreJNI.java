/*
 * Java side of the native core, holding the native handle and a lifecycle state. The constructor
 * publishes the instance as the singleton and takes a partial CPU wake lock.
 * startNativeInitialization moves UNINITALIZED to INITIALIZING and loads the native library.
 * onInitializedNative stores the handle and sets INITIALIZED, and start() then sets RUNNING and
 * launches native_start on its own thread. processCommand forwards commands only in INITIALIZED or
 * RUNNING. A list of InCallActivity instances, with the last added treated as current, decides how
 * showInCallActivity brings that screen up or finishes it.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

import java.util.ArrayList;
import java.util.List;

public class MelleraCoreJNI {
	
	public enum CoreJNIState {
		UNINITALIZED, 
		INITIALIZING, 
		INITIALIZED, 
		RUNNING,
		ERROR
	}
    	
	/**
	 * Milliseconds; a command is logged only when it takes strictly longer than this.
	 */
	public static int TRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN = 1000;
	
	private static String TAG 	= "MelleraCoreJNI";
	
	/**
	 * The most recently constructed instance; null until the constructor has run.
	 */
	private static MelleraCoreJNI singleton_;
	private MelleraCoreSDKListener	listener_;

	/**
	 * Zero until onInitializedNative stores it, and passed to every native call.
	 */
	private long ptrToNativeSide_;
	private CoreJNIState state_;

	/**
	 * Used as a stack: the last added activity is treated as the current one.
	 */
	private List<InCallActivity> inCallActivities_ = new ArrayList<InCallActivity>(2);
	
	private PowerManager.WakeLock cpuWakeLock_;
	private Application androidApp_ = null;
	
	protected void finalize() throws Throwable {
		try {
			native_uninitialize(ptrToNativeSide_);
			if( cpuWakeLock_.isHeld() )
				cpuWakeLock_.release();
		} finally {
			super.finalize();
		}
	}
	
	public static MelleraCoreJNI getInstance() {
		return singleton_;
	}
	
	/**
	 * @param androidApp It is an instance of application.
	 */
	public MelleraCoreJNI(Application androidApp) {
		// Each construction replaces the previous singleton.
		singleton_ = this;
		
		state_ = CoreJNIState.UNINITALIZED;
		
		androidApp_ = androidApp;
		cpuWakeLock_ = ((PowerManager)androidApp_.getSystemService(android.content.Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// Held from construction; the shown code releases it only in finalize.
		cpuWakeLock_.acquire();
	}
	
	public synchronized void addInCallActivity(InCallActivity activity) {
		inCallActivities_.add(activity);
	}

	public synchronized void processCommand(String command) {
		
		// Commands arriving before initialization, or after an error, are dropped with a log
		// entry, not queued.
		if (state_ == CoreJNIState.INITIALIZING || state_ == CoreJNIState.UNINITALIZED || state_ == CoreJNIState.ERROR) {
			Log.e(TAG, "Cannot process command [" + command + "] because MelleraCoreJNI is not ready. Currente state [" + state_ + "].");
		} else {
			
			long start = System.currentTimeMillis();
			
			native_processCommand(ptrToNativeSide_, command);
			
			long processTime = System.currentTimeMillis() - start;
			
			if (processTime > TRESHOLD_HANDLE_TIMEOUT_MILLIS_LOG_WARN)
				Log.w(TAG, "Native core required " + processTime + " ms to process command [" + command + "].");
		}
	}
	
	public synchronized int registerListener(MelleraCoreSDKListener listener) {
		// Wraps the SDK listener in a JNI listener; the native side returns the int handed back to
		// the caller.
		MelleraCoreJNIListener jniListener = new MelleraCoreJNIListener(this, listener);
		return native_registerListener(ptrToNativeSide_, jniListener.getPtrToNative());
	}

	public synchronized void removeInCallActivity(InCallActivity activity) {
		inCallActivities_.remove(activity);
	}

	public synchronized void showInCallActivity(boolean show) {
		InCallActivity currentActivity = null;
		// An empty list leaves currentActivity null, which later selects the application-context
		// path.
		if(inCallActivities_.size() > 0) {
			currentActivity = inCallActivities_.get(inCallActivities_.size() - 1);
		}
		
		if(show) {
			if(currentActivity != null && currentActivity.isForeground()) {
				Log.i(TAG, "InCallActivity is just in foreground, discarding showVideoComposer.");
			} else {
				// Start from the current activity when it is in background.
				Intent intent;
				// A background activity launches from itself and is reordered to the front;
				// otherwise the application context is used, and Android needs NEW_TASK to start
				// an activity from a non-activity context.
				if(currentActivity != null && !currentActivity.isForeground()) {
					intent = new Intent(currentActivity, InCallActivity.class);
				} else {
					intent = new Intent(androidApp_, InCallActivity.class);
				}
				
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				if(currentActivity != null && !currentActivity.isForeground()) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					currentActivity.startActivity(intent);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					androidApp_.startActivity(intent);
				}
			}
		} else {
			if(currentActivity != null && currentActivity.isForeground()) {
				final InCallActivity activity = currentActivity;
				Runnable finishActivityTask = new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				};
				// finish() must run on the main thread, so it runs directly there and is posted
				// otherwise, finishing after this method returns.
				if(ApplicationHandler.isMainThread())
					finishActivityTask.run();
				else
					ApplicationHandler.runOnMainThread(finishActivityTask);
				Log.i(TAG, "Request hide for InCallActivity.");
			} else {
				if(currentActivity != null)
					Log.w(TAG, "Requested hide for InCallActivity but is not in foreground.");
				else
					Log.w(TAG, "Requested hide for InCallActivity but is not in available.");
			}
		}
	}
	
	public boolean start() {
		// Check and transition share one lock, so concurrent calls start the native thread once;
		// the second caller sees RUNNING and gets true.
		synchronized (this) {
			if (state_ == CoreJNIState.RUNNING) {
				return true;
			} else if (state_ != CoreJNIState.INITIALIZED) {
				Log.e(TAG, "Current status [" + state_ + "] don't allow start invokation.");
				return false;
			}
			
			state_ = CoreJNIState.RUNNING;
		}
		
		// Runs on a new thread so start() returns without waiting for native_start.
		new Thread( new Runnable() {
			public void run() {
				native_start(ptrToNativeSide_);
			}
		}).start();
		
		return true;
	}
	
	/**
	 * 
	 * @return True if operation is success, otherwise false.
	 */
	public boolean startNativeInitialization() {
		boolean isOK = false;
		boolean doInitialization = false;
			
		// Only the first caller in UNINITALIZED proceeds; later calls return false even when that
		// first initialization succeeded.
		synchronized (this) {
			if(state_ == CoreJNIState.UNINITALIZED) {
				doInitialization = true;
				state_ = CoreJNIState.INITIALIZING;
			}
		}
		
		if(doInitialization) {
			try {
				System.loadLibrary("miroid-native");
				
				// Notify to MelleraCore that Android application context is available.
				native_initialize(androidApp_);
				// True means the library loaded and native_initialize returned; the state stays
				// INITIALIZING until onInitializedNative runs.
				isOK = true;
				
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "Load library failed, UnsatisfiedLinkError: " + e.getMessage());
				state_ = CoreJNIState.ERROR;
			} catch (SecurityException e) {
				Log.e(TAG, "Load library failed, SecurityException: " + e.getMessage());
				state_ = CoreJNIState.ERROR;
			}
		}
		
		return isOK;
	}
	
	public void stop() {
		Log.e(TAG, "Stop method not implemented.");
	}

	public synchronized void unregisterListener(MelleraCoreSDKListener listener) {
		MelleraCoreJNIListener jniListener = new MelleraCoreJNIListener(this, listener);
		native_unregisterListener(ptrToNativeSide_, jniListener.getPtrToNative());
	}
	
	/**
	 * The handle is stored before INITIALIZED is published under the lock, so synchronized readers
	 * that see the new state also see the handle.
	 */
	private void onInitializedNative(long ptrToNative) {
		
		// Save a pointer to native side.
		ptrToNativeSide_ = ptrToNative;
		
		synchronized (this) {
			state_ = CoreJNIState.INITIALIZED;
		}
	}

	private native void native_initialize(Application app);
	private native void native_uninitialize(long ptrToNative);
	private native void native_processCommand(long ptrToNative, String command);
	
	private native int native_registerListener(long ptrToNative, long ptrListenerJNI);
	private native void native_start(long ptrToNative);

	private native void native_unregisterListener(long ptrToNative, long ptrListenerJNI);
}
