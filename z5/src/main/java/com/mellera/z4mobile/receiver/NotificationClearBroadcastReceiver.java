/*
 * When a broadcast arrives, the missed-call notifications are cleared through MissedCallsManager,
 * using the system notification manager.
 */
package com.mellera.z4mobile.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellera.z4mobile.utility.MissedCallsManager;

public class NotificationClearBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        MissedCallsManager.clearMissedCalls(notificationManager);
    }
}
