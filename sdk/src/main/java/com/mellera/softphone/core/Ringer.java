package com.mellera.softphone.core;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.Log;

import com.mellera.dylogicmmandroid.CapturerVideo_Camera;
import com.mellera.dylogicmmandroid.MediaMutex;

import java.io.IOException;

/**
 * Plays the incoming-call alert on its own thread, combining ringtone, vibration and camera flash,
 * until stop() is requested.
 */
public class Ringer implements Runnable
{
	private static final String TAG = "Miroid.Ringer";
	private Boolean running_ = false;	
	/**
	 * The thread that should ring. Every other ringer thread, also one that a stop() followed by a
	 * start() replaced, leaves its loop at its next check.
	 */
	private volatile Thread thread_;

	private long[] vibratorPattern = {600, 600}; 
	private ApplicationHandler app_;

	public Ringer(ApplicationHandler app)
	{
		app_ = app;
	}

	public boolean isRunning()
	{
		synchronized(running_)
		{	
			return running_;
		}
	}

	@Override
	public void run()
	{
		int ringerMode;
		Uri ringtoneUri = null;

		synchronized (running_)
		{
			running_ = true;
		}

		// get ringer mode
		AudioManager audioManager = (AudioManager)app_.getAndroidApplication().getSystemService(Context.AUDIO_SERVICE);

		PowerManager powermanager = (PowerManager)app_.getAndroidApplication().getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired. The lock is
		// released only at the end of run(), after every alert has been shut down.
		WakeLock wakelock = powermanager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		wakelock.acquire();

		// ringer configuration

		boolean audioRing = app_.isAudioRingEnabled(); 
		boolean flashRing = app_.isFlashRingEnabled();
		boolean vibratorRing = app_.isVibratorRingEnabled();

		// In slave mode only the flash may alert. The silent and vibrate checks below never touch
		// the flash, so it also fires in silent mode.
		if (app_.isGuiModeSlave())
		{	// GUI in SLAVE mode, alert with Flash only

			Log.d(TAG, "Gui is in SLAVE mode, avoid start audio and vibrate ring.");

			audioRing = false;
			vibratorRing = false;
			flashRing = app_.isFlashRingEnabled();	// here silent mode is allowed
		}

		ringerMode = audioManager.getRingerMode(); 		// from here on we must do not set audio ring in these modes

		// The system ringer mode overrides the app settings. Vibrate mode turns vibration on even
		// when the app has it disabled.
		if (audioRing && ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)))
		{	
			if (ringerMode == AudioManager.RINGER_MODE_SILENT) // silent mode
			{
				Log.i(TAG, "Disabled audio ringer because the system ringer is in silent mode.");
				audioRing = false;
			}
			else // vibrate mode
			{
				Log.i(TAG, "Disabled audio ringer and enabled vibrate because the system ringer is in vibrate mode.");
				audioRing = false;
				vibratorRing = true;
			}

		}		

		// Silent mode also suppresses vibration, whether it was configured or forced on above.
		if (vibratorRing)
			if(ringerMode == AudioManager.RINGER_MODE_SILENT)
			{
				Log.i(TAG, "Disabled vibrate ringer because the system ringer is in silent mode.");
				vibratorRing = false;
			}


		Log.i(TAG, "Started ringer with audio="  + audioRing + ", flash=" + flashRing + ", vibrate=" + vibratorRing + " enabled.");

		MediaPlayer mediaPlayer = null;

		// ringtone URI uses in MediaPlayer

		if (audioRing)
		{
			// The MediaMutex class lock is held while the player is created and started, and again
			// while it is stopped.
			synchronized (MediaMutex.class)
			{
				try
				{
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception getting ringtone URI: " + e.getMessage());
					ringtoneUri = null;
				}

				if (ringtoneUri != null)
				{
					mediaPlayer = new MediaPlayer();
					try
					{
						// Setup failures are only logged. A player that failed to load or prepare
						// throws IllegalStateException at start() and stop(), which are caught.
						mediaPlayer.setDataSource(app_.getAndroidApplication(), ringtoneUri);
					}
					catch (IOException e)
					{
						Log.e(TAG, "Exception setting MediaPlayer data source: " + e.getMessage());
					}

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					mediaPlayer.setLooping(true);

					try
					{
						mediaPlayer.prepare();
					}
					catch (IOException e)
					{
						Log.e(TAG, "Exception preparing MediaPlayer: " + e.getMessage());
					}
					catch (IllegalStateException e)
					{
						Log.e(TAG, "Exception preparing MediaPlayer: " + e.getMessage());
					}					

					try
					{
						mediaPlayer.start();
					}
					catch (IllegalStateException e)
					{
						Log.e(TAG, "Exception starting MediaPlayer: " + e.getMessage());
					}
				}

			}
		}

		Vibrator vibrator = null;

		if (vibratorRing) 
		{
			vibrator = (Vibrator)app_.getAndroidApplication().getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index 0 loops the whole pattern: 600 ms off, then 600 ms on, until cancel().
			vibrator.vibrate(vibratorPattern, 0);
		}


		// Flash led 
		Camera camera = null;
		CapturerVideo_Camera capturer = null;

		if (flashRing)
		{
			capturer = CapturerVideo_Camera.getInstance();

			// The capturer stays locked for the whole flash period. It is unlocked after the
			// camera is released, even if opening or using the camera threw.
			capturer.lock();			// lock CaptureVideo_Camera


			try
			{
				camera = Camera.open();							
				Parameters cameraParams = camera.getParameters();
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(cameraParams);
				camera.startPreview();

				// One cycle is 50 steps of 10 ms toggling the torch (25 on, 25 off, about 500 ms),
				// then about 500 ms steady on as 5 × 100 ms. The stop is checked at every step, so
				// stopping takes at most about 100 ms.
				while (true)
				{
					if (thread_ != Thread.currentThread())
						break;

					for (int i=0; i<50; i++)
					{
						if (thread_ != Thread.currentThread())
							break;

						// toggle ON/OFF 50 times, 10 milliseconds each

						if (i % 2 == 0)
						{
							cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(cameraParams);

							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e) {}
						}
						else
						{
							cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(cameraParams);

							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e) {}

						}
					}

					if (thread_ != Thread.currentThread())
						break;

					// silent pause for about 500 milliseconds leave FLASH LED ON in this time
					cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(cameraParams);

					for (int i=0; i<5; i++)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e) {}

						if (thread_ != Thread.currentThread())
							break;
					}
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error during usage of camera Flash. Exception=" + e.getMessage());
			}		
		}
		else
		{
			// Without flash, this polls for a stop every 100 ms while audio and vibration keep
			// running.
			while (true)
			{ 
				if (thread_ != Thread.currentThread())
					break;

				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
			}
		}


		if (audioRing && (mediaPlayer != null))
			synchronized (MediaMutex.class)
			{
				try
				{
					mediaPlayer.stop();
				}
				catch (IllegalStateException e)
				{
					Log.e(TAG, "Exception stopping MediaPlayer: " + e.getMessage());
				}
			}

		if (vibratorRing) 
			vibrator.cancel();

		if (flashRing)
		{
			if (camera != null)
			{
				try
				{
					camera.stopPreview();
				}
				catch (Exception e)
				{
					Log.e(TAG, "Failed to stop camera. Exception=" + e.getMessage());
				}

				try
				{
					camera.release();
				}
				catch (Exception e)
				{
					Log.e(TAG, "Failed to release camera. Exception=" + e.getMessage());
				}				
			}

			capturer.unlock();
		}

		wakelock.release();

		Log.i(TAG, "Stopped ringer.");

		synchronized (running_)
		{
			running_ = false;
		}
	}


	/**
	 * Does nothing if a ringer thread was already requested and not stopped.
	 */
	public synchronized void start()
	{
		if (thread_ == null)
		{
			thread_ = new Thread(this);
			thread_.start();

			Log.d(TAG, "Requested start ringer.");
		}
	}


	/**
	 * Only signals the thread and does not wait for it. isRunning() stays true until run() has
	 * released everything.
	 */
	public synchronized void stop()
	{
		if (thread_ != null)
		{
			thread_ = null;
			Log.d(TAG, "Requested stop ringer.");
		}
	}

}
