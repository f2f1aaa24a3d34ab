/*
 * Plays 16-bit mono PCM that native code supplies on demand. The constructor sets the buffer to
 * the larger of the AudioTrack minimum and 200 ms (300 ms on one device model). start creates a
 * voice-call stream track, registers this object for periodic position notifications and primes
 * the track with a full buffer of silence so notifications begin. Each notification has native
 * code fill audioData_, then writes it. The instance lock and MediaMutex.class, shared with the
 * camera capturer, keep start, stop and notifications apart.
 */
package com.mellera.dylogicmmandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class RendererAudio_AudioTrack implements AudioTrack.OnPlaybackPositionUpdateListener {

	private static final String TAG = "MelleraSDK.RendererAudio_AudioTrack";

	// Fields.
	private AudioTrack audioTrack_;
	private int channelConfig_ = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat_ = AudioFormat.ENCODING_PCM_16BIT;
	private int sampleRate_;

	// Native fields.
	private long ptrToNativeRendererAudio_AudioTrack_;

	private int bufferSizeBytes_;
	private byte[] audioData_;

	public RendererAudio_AudioTrack(long ptrToNativeRendererAudio_AudioTrack, int sampleRate) {
        ptrToNativeRendererAudio_AudioTrack_ = ptrToNativeRendererAudio_AudioTrack;
        sampleRate_ = sampleRate;


        bufferSizeBytes_ = AudioTrack.getMinBufferSize(sampleRate_, channelConfig_, audioFormat_);
        int bufferMillis;

        if (Build.MODEL.toUpperCase().contains("SPH-D700")){
            bufferMillis = 300;
        } else {
            bufferMillis = 200;
        }

        // Two bytes per sample: 200 ms at 8000 Hz gives 3200 bytes, or 1600 samples.
        int idealBufferSizeBytes =  bufferMillis * 2 * sampleRate_ / 1000;

        if (bufferSizeBytes_ < idealBufferSizeBytes) {
            Log.w(TAG, "AudioTrack minimum buffer size too small (" + ((bufferSizeBytes_ * 1000) / (sampleRate_ * 2)) + "ms = " + (bufferSizeBytes_ / 2) + " samples @" + sampleRate_ + "Hz). Forcing to "+(idealBufferSizeBytes / 2) +" samples.");
            bufferSizeBytes_ = idealBufferSizeBytes;
        }

        // Half the buffer: 1600 bytes, which is 800 samples or 100 ms at 8000 Hz.
        audioData_ = new byte[bufferSizeBytes_ / 2];


        Log.i(TAG, "Initialized Renderer audio (AudioTrack): buffer size set to " + ((bufferSizeBytes_ * 1000) / (sampleRate_ * 2)) + "ms = " + (bufferSizeBytes_ / 2) + " samples @" + sampleRate_ + "Hz.");
    }

	// Native methods.
	private native int native_onNextRenderedBuffer(long ptrToNativeRendererAudio_AudioTrack, byte[] audioData, int audioData_length);

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {}

    // Callback thats send request for 'samplePeriod'
    // More information in setPositionNotificationPeriod(int samplePeriod), called in start()
    @Override
    public synchronized void onPeriodicNotification(AudioTrack audioTrack) {
        // Synchronized like start and stop, so a notification cannot run while the track is being
        // released.
        int pcm_length = audioData_.length;

        // Request to C++ the buffer
        native_onNextRenderedBuffer(ptrToNativeRendererAudio_AudioTrack_, audioData_, pcm_length);

        // Need to report to write in AudioTrack
        int written = audioTrack.write(audioData_, 0, pcm_length);

        // Write ok?
        if (written != pcm_length) {
            Log.e(TAG, "Failed to write " + (pcm_length / 2) + " to AudioTrack. Write returned " + written);
        }
    }

	// Java Methods.
	/** Starts a RendererAudio_AudioTrack. */
	public synchronized void start() {
		// If it is running, stop it.
		if (audioTrack_ != null) {
			// Calling start while a track exists replaces it with a new one.
			stop();
		}
		
		synchronized(MediaMutex.class)
		{
			Log.i(TAG, "Creating AudioTrack: sampleRate=" + sampleRate_ + ", channelConfig=" + channelConfig_ + ", audioFormat=" + audioFormat_ + ", bufferSize=" + bufferSizeBytes_ + '.');
			audioTrack_ = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate_, channelConfig_, audioFormat_, bufferSizeBytes_, AudioTrack.MODE_STREAM);  

			if (audioTrack_.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "Failed to initialize AudioTrack. State=" + audioTrack_.getState() + ".");
				audioTrack_.release();
				audioTrack_ = null;
	
			} else {
	
	
				Log.i(TAG, "AudioTrack created. Rate=" + audioTrack_.getPlaybackRate() + "Hz, NativeRate=" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL) + "Hz.");
	
				audioTrack_.setPlaybackPositionUpdateListener(this);
				// The period is in frames: 3200 bytes / 4 = 800 frames. That matches the 800
				// samples in audioData_, so each notification replaces what was played since the
				// last one.
				int result = audioTrack_.setPositionNotificationPeriod(bufferSizeBytes_ / 4);

                if (result != AudioTrack.SUCCESS) {
                    Log.w(TAG, "Failed to set notification period to " + (bufferSizeBytes_ / 2) + " samples. Result code=" + result + ", Current notification period is " + audioTrack_.getPositionNotificationPeriod() + '.');
                }
				
				// A new array is all zeros, so the priming write is silence.
				byte[] audioData = new byte[bufferSizeBytes_];

				// Play and add some initial buffer so that the callback is
                // invoked.
				audioTrack_.play();
				audioTrack_.write(audioData, 0, audioData.length);
	
				Log.i(TAG, "AudioTrack started.");
			}
		}
	}

	/** Stops the RendererAudio_AudioTrack. */
	public synchronized void stop() {
		synchronized(MediaMutex.class)
		{
			if (audioTrack_ != null) {
				// The listener is removed first so no notification fires while the track is
				// stopped and released.
				audioTrack_.setPlaybackPositionUpdateListener(null);
				audioTrack_.stop();
				audioTrack_.release();
				audioTrack_ = null;
	
				Log.i(TAG, "AudioTrack stopped.");
			}

		}
	}

}
