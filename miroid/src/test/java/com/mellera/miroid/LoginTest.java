package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.stubs.core.StandInCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen against the stand-in core's accounts. */
public class LoginTest extends MiroidTestBase {

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the name comes from SettingsActivity, so this is the
		// app's own store.
		return app.getSharedPreferences(SettingsActivity.getConfigureName(), 0);
	}

	@Test
	public void loginRegistersAndShowsTheMainScreen() {
		startBehindLicence();
		// The main screen is opened before the login so that it is there to show the registration:
		// its status bar gets the registered address and the search tab becomes enabled.
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		LoginActivity login = login("alice", "alice-pass");

		assertTrue(login.isFinishing());
		assertEquals(EndpointHandler.EndpointStatus.REGISTERED, app.getEndpointHandler().getRegisterStatus());
		assertTrue(((TextView) main.findViewById(R.id.textview_main_statusbar)).getText().toString().startsWith("5551001@127.0.0.1 (5551001)"));
		assertTrue(main.findViewById(R.id.button_tab_search).isEnabled());
		// Without autologin the password is not kept.
		assertEquals("alice", prefs().getString(app.getString(R.string.key_login_username), null));
		// The password key holds an empty string, not the null default, so the app writes ""
		// rather than leaving the key out.
		assertEquals("", prefs().getString(app.getString(R.string.key_login_password), null));
	}

	/** Alice logged in on the main screen; then the core's news ends the login, and Miroid quits with its message. */
	private void quitsWith(Runnable news, int title, int message) {
		startBehindLicence();
		open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		login("alice", "alice-pass");
		news.run();
		// Polls because the news arrives on the core's thread; matching on the message means an
		// earlier, different alert does not pass.
		waitFor("the quit message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
		// OK must end the process; expectExit turns that System.exit into an exception in its
		// thread and waits until it has happened.
		expectExit(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	@Test
	public void theAccountTakenOverElsewhereQuits() {
		// MCS_SEIZED is the unregister reason sent by the core; afterwards the endpoint reports
		// NOT_REGISTERED.
		quitsWith(() -> StandInCore.get().unregister("MCS_SEIZED"), R.string.msg_quitAsap_title, R.string.msg_quitAsap_mcs_seized);
		assertEquals(EndpointHandler.EndpointStatus.NOT_REGISTERED, app.getEndpointHandler().getRegisterStatus());
	}

	@Test
	public void aLostNetworkQuits() {
		quitsWith(() -> StandInCore.get().systemError("networkFailure"), R.string.msg_systemError_networkError_title, R.string.msg_systemError_networkFailure);
	}

	@Test
	public void badCredentialsShowTheError() {
		startBehindLicence();
		// The screen sends even an empty password; the core refuses it.
		LoginActivity login = login("alice", "");

		// The login screen stays open, shows the username error text, and the app's status stays
		// CREDENTIALS_REQUIRED.
		assertFalse(login.isFinishing());
		TextView error = (TextView) login.findViewById(R.id.textview_login_error);
		assertEquals(app.getString(R.string.login_text_error_username), error.getText().toString());
		assertEquals(MiroidApplication.Status.CREDENTIALS_REQUIRED, app.getStatus());
	}

	@Test
	public void autologinLogsInWithTheStoredCredentials() {
		// Stored before start-up, so the app finds autologin on and logs in by itself; commit
		// writes synchronously before startBehindLicence reads it.
		prefs().edit().putBoolean(app.getString(R.string.key_login_autologin), true)
				.putString(app.getString(R.string.key_login_username), "bob")
				.putString(app.getString(R.string.key_login_password), "bob-pass")
				.putString(app.getString(R.string.key_login_server), "127.0.0.1").commit();
		startBehindLicence();

		// No activity was asked for, so the login screen is skipped.
		assertNull(nextStarted());
		assertEquals(EndpointHandler.EndpointStatus.REGISTERED, app.getEndpointHandler().getRegisterStatus());
		assertEquals(MiroidApplication.Status.INITIALIZATION_SUCCESSFUL, app.getStatus());
	}
}
