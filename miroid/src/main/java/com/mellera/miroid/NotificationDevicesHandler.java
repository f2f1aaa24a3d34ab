/*
 * Drives the ringer, flasher and vibration playback for an incoming call by building JSON commands
 * and handing them to the application's processCommand. LineHandler calls start() when an incoming
 * call arrives and stop() once the line leaves the INCOMING state; the running flag pairs the two
 * so repeated calls do nothing. While running, a screen wake lock is held. Separately,
 * getNotificationDevices() asks the core for its device list, and onResponse turns the reply into
 * the has*Notification flags.
 */
package com.mellera.miroid;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDevicesHandler implements CoreEventReceiver, CoreResponseReceiver {
    private static final String TAG = "Miroid.NotificationDevicesHandler";

    private MiroidApplication app_;
    /**
     * Guarded by the object's monitor; start() acquires the wake lock only on the false-to-true
     * change, and stop() releases it only on the true-to-false change.
     */
    private boolean running_ = false;
    /**
     * These three flags record which devices start() actually began, so stop() sends stop commands
     * only for those; stop() resets all of them to false afterwards.
     */
    private boolean stopRingNotification_ = false;
    private boolean stopVibrateNotification_ = false;
    private boolean stopFlasherNotification_ = false;
    private PowerManager.WakeLock wakeLock_;
    /**
     * Set to true only by onResponse and never reset, so a device that is reported once stays
     * marked as available.
     */
    private boolean hasRingerNotification_ = false;
    private boolean hasVibratorNotification_ = false;
    private boolean hasFlasherNotification_ = false;

    public NotificationDevicesHandler(MiroidApplication app) {
        app_ = app;
    }

    public synchronized void start() {
        if (!running_) {
            running_ = true;

            AudioManager audioManager = (AudioManager)app_.getSystemService(Context.AUDIO_SERVICE);
            PowerManager pm = (PowerManager)app_.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; stop() releases
            // the lock and clears the field.
            wakeLock_ = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wakeLock_.acquire();

            boolean enableAudio = app_.isAudioRingEnabled();
            boolean enableFlash = app_.isFlashRingEnabled();
            boolean enableVibrate = app_.isVibratorRingEnabled();
            int systemRingerMode = audioManager.getRingerMode();

            // The system ringer mode overrides the app settings for audio. For example, with audio
            // on, vibrate off and the phone in vibrate mode, audio is turned off and vibrate is
            // turned on. In silent mode, audio is off and the next check also turns vibrate off.
            // The flasher ignores the ringer mode.
            if (enableAudio && (systemRingerMode == AudioManager.RINGER_MODE_SILENT || systemRingerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                enableAudio = false;

                if (systemRingerMode == AudioManager.RINGER_MODE_SILENT)
                    Log.i(TAG, "Disabled audio ringer because the system ringer is in silent mode.");
                else {
                    enableVibrate = true;
                    Log.i(TAG, "Disabled audio ringer and enabled vibrate because the system ringer is in vibrate mode.");
                }
            }

            // Catches vibrate that the user enabled while the phone is in silent mode, since the
            // block above only turns vibrate on in vibrate mode.
            if (enableVibrate && systemRingerMode == AudioManager.RINGER_MODE_SILENT) {
                enableVibrate = false;
                Log.i(TAG, "Disabled vibrate ringer because the system ringer is in silent mode.");
            }           

            if (enableAudio) {
                handleNotification(true, "Ringer Notification", "");
                stopRingNotification_ = true;
            }

            if (enableFlash) {
                handleNotification(true, "Flasher Notification", "");
                stopFlasherNotification_ = true;
            }

            if (enableVibrate) {
                // stop() sends the same device name and resource string so the core can match this
                // playback.
                handleNotification(true, "Vibration Notification", "600;600");
                stopVibrateNotification_ = true;
            }
        }    
    }

    public synchronized void stop() {
        if (running_) {
            running_ = false;
            
            // wakeLock_ is non-null here because start() sets it whenever it sets running_ to
            // true.
            wakeLock_.release();
            wakeLock_ = null;

            if (stopRingNotification_)
                handleNotification(false, "Ringer Notification", "");
            if (stopFlasherNotification_)
                handleNotification(false, "Flasher Notification", "");
            if (stopVibrateNotification_)
                handleNotification(false, "Vibration Notification", "600;600");

            stopRingNotification_ = false;
            stopFlasherNotification_ = false;
            stopVibrateNotification_ = false;
        }
    }

    /**
     * Handles notification start and stop.
     * 
     * @param isStart           if true a notification needs start otherwise notification needs stop
     * @param notification      the notification device
     * @param resource          the resource (if any)
     */
    public synchronized void handleNotification(boolean isStart, String notification, String resource) {
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonParams = new JSONObject();

            if (isStart) {
                json.put("command", "startNotificationPlayback");
                jsonParams.put("device", notification);
                jsonParams.put("resource", resource);
                // Only start requests loop; playback continues until the matching stop command is
                // sent.
                jsonParams.put("loop", true);
            }
            else {
                json.put("command", "stopNotificationPlayback");
                jsonParams.put("device", notification);
                jsonParams.put("resource", resource);
            }
            json.put("params", jsonParams);
            app_.processCommand(json);
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Requests the core to send a list of available notification devices.
     */
    public synchronized void getNotificationDevices() {
        try {
            JSONObject json = new JSONObject();
            JSONObject jsonParams = new JSONObject();

            // The core's answer arrives in onResponse under the same command name.
            json.put("command", "getNotificationDevices");
            json.put("params", jsonParams);
            app_.processCommand(json);
        }
        catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    public synchronized boolean isRunning() {
        return running_;
    }

    public boolean hasRingerNotification() {
        return hasRingerNotification_;
    }

    public boolean hasVibratorNotification() {
        return hasVibratorNotification_;
    }

    public boolean hasFlasherNotification() {
        return hasFlasherNotification_;
    }

    public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
        if (command.equals("getNotificationDevices")) {
            try {
                JSONArray list = jsonResult.getJSONArray("list");
                // Each name is tested in the order Ringer, Flasher, Vibration and counts for the
                // first word it contains; for example "Ringer Notification" sets only the ringer
                // flag. A missing "list" throws before any flag changes, while a bad entry stops
                // the loop and keeps the flags already set.
                for (int i = 0; i < list.length(); i++) {
                    String notification = list.getString(i);
                    if (notification.contains("Ringer"))
                        hasRingerNotification_ = true;
                    else if (notification.contains("Flasher"))
                        hasFlasherNotification_ = true;
                    else if (notification.contains("Vibration"))
                        hasVibratorNotification_ = true;
                }
            }
            catch (JSONException ex) {
                Log.e(TAG, "JSONException: " + ex.getMessage());
            }
        }
    }

    /**
     * Events are ignored; this receiver reacts only to responses.
     */
    public void onEvent(String event, JSONObject jsonDetails, String rawEvent) {
    }
}
