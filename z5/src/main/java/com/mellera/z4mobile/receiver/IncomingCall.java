/*
 * Each broadcast registers a ZCoreManager call listener that drives the alert for an incoming
 * call. On an incoming call the listener wakes the screen, opens the lock-screen or normal call
 * screen, rings and vibrates if the settings allow, and starts the Firefly devices. It also sends
 * one Pebble alert and posts a notification with Accept and Decline actions. On connect or
 * disconnect it stops the ringer, vibration and Firefly devices and removes the notification. Only
 * disconnect releases the wake lock and allows another Pebble alert. The ringer, vibrator, wake
 * lock and notification state are fields shared by onReceive and the listener's callbacks.
 */
package com.mellera.z4mobile.receiver;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import build.BuildOptions;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.LockCallActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyUtility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.service.events.OnCallEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for incoming calls and launches the call activity when one has been detected.
 */
public class IncomingCall extends BroadcastReceiver {

    /**
     * The default ringtone may resolve to null, so every use checks for it.
     */
    private Ringtone ringer;
    private Vibrator vibrator;
    private NotificationManager mNotificationManager;
    private NotificationCompat mNotification;
    /**
     * A fixed id lets callConnected and callDisconnected cancel the same notification that
     * onIncomingCall posted. A second incoming call replaces that notification instead of adding
     * another.
     */
    private int mNotId = 1000;
    private NotificationCompat.Builder mNotBuilder;

    // Used for Pebble notifications
    boolean mPebbleNotifySent = false;

