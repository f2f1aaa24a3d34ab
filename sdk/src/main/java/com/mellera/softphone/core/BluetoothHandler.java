package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Follows the Bluetooth SCO link: while it is up the call audio goes to the headset.
 */
public class BluetoothHandler {
	private static final String TAG = "MelleraSDK.BluetoothHandler";
	private AudioManager audioManager_;

	public BluetoothHandler(Application androidApp) {
		audioManager_ = (AudioManager) androidApp.getSystemService(Context.AUDIO_SERVICE);
	}

	public void onBluetoothScoStatus(boolean started) {
		Log.i(TAG, "Bluetooth SCO " + (started ? "started." : "stopped."));
		audioManager_.setBluetoothScoOn(started);
	}
}
