/*
 * Checks that the registration notification follows the endpoint's state: before login only the
 * not-registered one shows, and after login only the registered one, with the account's SIP
 * address as its text. shown reads a notification by the status's id and returns "title / text",
 * or null when no notification has that id.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.mellera.miroid.ui.RegisterNotifier.RegisterStatus;

import org.junit.Test;

/** The ongoing registration notification follows the endpoint's state. */
public class RegisterNotifierTest extends MiroidTestBase {

	private String shown(RegisterStatus status) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(status.id);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void notificationFollowsRegistration() {
		startBehindLicence();
		// Nothing after " / " means the text extra is an empty string; a null text would print as
		// "null".
		assertEquals("Miroid: Not registered / ", shown(RegisterStatus.NOT_REGISTERED));

		login("bob", "bob-pass");
		assertEquals("Miroid: Registered / sip:5551002@127.0.0.1", shown(RegisterStatus.REGISTERED));
		assertNull(shown(RegisterStatus.NOT_REGISTERED));
		assertNull(shown(RegisterStatus.REGISTERING));
	}
}
