/*
 * Handles the Accept and Decline actions of the incoming-call notification that IncomingCall
 * posts. An "answer" extra of 1 answers the call. Any other value, including a missing extra (read
 * as -1), drops the call.
 */
package com.mellera.z4mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyveza.libzfive.ZCoreManager;

public class CallNotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getIntExtra("answer", -1) == 1) {
            ZCoreManager.answerCall();
        } else {
            ZCoreManager.dropCall(0);
        }

        // Close the notification shade after the click
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }
}
