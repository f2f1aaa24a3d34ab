package com.mellera.z4mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.mellera.z4mobile.activity.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * Base of the app's screens: alerts, a pending dialog, the back control, and nuke() that closes
 * every screen.
 */
public abstract class CoreActivity extends FragmentActivity {

    /** The screens created and not yet destroyed. */
    private static final ArrayList<CoreActivity> activities = new ArrayList<CoreActivity>();

    /** True while the screen is resumed. */
    protected boolean isRunning = false;

    private ProgressDialog pendingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        isRunning = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelDialog();
        activities.remove(this);
        super.onDestroy();
    }

    /**
     * Finishes every screen.
     */
    public static void nuke() {
        for (CoreActivity activity : new ArrayList<CoreActivity>(activities)) {
            activity.finish();
        }
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Shows message with a spinner until cancelDialog.
     */
    public void showPending(String message) {
        cancelDialog();
        pendingDialog = ProgressDialog.show(this, null, message);
    }

    public void cancelDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * The on-screen back control (android:onClick).
     */
    public void goBack(View v) {
        finish();
    }

    /**
     * android:onClick="onClick" in a fragment's layout calls the activity; the click goes on to the
     * fragment whose view holds v.
     */
    public void onClick(View v) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && f.getView() != null && f.getView().findViewById(v.getId()) == v) {
                ((BaseFragment) f).onClick(v);
            }
        }
    }
}
