package com.mellera.z4mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import com.mellera.z4mobile.view.WifiStrengthView;

import java.util.List;

/**
 * Shows a small Wi-Fi signal strength view as a system overlay window, but only while the in-call
 * screen is the top task. The constructor gets the activity, window and Wi-Fi system services,
 * sets up the overlay layout parameters and starts a Runnable that reposts itself every second on
 * a Handler. On each tick the Runnable checks the top task, refreshes the strength from the
 * current RSSI and adds or removes the view. The isActive flag tracks whether the view is
 * attached, so addView and removeView are each called only once per change of state.
 */
public class WifiOverlay {
    WindowManager.LayoutParams params;
    private WifiStrengthView wifiStrengthView;
    private ActivityManager am;
    private WindowManager wm;
    private WifiManager wifiManager;
    /**
     * Handler() binds to the looper of the constructing thread, so every tick runs there and the
     * view is added and removed on that thread.
     */
    private Handler handler = new Handler();
    /**
     * This is true only between a successful addView and the matching removeView, which keeps the
     * view from being added twice or removed while detached.
     */
    private boolean isActive = false;

    private Runnable runnable = new Runnable() {
        public void run() {
            if (null != am) {
                List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
                // getRunningTasks(1) returns at most the top task, none while Z5 has no task. The
                // class name must match exactly, or the overlay never appears.
                if (!taskInfoList.isEmpty() && taskInfoList.get(0).topActivity.getClassName().equals("com.mellera.softphone.core.InCallActivity")) {
                    wifiStrengthView.setWifiStrengthFromRSSI(wifiManager.getConnectionInfo().getRssi());
                    if (!isActive) {
                        wm.addView(wifiStrengthView, params);
                        isActive = true;
                    }
                } else {
                    if (isActive) {
                        wm.removeView(wifiStrengthView);
                        isActive = false;
                    }
                }
            }

            // Reposted unconditionally, even when am is null, so polling goes on for as long as
            // the looper runs.
            handler.postDelayed(this, 1000);
        }
    };

    public WifiOverlay(Context ctx) {
        wifiStrengthView = new WifiStrengthView(ctx);
        am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // The first tick is queued before params is filled in, but on a looper thread it cannot
        // run until the constructor has returned, so params is complete by then.
        handler.postDelayed(runnable, 100);

        params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // A system overlay that is neither focusable nor touchable floats over the call screen
        // without taking input from it.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.RGBA_8888;
    }
}
