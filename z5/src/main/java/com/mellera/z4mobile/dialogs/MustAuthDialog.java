/*
 * Shows a translucent overlay with three buttons: log out, activate, and a 911 button. Activate
 * opens CallActivity, closes the overlay and places a call to a fixed number. The 911 button asks
 * Yes/No first, and on Yes opens CallActivity and dials 911. Both call paths start the call screen
 * before asking ZCoreManager to dial.
 */
package com.mellera.z4mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.cyveza.libzfive.ZCoreManager;

public class MustAuthDialog extends Dialog {

    public MustAuthDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.__overlay__fcc_verify);

        findViewById(R.id.ibLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored logged-out flag is also set, and OnBootReceiver checks it before
                // logging in again at boot. This button does not close the overlay.
                ZCoreManager.logout();
                Configuration.setLoggedOut(true);
            }
        });

        findViewById(R.id.ibActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getContext(), CallActivity.class);
                // NEW_TASK allows the start from the dialog's context, which need not be an
                // activity. NO_HISTORY keeps the call screen out of the back stack once it is
                // left.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                getContext().startActivity(i);
                dismiss();
                // The overlay is dismissed before the call is placed. The second argument to
                // placeCall is null here, as on the 911 path.
                ZCoreManager.placeCall("8885550100", null);

            }
        });

        findViewById(R.id.ibCallNOO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An emergency call only goes ahead after Yes is chosen. No has a null listener,
                // so it just closes the alert.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle("Call 911?");
                dialog.setMessage("Is this an emergency call?");

                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Intent intent = new Intent(getContext(), CallActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        getContext().startActivity(intent);
                        // Unlike the activate button, this path leaves the overlay showing after
                        // the call starts.
                        ZCoreManager.placeCall("911", null);

                    }
                });
                dialog.setNegativeButton("No", null);
                dialog.create().show();

            }
        });

    }

}