    // Wake Lock
    private PowerManager.WakeLock wl;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Both are looked up before the listener is registered, so its callbacks can use them
        // later.
        ringer = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The listener is keyed by the context's string form and is never removed in this class.
        // It keeps handling call events after onReceive returns.
        ZCoreManager.addEventListener(context, context.toString(), new OnCallEvent() {
            @Override
            public void onIncomingCall(String callString, String callerId, String productID, String versionID, String IPAddress) {

                // start firefly devices
                FireflyUtility.startRingFireflyDevices(FireflyScanner.getInstance(context).getFireflyThreads(), new Handler());

                // Wake the device..new call
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                // ACQUIRE_CAUSES_WAKEUP turns the screen on for the incoming call. The lock is
                // released in callDisconnected, or here when another call comes in before that.
                if (wl != null) {
                    wl.release();
                }
                wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "newCallWake");

                // The lock is acquired with no timeout, so the screen stays on until
                // callDisconnected or the next incoming call releases it.
                wl.acquire();

                KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // True while the keyguard is showing. A locked device gets LockCallActivity and an
                // unlocked one gets CallActivity.
                boolean showing = kgMgr.inKeyguardRestrictedInputMode();

                // Launch our own activity
                Intent i;
                if (showing) {
                    i = new Intent(context, LockCallActivity.class);
                } else {
                    i = new Intent(context, CallActivity.class);
                }
                // NEW_TASK is required when starting an activity from a receiver's context.
                // NO_HISTORY drops the call screen from the back stack once it is left.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tells the call screen to open in the incoming-call state.
                i.putExtra("launch_call_state", OnCallEvent.CallStatus.STATE_INCOMING);
                context.startActivity(i);

                if (Configuration.getRingtoneEnabled() && ringer != null) {
                    ringer.play();
                }

                boolean vibrateEnabled = Configuration.getVibrateEnabled();
                if (vibrator != null && vibrateEnabled) {
                    vibrator.cancel();
                    // Repeat index 0 loops the pattern until callConnected or callDisconnected
                    // cancels it. The cancel just before stops any vibration still running from an
                    // earlier call.
                    vibrator.vibrate(BuildOptions.vibratePattern, 0);
                }

                // Issue a notification to background ourself
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Both actions broadcast to CallNotificationEventReceiver. Request codes 1 and 0
                // keep the two PendingIntents distinct. Intents that differ only in extras would
                // otherwise match one PendingIntent and share the same "answer" value.
                NotificationCompat.Action mAnswerCall =
                        new NotificationCompat.Action(
                                R.drawable.ic_accept, "Accept",
                                PendingIntent.getBroadcast(context, 1,
                                        new Intent(context, CallNotificationEventReceiver.class).putExtra("answer", 1), 0));

                NotificationCompat.Action mDenyCall =
                        new NotificationCompat.Action(
                                R.drawable.ic_reject, "Decline",
                                PendingIntent.getBroadcast(context, 0,
                                        new Intent(context, CallNotificationEventReceiver.class).putExtra("answer", 0), 0));

                // Wearable Extensions
                NotificationCompat.WearableExtender we = new NotificationCompat.WearableExtender();

                // The flag limits each call to one Pebble alert. It is cleared only in
                // callDisconnected, so repeated incoming-call events before that send nothing
                // more.
                if (!mPebbleNotifySent) {
                    sendPebbleAlert(context, callString);
                    mPebbleNotifySent = true;
                }

                // The vibrate array means wait 500 ms, then vibrate 500 ms three times with 500 ms
                // gaps. Tapping the body opens CallActivity. The notification shows the number
                // formatted by Utility.toNumber.
                mNotBuilder =
                        new NotificationCompat.Builder(context)
                                .setContentTitle("Incoming Call")
                                .setContentText(Utility.toNumber(callString))
                                .setSmallIcon(android.R.drawable.sym_call_incoming)
                                .addAction(mAnswerCall)
                                .addAction(mDenyCall)
                                .setPriority(android.support.v4.app.NotificationCompat.PRIORITY_HIGH)
                                .setVibrate(new long[]{500, 500, 500, 500, 500, 500})
                                .extend(we)
                                .setContentIntent(
                                        PendingIntent.getActivity(
                                                context, 1,
                                                new Intent(context, CallActivity.class), 0));

                // Posting under the fixed id replaces any notification still showing from an
                // earlier incoming call.
                mNotificationManager.notify(mNotId, mNotBuilder.build());
            }

            @Override
            public void callConnected() {
                // Answering stops the alert but keeps the wake lock and the Pebble flag;
                // callDisconnected clears those.
                if (ringer != null) {
                    ringer.stop();
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }

                FireflyUtility.stopRingFireflyDevices(FireflyScanner.getInstance(context).getFireflyThreads());

                if (mNotificationManager != null) {
                    mNotificationManager.cancel(mNotId);
                }
            }

            @Override
            public void callDisconnected() {
                // The next incoming call sends its own Pebble notification.
                mPebbleNotifySent = false;
                if (wl != null) {
                    wl.release();
                    // Set to null so the next incoming call does not release a lock that has
                    // already been released.
                    wl = null;
                }

                if (ringer != null) {
                    ringer.stop();
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }

                FireflyUtility.stopRingFireflyDevices(FireflyScanner.getInstance(context).getFireflyThreads());

                if (mNotificationManager != null) {
                    mNotificationManager.cancel(mNotId);
                }

            }
        });

    }

    /**
     * Broadcasts a Pebble notification intent. Its notificationData extra is a JSON array holding
     * one object with title and body, for example [{"title":"Someone is calling you","body":"You
     * are receiving a phone call from Z5: 5551234"}]. The number is used raw, without the
     * formatting applied in the notification.
     */
    public void sendPebbleAlert(Context context, String num) {
        String title = "Someone is calling you";
        String body = "You are receiving a phone call from Z5: " + num;

        final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

        final Map data = new HashMap();
        data.put("title", title);
        data.put("body", body);
        final JSONObject jsonData = new JSONObject(data);
        final String notificationData = new JSONArray().put(jsonData).toString();

        i.putExtra("messageType", "PEBBLE_ALERT");
        i.putExtra("sender", "Z5 for Android");
        i.putExtra("notificationData", notificationData);

        context.sendBroadcast(i);
    }


}
