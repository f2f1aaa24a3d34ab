package com.mellera.z4mobile.utility;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.Z5Application;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.receiver.NotificationClearBroadcastReceiver;
import com.cyveza.libzfive.objects.Call;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains static methods that deal with missed calls
 */
public class MissedCallsManager {

    /**
     * Notification IDs start here and grow by one per unique caller.
     */
    private static int MISSED_CALL_ID_OFFSET = 8899;
    private static ArrayList<Call> missedCalls = new ArrayList<Call>();
    /**
     * Never cleared. The first caller ID stored for a number is kept for the life of the process.
     */
    private static HashMap<String, String> callerIds = new HashMap<>();

    /**
     * Simple accessor for the recently acquired missed calls
     * @return The count of current missed calls
     */
    public static int getMissedCallsCount() {
        return missedCalls.size();
    }

    public static void addMissedCall(Call c, Application application){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);
        
        // Only calls newer than the last stored call ID (IDs grow) are added, so a call reported
        // again is counted once; commit() writes synchronously.
        if(settings.getLong("last_call_id", -1) < c.getId()){
            MissedCallsManager.missedCalls.add(c);

            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("last_call_id", c.getId());
            editor.commit();
        }
    }

    /**
     * Creates a call for the given number; the call is not stored in the missed calls array.
     * @param phoneNumber The formatted phone number we just missed
     */
    public static void addMissedCall(String phoneNumber) {
        Call c = new Call();
        c.setNumber(phoneNumber);
    }

    /**
     * This will clear all missed calls. Call it after a user has seen the missed call notifications
     */
    public static void clearMissedCalls(NotificationManager manager) {
        Log.d("MissedCallsManager", "Clearing missed calls");

        // clear all unhandled notifications
        clearNotifications(manager);

        // Must follow clearNotifications, which sizes its ID range from this list.
        MissedCallsManager.missedCalls.clear();
    }

    private static void clearNotifications(NotificationManager manager){
        // Cancels IDs from the offset up to offset + missed call count. There is one notification
        // per unique caller, never more than the calls, so every shown ID is covered.
        for(int i = MISSED_CALL_ID_OFFSET; i < MissedCallsManager.missedCalls.size() + MISSED_CALL_ID_OFFSET; i++){
            manager.cancel(i);
        }
    }

    /**
     * This will get an array of all the missed calls, and display a notification to the user
     * for each unique caller.
     *
     * The message will be formatted in one of two ways, depending on if there are multiple missed calls:
     * <p/>
     * "1 missed call from ~CALLER ID~"
     * or
     * "[COUNT] missed calls from ~CALLER ID~"
     */
    public static void showNotifications(Z5Application application, NotificationManager mNotificationManager) {
        Log.d("MissedCallsManager", "showing notifications");

        // get only unique callers, with their missed call counts
        HashMap<String, Integer> uniqueCallersWithoutExtraTouch = new HashMap<String, Integer>();
        // Counts calls per number. Example: calls from A, A and B give {A: 2, B: 1}, so two
        // notifications are shown.
        for (Call missedCall : MissedCallsManager.missedCalls) {
            if (uniqueCallersWithoutExtraTouch.containsKey(missedCall.getNumber())) {
                uniqueCallersWithoutExtraTouch.put(missedCall.getNumber(), uniqueCallersWithoutExtraTouch.get(missedCall.getNumber()) + 1);
                continue;
            }
            uniqueCallersWithoutExtraTouch.put(missedCall.getNumber(), 1);
        }

        // this is the ID of the notification we'll use for tracking
        int notificationId = MISSED_CALL_ID_OFFSET;

        // HashMap order is unspecified, so a caller's ID may differ between runs. Showing again
        // reuses IDs from the offset and replaces existing notifications.
        for (String key : uniqueCallersWithoutExtraTouch.keySet()) {
            // show a notification for each caller
            mNotificationManager.notify(notificationId, buildNotificationForCaller(application, key, uniqueCallersWithoutExtraTouch.get(key), notificationId).build());

            // increment the notification ID
            notificationId++;
        }
    }

    /**
     * index is the notification ID, carried in the delete intent so the receiver knows which
     * notification was dismissed.
     */
    private static NotificationCompat.Builder buildNotificationForCaller(Z5Application application, String number, int count, int index) {
        String callerId = number;
        // Without a stored caller ID, the raw number is shown.
        if (!callerIds.containsKey(number)) {
            Log.e("MissedCallsManager", "no callerId for number " + number);
        } else {
            callerId = callerIds.get(number);
        }

        // create the clear intent
        PendingIntent clearIntent = PendingIntent.getBroadcast(application, index,
                new Intent(Z5Application.getActiveContext(), NotificationClearBroadcastReceiver.class)
                        .putExtra("notification_id", index), 0);

        // create the content intent
        PendingIntent contentIntent = PendingIntent.getActivity(Z5Application.getActiveContext(), 0,
                new Intent(Z5Application.getActiveContext(), AuthActivity.class), 0);

        // put together a notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(application)
                        .setSmallIcon(R.drawable.ic_titlebar_active)
                        .setContentTitle("Z5: Missed Call")
                        .setContentText(count + (count == 1 ? " missed call from " : " missed calls from ") + callerId)
                        .setUsesChronometer(false)
                        .setWhen(0)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(clearIntent)
                        .setOngoing(false);

        return mBuilder;
    }

    /**
     * This will allow you to add a caller id
     * @param number
     * @param callerId
     */
    public static void addCallerId(String number, String callerId) {
        Log.d("MissedCallsManager", "added callerId for number " + number);
        // A later caller ID for a known number is ignored.
        if (!callerIds.containsKey(number)) {
            callerIds.put(number, callerId);
        }
    }
}
