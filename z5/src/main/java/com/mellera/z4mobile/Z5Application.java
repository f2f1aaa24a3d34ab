package com.mellera.z4mobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CoreActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.dummy.DummyResumeCallActivity;
import com.mellera.z4mobile.receiver.OnBootReceiver;
import com.mellera.z4mobile.utility.AvatarUtility;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.z4mobile.utility.GlobalExceptionHandler;
import com.mellera.z4mobile.utility.MissedCallsManager;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.firefly.FireflyMessage;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.objects.Contact;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.Message;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnAuthenticationEvent;
import com.cyveza.libzfive.service.events.OnCallEvent;
import com.cyveza.libzfive.service.events.OnCallHistoryEvent;
import com.cyveza.libzfive.service.events.OnServiceEvent;
import com.cyveza.libzfive.service.events.OnStateEvent;
import com.cyveza.libzfive.service.events.OnVideoMailEvent;

/**
 * Application subclass that starts the Z core service, keeps one ongoing status notification up to
 * date from core events, and restarts the process when the core deauthenticates or is killed.
 * onCreate registers auth, state, service, call history and call listeners in turn. State events
 * rewrite the "running" notification, while call events swap the same notification slot over to an
 * in-call notification and back again. The static isInCall flag is what links the two, because it
 * stops state updates from overwriting the in-call notification. A background thread polls for
 * video mail every 30 seconds and turns an LED on or off depending on unread messages.
 */
public class Z5Application extends Application {
    /**
     * Both builders post under this one ID, so the running and in-call notifications replace each
     * other instead of stacking.
     */
    private static final int NOTIFY_ID = 1029384756;
    /**
     * Set in the constructor, before onCreate runs, so getActiveContext is non-null by the time
     * any listener below uses it.
     */
    private static Application self;
    /**
     * Static and set only by callConnected and callDisconnected. While it is true, currentState
     * leaves the notification alone and callInfo reposts the in-call one.
     */
    private static boolean isInCall = false;
    private Thread mCheckThread;
    /**
     * Records whether the user has been logged in during this process. This lets a later
     * ready-but-unauthenticated state read "Waiting for Network" instead of "Not Logged In".
     */
    private boolean wasAuthedMellera = false;
    /**
     * Set on the first ready state, so the automatic login below runs at most once per process.
     */
    private boolean didInitCheck = false;


    public Z5Application() {
        self = this;
    }

    NotificationCompat.Builder ncbInCallBuilder, ncbZ5RunningBuilder;

    NotificationManager mNotificationManager;


    @Override
    public void onTerminate() {
        super.onTerminate();

        ZCoreManager.spinDown();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());

        ZCoreManager.spinUp(this);

        Configuration.initConfiguration(this);

        // Tapping the notification opens AuthActivity until a logged-in state switches it to
        // MainActivity.
        PendingIntent foregroundIntent = PendingIntent.getActivity(getActiveContext(), 0,
                new Intent(getActiveContext(), AuthActivity.class), 0);

        AvatarUtility.deleteOldFiles(this);

        FireflyScanner.getInstance(this).beginScanNow();

        // The instance is not kept; its Handler loop keeps it alive and polling.
        new WifiOverlay(this);

        ncbInCallBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_titlebar_active)
                .setContentTitle("Z5: Active Call")
                .setContentText("xxx-xxx-xxxx")
                .setContentIntent(foregroundIntent)
                .setUsesChronometer(true)
                .setOngoing(true);


        ncbZ5RunningBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_titlebar_inactive)
                .setContentTitle("Z5: Not Logged In")
                .setContentText("Tap here to launch Z5")
                .setUsesChronometer(false)
                .setWhen(0)
                .setContentIntent(foregroundIntent)
                .setOngoing(true);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The builder's "Not Logged In" title is overwritten before the first post, so at startup
        // the notification reads "Z5: Starting" with no text.
        ncbZ5RunningBuilder.setContentTitle("Z5: Starting");
        ncbZ5RunningBuilder.setContentText(null);
        mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());

        ZCoreManager.addEventListener(this, toString(), new OnAuthenticationEvent() {
            @Override
            public void onMelleraAuthFailure() {
                // Asking for the state again makes the core answer through currentState, which
                // then refreshes the notification.
                ZCoreManager.requestState();
            }
        });

        ZCoreManager.addEventListener(this, toString(), new OnStateEvent() {
            @Override
            public void deauthEvent(DeauthEvent deauthReason) {
                // reset Z5!
                if (deauthReason != DeauthEvent.DEAUTH_NETWORK_FAILURE) {
                    Intent logoutActivity = new Intent(Z5Application.this, AuthActivity.class);
                    logoutActivity.putExtra("deauth_reason", deauthReason.ordinal());
                    logoutActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent mPendingIntent = PendingIntent.getActivity(Z5Application.this, 0, logoutActivity, logoutActivity.getFlags());
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                } else {
                    Intent bootReceiver = new Intent(Z5Application.this, OnBootReceiver.class);
                    PendingIntent intent = PendingIntent.getBroadcast(Z5Application.this, 0, bootReceiver, 0);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                }

                CoreActivity.nuke();
                System.exit(0);
            }

            @Override
            public void currentState(boolean isAuthedZDial, boolean isAuthedMellera, boolean isReady, boolean isLoggingInToZDial, UserToken user, Device device) {
                // During a call the shared slot holds the in-call notification, so state updates
                // are dropped here. callDisconnected reposts the running builder, which may by
                // then hold changes made before the call.
                if (!isInCall) {
                    //clean up first
                    ncbZ5RunningBuilder.setTicker(null);

                    // on the first ready state, log the stored user back in unless they logged out
                    if (isReady && !Configuration.getLoggedOut() && !didInitCheck) {
                        ZCoreManager.changeUser(user);
                        ZCoreManager.login();
                        Configuration.setLoggedOut(true);
                    }

                    if (isReady) {
                        didInitCheck = true;
                    }

                    // Branches are checked in order. Logging in wins over everything else. Next
                    // comes a full login with a user and device. For example, isReady true,
                    // isAuthedMellera false and wasAuthedMellera true gives "Z5: Waiting for
                    // Network"; if isReady is false too, the result is "Z5: Initializing".
                    if (isLoggingInToZDial) {
                        ncbZ5RunningBuilder.setContentTitle("Z5: Authenticating");

                        PendingIntent foregroundIntent = PendingIntent.getActivity(getActiveContext(), 0,
                                new Intent(getActiveContext(), AuthActivity.class), 0);
                        ncbZ5RunningBuilder.setContentIntent(foregroundIntent);
                        ncbZ5RunningBuilder.setSmallIcon(R.drawable.ic_titlebar_inactive);
                        mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());

                    } else if (isAuthedMellera && user != null && device != null) {
                        ncbZ5RunningBuilder.setContentTitle("Z5: Logged In");
                        ncbZ5RunningBuilder.setContentText("Phone Number: " + device.phoneNumber);
                        ncbZ5RunningBuilder.setSmallIcon(R.drawable.ic_titlebar_active);

                        PendingIntent foregroundIntent = PendingIntent.getActivity(getActiveContext(), 0,
                                new Intent(getActiveContext(), MainActivity.class), 0);
                        ncbZ5RunningBuilder.setContentIntent(foregroundIntent);
                        mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());

                        wasAuthedMellera = true;
                    } else if (isReady) {
                        ncbZ5RunningBuilder.setContentTitle(wasAuthedMellera ? "Z5: Waiting for Network" : "Z5: Not Logged In");
                        ncbZ5RunningBuilder.setContentText("Tap here to launch Z5");
                        ncbZ5RunningBuilder.setSmallIcon(R.drawable.ic_titlebar_inactive);

                        PendingIntent foregroundIntent = PendingIntent.getActivity(getActiveContext(), 0,
                                new Intent(getActiveContext(), AuthActivity.class), 0);
                        ncbZ5RunningBuilder.setContentIntent(foregroundIntent);
                        mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());
                    } else {
                        ncbZ5RunningBuilder.setContentTitle("Z5: Initializing");
                        ncbZ5RunningBuilder.setContentText(null);
                        ncbZ5RunningBuilder.setSmallIcon(R.drawable.ic_titlebar_inactive);

                        PendingIntent foregroundIntent = PendingIntent.getActivity(getActiveContext(), 0,
                                new Intent(getActiveContext(), AuthActivity.class), 0);
                        ncbZ5RunningBuilder.setContentIntent(foregroundIntent);
                        mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());
                    }
                }
            }
        });

        ZCoreManager.addEventListener(this, toString(), new OnServiceEvent() {
            @Override
            public void onServiceKilled() {
                ZCoreManager.spinUp(Z5Application.this);
                System.exit(0);
            }
        });


        ZCoreManager.addEventListener(this, toString(), new OnCallHistoryEvent() {
            @Override
            public void onFired(Bundle eventBundle, ClassLoader cl) {
                super.onFired(eventBundle, cl);
            }

            @Override
            public void onCallHistorySynced() {
                super.onCallHistorySynced();
                Log.d("MissedCallsManager", "calls synced");
                MissedCallsManager.showNotifications(Z5Application.this, mNotificationManager);
            }

            @Override
            public void onCallHistory(Call[] callArray) {
                super.onCallHistory(callArray);

                Log.d("MissedCallsManager", "call history callback");

                // An empty array is ignored. Every entry is checked, oldest first.
                if (callArray.length > 0) {
                    for (Call call : callArray) {
                    Log.d("MissedCallsManager", "lastCall direction = " + call.getDirection());

                    // direction 2: missed incoming call
                    if (call.getDirection() == 2) {
                        MissedCallsManager.addMissedCall(call, Z5Application.this);
                    }
                    }

                    int missedCallsCount = MissedCallsManager.getMissedCallsCount();
                    if (missedCallsCount > 0) {
                        MissedCallsManager.showNotifications(Z5Application.this, mNotificationManager);
                    }
                }
            }
        });


        ZCoreManager.addEventListener(this, toString(), new OnCallEvent() {

            @Override
            public void callInfo(String peerUri, String callerId, CallStatus callStatus, boolean isOnHold, long duration) {
                // A null peerUri is ignored completely. Otherwise the caller ID is recorded for
                // missed-call display, and the text is set to the cached contact's label, or else
                // to the number taken from the URI. The builder is always updated, but it is
                // posted only while isInCall is true, so info that arrives before callConnected
                // waits for the next post.
                if (peerUri != null) {
                    Contact addressEntry = ZCoreManager.getCachedAddressEntryByNumber(peerUri, true);

                    MissedCallsManager.addCallerId(peerUri, callerId);

                    if (addressEntry != null) {
                        ncbInCallBuilder.setContentText(addressEntry.label);

                        if (addressEntry.avatarUrl != null && !addressEntry.avatarUrl.isEmpty()) {
                            // The avatar arrives later through the callback. It sets the large
                            // icon and reposts only if the call is still active when the download
                            // finishes.
                            AvatarUtility.getAvatar(getActiveContext(), addressEntry.avatarUrl, new AvatarUtility.AvatarDownloader() {
                                @Override
                                public void onAvatarDownloaded(String localUrl) {
                                    ncbInCallBuilder.setLargeIcon(AvatarUtility.loadScaledBitmap(localUrl));
                                    if (isInCall) {
                                        mNotificationManager.notify(NOTIFY_ID, ncbInCallBuilder.build());
                                    }
                                }
                            });
                        } else {
                            // Clears any avatar left over from an earlier caller that has one.
                            ncbInCallBuilder.setLargeIcon(null);
                            if (isInCall) {
                                mNotificationManager.notify(NOTIFY_ID, ncbInCallBuilder.build());
                            }
                        }
                    } else {
                        ncbInCallBuilder.setContentText(Utility.toNumber(peerUri));
                    }

                    if (isInCall) {
                        mNotificationManager.notify(NOTIFY_ID, ncbInCallBuilder.build());
                    }
                }

            }

            @Override
            public void callConnected() {
                // setWhen is set to now so that the chronometer counts from the moment of
                // connection. isInCall is set before requestCallInfo so that the callInfo reply is
                // allowed to post.
                PendingIntent resumeCallIntent = PendingIntent.getActivity(getActiveContext(), 0, new Intent(getActiveContext(), DummyResumeCallActivity.class), 0);
                ncbInCallBuilder.setContentIntent(resumeCallIntent)
                        .setWhen(System.currentTimeMillis());
                isInCall = true;
                ZCoreManager.requestCallInfo();
                mNotificationManager.notify(NOTIFY_ID, ncbInCallBuilder.build());
            }

            @Override
            public void callDisconnected() {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Reposting the running builder under the same ID replaces the in-call
                // notification.
                mNotificationManager.notify(NOTIFY_ID, ncbZ5RunningBuilder.build());
                isInCall = false;

                super.callDisconnected();

                // Waits 500 ms on a separate thread and then asks for the call history. The reply
                // reaches onCallHistory above, which records missed calls.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ZCoreManager.updateCallHistory();
                    }
                }).start();
            }
        });

        // Starts the video-mail poller only if none is running, so there is never a second poller.
        if (mCheckThread == null || !mCheckThread.isAlive()) {
            mCheckThread = new CheckForMessagesThread();
            mCheckThread.start();
        }
    }

    public static Application getActiveContext() {
        return self;
    }

    public static boolean getIsInCall() {
        return isInCall;
    }

    /**
     * The constructor registers mMailEvent before run starts. run asks for video mail every 30
     * seconds, but only while the core reports it is registered. onIndex turns the LED on when any
     * message is "UNREAD" and off otherwise. interrupt both stops the loop and unregisters the
     * listener.
     */
    public static class CheckForMessagesThread extends Thread {
        CheckForMessagesThread() {
            ZCoreManager.addEventListener(getActiveContext(), "Z5App", mMailEvent);
        }

        public OnVideoMailEvent mMailEvent = new OnVideoMailEvent() {
            @Override
            public void onIndex(Message[] index) {
                boolean unreads = false;
                for (Message msg : index) {
                    if (msg.status.equals("UNREAD"))
                        unreads = true;
                }

                if (unreads) {
                    FireflyScanner.getInstance(Z5Application.getActiveContext()).sendMessage(FireflyMessage.MESSAGE_LED_ON);
                } else {
                    FireflyScanner.getInstance(Z5Application.getActiveContext()).sendMessage(FireflyMessage.MESSAGE_LED_OFF);
                }

                super.onIndex(index);
            }
        };


        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    if (ZCoreManager.getRegisterState()) {
                        ZCoreManager.requestVideoMail();
                    }

                    // If the thread is interrupted during this sleep, InterruptedException is
                    // thrown and the loop breaks. isInterrupted covers an interrupt that arrives
                    // between sleeps.
                    sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // Removing the listener here means that index replies arriving after the thread stops
            // no longer change the LED.
            ZCoreManager.removeEventListener(mMailEvent);
        }
    }
}
