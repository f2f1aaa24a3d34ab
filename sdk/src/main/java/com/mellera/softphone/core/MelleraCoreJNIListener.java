package com.mellera.softphone.core;

import com.mellera.softphone.sdk.MelleraCoreSDKListener;

/**
 * The Java half of a listener handed to the native core. The native half, created here, keeps the
 * listener and delivers the core's events and responses to it.
 */
class MelleraCoreJNIListener {

	private long ptrToNative_;

	MelleraCoreJNIListener(MelleraCoreJNI coreJNI, MelleraCoreSDKListener listener) {
		ptrToNative_ = native_create(coreJNI, listener);
	}

	long getPtrToNative() {
		return ptrToNative_;
	}

	private native long native_create(MelleraCoreJNI coreJNI, MelleraCoreSDKListener listener);
}
