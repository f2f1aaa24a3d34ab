/*
 * Keeps the speakerphone in step with the wired headset flag and the Bluetooth SCO state. On one
 * device model and platform level it also sets the audio mode from the line status.
 * setHeadsetPlugged and setBluetoothScoStatus record the change, passing SCO state on to
 * BluetoothHandler, and then call syncAudio, which does its work on the main thread.
 */
package com.mellera.softphone.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerAudio_AudioRecord;

public class AudioHandler {
	private static final String TAG = "MelleraSDK.AudioHandler";
	private Application app_;
	private AudioManager audioManager_;
	private BluetoothHandler bluetoothHandler_;
	/**
	 * Changes only through setHeadsetPlugged; until then a wired headset is treated as absent.
	 */
	private boolean headsetPlugged_ = false;
	
	public AudioHandler(Application androidApp, BluetoothHandler bluetoothHandler) {
		app_ = androidApp;
		audioManager_ = (AudioManager) app_.getSystemService(Context.AUDIO_SERVICE);
		bluetoothHandler_ = bluetoothHandler;
	}
	
	public void setBluetoothScoStatus(boolean isStarted) {
		// BluetoothHandler is told first so its state is current before the audio routing is
		// recomputed.
		bluetoothHandler_.onBluetoothScoStatus(isStarted);
		syncAudio();
	}
	
	public void setHeadsetPlugged(boolean status) {
		headsetPlugged_ = status;
		syncAudio();
	}
	
	/**
	 * Speakerphone follows the headsets: off when a wired one is plugged or Bluetooth SCO is on, on
	 * otherwise. Calls from other threads re-post to the main thread and are dropped if
	 * ApplicationHandler is not yet initialized.
	 */
	public void syncAudio() {
		if(!ApplicationHandler.isMainThread()) {
			ApplicationHandler.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					syncAudio();
				}
			});
		}
		else {
			// Tracks only changes made during this run; the capturer restart below depends on it.
			boolean audioChanged = false;

			if(headsetPlugged_ || audioManager_.isBluetoothScoOn()) {
				if(audioManager_.isSpeakerphoneOn()) {
					audioManager_.setSpeakerphoneOn(false);
					audioChanged = true;
				}
				// Logged even when speakerphone was already off and nothing changed.
				Log.i(TAG, "Disabled speakerphone.");
			}
			else {
				if(!audioManager_.isSpeakerphoneOn()) {
					audioManager_.setSpeakerphoneOn(true);
					audioChanged = true;
				}
				Log.i(TAG, "Enabled speakerphone.");
			}

			if(Build.MODEL.toUpperCase().contains("I9000") && Build.VERSION.SDK_INT==Build.VERSION_CODES.ECLAIR_MR1) {
				{
					// The mode follows the line: NORMAL when free, RINGTONE while incoming, and
					// IN_CALL for any other status.
					if(ApplicationHandler.getApplicationHandler().getLineHandler().isFree()) {
						if(audioManager_.getMode()!=AudioManager.MODE_NORMAL) {
							audioManager_.setMode(AudioManager.MODE_NORMAL);
							audioChanged = true;
						}
					}
					else {
						if(ApplicationHandler.getApplicationHandler().getLineHandler().getStatus()==LineHandler.LineStatus.INCOMING) {
							if(audioManager_.getMode()!=AudioManager.MODE_RINGTONE){
								audioManager_.setMode(AudioManager.MODE_RINGTONE);
								audioChanged = true;
							}
						}
						else {
							if(audioManager_.getMode()!=AudioManager.MODE_IN_CALL) {
								audioManager_.setMode(AudioManager.MODE_IN_CALL);
								audioChanged = true;
							}
						}
					}
					
					// Restart the running capturer so it picks up the new audio routing
					if(audioChanged) {
						CapturerAudio_AudioRecord capturer = CapturerAudio_AudioRecord.getInstance();
						if(capturer!=null && capturer.isRunning()) {
							capturer.stop();
							capturer.start();
						}
					}
				}
			}
		}
	}
}
