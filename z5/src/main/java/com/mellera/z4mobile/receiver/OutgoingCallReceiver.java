/*
 * Takes over outgoing-call broadcasts. It reads the dialed number, cancels the normal call by
 * clearing the result data, and asks ZCoreManager for its state. The state listener handles one
 * report: it opens the auth screen if either login is missing. Otherwise it opens the call screen
 * and places the call through ZCoreManager. onReceive passes the number and context to the
 * listener through fields, so it must set them before requesting state.
 */
package com.mellera.z4mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CallActivity;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent;

public class OutgoingCallReceiver extends BroadcastReceiver {

    String mPhoneNumber;
    Context mContext;
    OnStateEvent onStateEvent = new OnStateEvent() {
        @Override
        public void currentState(boolean isAuthedZDial, boolean isAuthedMellera, boolean isReady, boolean isLoggingInToZDial, UserToken activeUser, Device activeDevice) {
            // Removing itself first makes the listener act on only one state report per request.
            ZCoreManager.removeEventListener(this);

            // Both accounts must be authenticated. If either is not, the number is dropped and
            // only AuthActivity opens.
            if( !isAuthedMellera || !isAuthedZDial ) {
                Intent i = new Intent();
                i.setClassName("com.mellera.z4mobile", AuthActivity.class.getCanonicalName());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                           Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                mContext.startActivity(i);
            } else {
                // A null number, meaning both the result data and the extra were absent, opens
                // nothing and places no call.
                if( mPhoneNumber != null ) {
                    Intent i = new Intent();
                    i.setClassName("com.mellera.z4mobile", CallActivity.class.getCanonicalName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                               Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);

                    ZCoreManager.placeCall(mPhoneNumber, null);
                }
            }

        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;
        //Get number from result data
        mPhoneNumber = getResultData();

        //If result data isn't set, get it from the outgoing call intent
        if (mPhoneNumber == null) {
            // This fallback applies when no earlier receiver has set the result data. The extra
            // holds the number as first dialed.
            mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }

        //Cancel the regular outgoing call
        setResultData(null);

        // Adding the listener and then requesting state makes onStateEvent run with the current
        // state. The listener is keyed by the context's string form.
        ZCoreManager.addEventListener(mContext, mContext.toString(), onStateEvent);
        ZCoreManager.requestState();
    }
}
