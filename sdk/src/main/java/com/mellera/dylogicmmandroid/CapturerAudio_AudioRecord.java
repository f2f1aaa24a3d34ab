/*
 * Captures mono 16-bit PCM from the voice-communication source and passes each block read to the
 * native object whose pointer the constructor received. start() builds an AudioRecord under the
 * MediaMutex class lock, starts recording and launches a reader thread that loops while the record
 * is recording. stop() stops the record, which ends that loop, then joins the thread and releases
 * the record. A non-null audioRecord_ marks a running capture, and getInstance returns the most
 * recently constructed instance.
 */
package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Mono 16-bit PCM capturer, the recording twin of RendererAudio_AudioTrack. Created by the native
 * side; while running, a thread reads blocks from the AudioRecord and hands them to the native side.
 */
public class CapturerAudio_AudioRecord {

	private static final String TAG = "MelleraSDK.CapturerAudio_AudioRecord";

	private static CapturerAudio_AudioRecord instance_;

	private AudioRecord audioRecord_;
	private Thread thread_;
	private int sampleRate_;
	private int bufferSizeBytes_;

	// Native fields.
	private long ptrToNativeCapturerAudio_AudioRecord_;

	public CapturerAudio_AudioRecord(long ptrToNativeCapturerAudio_AudioRecord, int sampleRate) {
		ptrToNativeCapturerAudio_AudioRecord_ = ptrToNativeCapturerAudio_AudioRecord;
		sampleRate_ = sampleRate;
		// Keeps at least 200 ms of audio (2 bytes per sample): at 16000 Hz that is 200 * 2 * 16000
		// / 1000 = 6400 bytes, unless the platform minimum is larger.
		bufferSizeBytes_ = Math.max(AudioRecord.getMinBufferSize(sampleRate_, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
				200 * 2 * sampleRate_ / 1000);
		instance_ = this;
	}

	public static synchronized CapturerAudio_AudioRecord getInstance() {
		return instance_;
	}

	// Native methods.
	private native int native_onNextCapturedBuffer(long ptrToNativeCapturerAudio_AudioRecord, byte[] audioData, int audioData_length);

	public synchronized boolean isRunning() {
		return audioRecord_ != null;
	}

	/** Starts capturing; a running capture is restarted. */
	public synchronized void start() {
		if (audioRecord_ != null)
			stop();

		synchronized (MediaMutex.class) {
			final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate_,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeBytes_);
			// On failure audioRecord_ stays null, so isRunning reports false.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "Failed to initialize AudioRecord. State=" + record.getState() + ".");
				record.release();
				return;
			}
			audioRecord_ = record;
			record.startRecording();
			thread_ = new Thread(new Runnable() {
				public void run() {
					// Each block is half the buffer, e.g. 3200 bytes or 100 ms at 16000 Hz.
					byte[] audioData = new byte[bufferSizeBytes_ / 2];
					while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						int read = record.read(audioData, 0, audioData.length);
						if (read > 0)
							native_onNextCapturedBuffer(ptrToNativeCapturerAudio_AudioRecord_, audioData, read);
						else if (read < 0)
							break;
					}
				}
			});
			thread_.start();
			Log.i(TAG, "AudioRecord started.");
		}
	}

	/** Stops capturing. */
	public synchronized void stop() {
		synchronized (MediaMutex.class) {
			if (audioRecord_ != null) {
				// Stopping first makes the reader loop exit, and releasing only after the join
				// keeps the thread from reading a released record.
				audioRecord_.stop();
				try {
					thread_.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				audioRecord_.release();
				audioRecord_ = null;
				thread_ = null;
				Log.i(TAG, "AudioRecord stopped.");
			}
		}
	}
}
