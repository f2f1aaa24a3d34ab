package com.mellera.miroid;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Miroid core service</p>
 * The MiroidService, which provides a background service for Miroid core startup.
 */
public class MiroidService extends Service {
    private final String TAG = "Miroid.MiroidService";

    private MiroidApplication app_ = null;

    public MiroidService() {
    }

    /**
     * Service's onCreate method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // app_ is used in onStartCommand and onDestroy without a null check.
        app_ = MiroidApplication.getInstance();

        // dismiss all pending Miroid notifications
        if (MiroidApplication.getInstance() == null) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.cancelAll();
        }

        Log.i(TAG, "Service created.");
    }

    /**
     * Service's onStartCommand method.
     *
     * @param intent   the started intent
     * @param flags    the start flags
     * @param startId  the start identifier
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id=" + startId + ", flags=" + flags + ", Intent=" + intent);

        app_.onMiroidServiceStarted(this);

        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

     /**
     * Service's onDestroy method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app_.onMiroidServiceDestroyed();

        Log.i(TAG, "Service destroyed.");
    }

    /**
     * Service's onBind method.
     *
     * @param intent the intent
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service bind refused.");

        // This is purely a started service, binding is not supported.
        return null;
    }

    /**
     * Service's onUnbind method.
     *
     * @param intent the intent
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;
    }
}
