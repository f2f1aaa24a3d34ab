/*
 * Keeps at most one ongoing status-bar notification showing the registration state. Each
 * RegisterStatus carries the notification id, title string and icon to use. notify cancels the
 * status it posted last, by that status's id, before posting the new one. The constructor and
 * clear cancel every notification of the application, and tapping the notification brings
 * MainActivity to the front.
 */
package com.mellera.miroid.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

public class RegisterNotifier {
	public enum RegisterStatus {
		NOT_REGISTERED(0, R.string.notify_registration_status_not_registered_title, R.drawable.stat_notify_registering),
		REGISTERING(1, R.string.notify_registration_status_registering_title, R.drawable.stat_notify_registering),
		REGISTERED(2, R.string.notify_registration_status_registered_title, R.drawable.stat_notify_registered),
		ERROR(3, R.string.notify_registration_status_error_title, R.drawable.stat_notify_error),
		/**
		 * OK_NO_GK reuses the not-registered title and icon but has its own id.
		 */
		OK_NO_GK(4, R.string.notify_registration_status_not_registered_title, R.drawable.stat_notify_registering);

        public int id;
        public int titleId;
        public int iconId;

        RegisterStatus(int id, int titleId, int iconId) {
            this.id = id;
            this.titleId = titleId;
            this.iconId = iconId;
        }
	}

	private final String TAG = "Miroid.RegisterNotifier";

	private MiroidApplication app_;
	private NotificationManager notificationManager_;
	/**
	 * Status posted last, or null. Its id is what notify cancels next.
	 */
	private RegisterStatus currentStatus_;

	public RegisterNotifier(MiroidApplication app) {
		app_ = app;

		notificationManager_ = (NotificationManager)app_.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager_.cancelAll();
	}

	public void clear() {
		notificationManager_.cancelAll();
	}

	public void notify(RegisterStatus status) {
		if(status != null) {
			if(currentStatus_ != null) {
				notificationManager_.cancel(currentStatus_.id);
				Log.d(TAG, "Clear previous notification (" + currentStatus_ + ").");
				currentStatus_ = null;
			}
	
			String details = "";
			String sip_alias = app_.getCoreSettings().optString("sip_alias", "");
			if(app_.isCSDVRSBuild()) {
				// CSDVRS builds show only the part before the last '@' of the SIP alias; for
				// example, a@b gives a. An alias that starts with '@' or has none leaves the
				// details empty. Other builds show the whole alias with a sip: prefix.
				int userStartIdx = sip_alias.lastIndexOf('@');
				if(userStartIdx > 0) {
					details = sip_alias.substring(0, userStartIdx);
				}
			}
			else {
				if(sip_alias.length() > 0) {
					details = "sip:" + sip_alias;
				}
			}

			Intent notificationIntent = new Intent(app_, MainActivity.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT: bring an already running activity to the front instead of starting a new one.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 0 and flags 0.
			PendingIntent contentIntent = PendingIntent.getActivity(app_, 0, notificationIntent, 0);

			Notification notification = new Notification(status.iconId, "", System.currentTimeMillis());
			// An ongoing event cannot be swiped away by the user.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// This sets the notification window heading and body
			notification.setLatestEventInfo(app_, app_.getString(R.string.app_name) + ": " + app_.getString(status.titleId), details, contentIntent);

			// The status id is used as the notification id.
			notificationManager_.notify(status.id, notification);

			currentStatus_ = status;

			Log.d(TAG, "Notification of new status (" + currentStatus_ + ") will be displayed in the notification bar.");
		}
		else {
			// A null status leaves the current notification unchanged.
			Log.w(TAG, "Requested notification of incorrect status (null), no notification will be changed.");
		}
	}
}
