/*
 * At boot, unless the stored flag says the user logged out, starts the ZCoreManager core and logs
 * the stored user in once the core reports it is ready.
 */
package com.mellera.z4mobile.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

public class OnBootReceiver extends BroadcastReceiver {

    /**
     * The field is static, so once set it stays set for the life of the process. A later ready
     * report or a repeated broadcast in that process does not log in again.
     */
    public static boolean wasFired = false;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Configuration must be loaded before the logged-out flag can be read.
        Configuration.initConfiguration(context);

        if (!Configuration.getLoggedOut()) {
            ZCoreManager.addEventListener(context, "SYS_BOOT", new OnStateEvent() {
                @Override
                public void currentState(boolean authedZDial, boolean authedMellera, boolean isReady, boolean isLoggingInToZDial, UserToken activeUser, Device activeDevice) {
                    if (!wasFired && isReady) {
                        ZCoreManager.loadStoredUser();
                        ZCoreManager.login();
                        // Removing the SYS_BOOT listener stops further state reports from reaching
                        // it after the login.
                        ZCoreManager.removeEventListener("SYS_BOOT", OnStateEvent.class);
                        wasFired = true;
                    }
                }
            });

            // The listener is added first, so it is already registered when spinUp starts the core
            // with the application context.
            ZCoreManager.spinUp((Application) context.getApplicationContext());

        }
    }
}
