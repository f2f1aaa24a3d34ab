/*
 * Listens for system audio broadcasts and passes headset and Bluetooth SCO changes to an
 * AudioHandler. The constructor registers itself with the application for headset plug,
 * audio-becoming-noisy and background-data changes, plus SCO state from Froyo on. onReceive logs
 * every action and updates the handler only for headset and SCO events.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

public class MiroidBroadcastReceiver extends BroadcastReceiver {
	
    /**
     * These strings carry the action and extra names used for SCO state changes.
     */
    public static final String ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
    public static final String EXTRA_SCO_AUDIO_STATE = "android.media.extra.SCO_AUDIO_STATE";

	private final String TAG = "MelleraSDK.MiroidBroadcastReceiver";
	
	private Application app_;
	private AudioHandler audioHandler_;
	
	public MiroidBroadcastReceiver(Application app, AudioHandler audioHandler) {
		app_ = app;
		audioHandler_ = audioHandler;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Registered, but onReceive has no branch for it, so it ends in the unhandled-action
		// warning.
		filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		// SCO state changes are listened for only from API level FROYO on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) filter.addAction(ACTION_SCO_AUDIO_STATE_CHANGED);
		app_.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// Any nonzero state counts as plugged; a missing extra defaults to 0, meaning
			// unplugged.
			int state = intent.getIntExtra("state", 0);
			boolean inserted = false;
			if (state != 0) inserted = true;
			
			String name = intent.getStringExtra("name");
			
			int mic = intent.getIntExtra("microphone", 0);
			boolean hasMicrophone = false;
			if (mic != 0) hasMicrophone = true;
			
			// With no name, microphone 0 and state 0 this logs "Headset (Unknown without a
			// microphone) is unplugged."
			StringBuffer buffer = new StringBuffer("Headset (");
			if (name == null) {
				buffer.append("Unknown");
			} else {
				buffer.append(name);
			}
			buffer.append(' ');
			if (hasMicrophone) {
				buffer.append("with");
			} else {
				buffer.append("without");
			}
			buffer.append(" a microphone) is ");
			if (inserted) {
				buffer.append("plugged.");
			} else {
				buffer.append("unplugged.");
			}
			
			Log.i(TAG, buffer.toString());
			audioHandler_.setHeadsetPlugged(inserted);
			
		} else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Log.i(TAG, "ACTION_AUDIO_BECOMING_NOISY");

		} else if (action.equals(ACTION_SCO_AUDIO_STATE_CHANGED)) {
			// A missing extra gives -1 and the "undefined" label; only CONNECTED sets connected to
			// true, so ERROR and unknown states report disconnected.
			int bluetoothState = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
			String stateText = "undefined";
			boolean bluetoothScoConnected = false;
			if (bluetoothState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				stateText = "connected";
				bluetoothScoConnected = true;
			} else if (bluetoothState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				stateText = "disconnected";
			} else if (bluetoothState == AudioManager.SCO_AUDIO_STATE_ERROR) {
				stateText = "error";
			}
			audioHandler_.setBluetoothScoStatus(bluetoothScoConnected);
			Log.i(TAG, "Bluetooth state changed, new status is " + stateText + ".");
			
		} else {
			Log.w(TAG, "Received unhandled action=\"" + action + "\", this action.");
		}
	}
}
