/*
 * Handles any uncaught exception by logging it, scheduling an error activity to open one second
 * later with the stack trace in the "exception_data" extra, and then exiting the process.
 */
package com.mellera.z4mobile.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellera.z4mobile.Z5Application;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Logging.logError("An exception has occured and the application will now be terminated.");
        ex.printStackTrace();

        // schedule the error activity to start shortly after the process exits
        Context context = Z5Application.getActiveContext();
        Intent int_err = new Intent("com.error.activity");
        int_err.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int_err.putExtra("exception_data", Log.getStackTraceString(ex));
        PendingIntent myActivity = PendingIntent.getActivity(context,0,int_err, int_err.getFlags());
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is held by AlarmManager, so it still fires after System.exit ends this
        // process one second earlier.
        mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 1000, myActivity);
        System.exit(1);
    }
}
