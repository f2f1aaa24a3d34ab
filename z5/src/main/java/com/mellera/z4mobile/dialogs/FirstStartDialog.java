/*
 * Shows the welcome layout as a full-screen translucent dialog that closes when the close button
 * is tapped or when a timer fires.
 */
package com.mellera.z4mobile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.mellera.z4mobile.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog shown on first start of app. It dismisses itself after 30 seconds.
 */
public class FirstStartDialog extends Dialog {

    public FirstStartDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.__overlay__welcome);

        findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // java.util.Timer runs AutoCloseTask on its own background thread, and the schedule is not
        // cancelled when the close button is used. The task therefore still calls dismiss once the
        // delay ends.
        Timer timer = new Timer();
        timer.schedule(new AutoCloseTask(), 30000);
    }

    class AutoCloseTask extends TimerTask {
        @Override
        public void run() {
            dialog.dismiss();
        }

        /**
         * Holds the enclosing dialog so run can dismiss it.
         */
        private FirstStartDialog dialog = FirstStartDialog.this;
    }

}
