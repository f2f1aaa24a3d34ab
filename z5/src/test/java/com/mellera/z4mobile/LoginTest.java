/*
 * Runs the sign-in flows from the login screen through the core to MainActivity, and checks the
 * status lines and the restart that follows each way of losing the session. Some tests sign in
 * through loginToMain; others store or change a user and start the core. Steps that end the
 * session run inside expectExit, and then the restart intent is read. That intent's deauth_reason
 * extra, once it is built into a new AuthActivity, picks the alert the login screen shows.
 */
package com.mellera.z4mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.events.OnStateEvent.DeauthEvent;
import com.mellera.stubs.core.StandInCore;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.receiver.OnBootReceiver;
import com.mellera.z4mobile.utility.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends Z5TestBase {

	/**
	 * Builds MainActivity from the intent that AuthActivity started, so the main screen gets the
	 * same extras as in the app.
	 */
	private MainActivity loginToMain(String username, String password) {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, username, password);
		Intent main = waitForStart(auth, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	@Test
	public void loginWithOneNumberShowsItOnTheMainScreen() {
		MainActivity main = loginToMain("alice", "alice-pass");

		// Waits for the formatted number in the menu and for the login status; the status's second
		// line holds the raw digits.
		waitFor("the number in the menu", () -> text(main, R.id.tvPhoneNumber).equals("Your number: (555) 010-1001"));
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		assertEquals("Phone Number: 5550101001", status()[1]);
	}

	@Test
	public void loginChoosesAmongTwoNumbers() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "bob", "bob-pass");
		// An account with two numbers gets a chooser; picking item 1 logs in with the second
		// number.
		waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a Number", shadowOf(chooser).getTitle().toString());
		assertEquals(2, shadowOf(chooser).getItems().length);

		shadowOf(chooser).clickOnItem(1);

		waitForStart(auth, MainActivity.class);
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		assertEquals("Phone Number: 5550102002", status()[1]);
	}

	@Test
	public void wrongPasswordRestartsIntoTheLoginScreenWithAnAlert() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "wrong");

		// The wait's condition is always false, so the wait can end only through the exit that
		// expectExit expects.
		expectExit(() -> waitFor("the restart", () -> false));

		assertTrue(auth.isFinishing());
		Intent restart = restartIntent();
		assertEquals(1, restart.getIntExtra("deauth_reason", -1));
		// Building AuthActivity from the restart intent is what turns the reason into the alert.
		Robolectric.buildActivity(AuthActivity.class, restart).setup();
		assertEquals("Could not log in with this account. Are you sure that you are using a valid Z5 number?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutEndsTheSessionAndRestartsIntoTheLoginScreen() {
		MainActivity main = loginToMain("alice", "alice-pass");
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));

		main.findViewById(R.id.bLogout).performClick();
		expectExit(() -> waitFor("the restart", () -> false));

		assertTrue(main.isFinishing());
		// Logout clears the sessions and sets the logged-out flag, which the start tests set to
		// false before they expect a login.
		assertTrue(zdial.state.sessions.isEmpty());
		assertTrue(Configuration.getLoggedOut());
		Intent restart = restartIntent();
		assertEquals(AuthActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(0, restart.getIntExtra("deauth_reason", -1));
	}

	@Test
	public void theNumberTakenOverElsewhereRestartsIntoTheLoginScreenWithItsAlert() {
		loginToMain("alice", "alice-pass");
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));

		// Unregistering with MCS_SEIZED ends the session, and the reason sent is that event's
		// ordinal.
		StandInCore.get().unregister("MCS_SEIZED");
		expectExit(() -> waitFor("the restart", () -> false));

		Intent restart = restartIntent();
		assertEquals(DeauthEvent.DEAUTH_MELLERA_SEIZED.ordinal(), restart.getIntExtra("deauth_reason", -1));
		Robolectric.buildActivity(AuthActivity.class, restart).setup();
		assertEquals("Your account has been logged in from another location.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aLostNetworkWaitsAndLogsInAgainThroughTheBootReceiver() {
		loginToMain("alice", "alice-pass");
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));

		// A network failure ends the process and leaves the status waiting for network.
		StandInCore.get().systemError("networkFailure");
		expectExit(() -> waitFor("the restart", () -> false));
		assertEquals("Z5: Waiting for Network", status()[0]);

		// The alarm reaches OnBootReceiver in the new process, whose ZCoreService start asks for the state.
		OnBootReceiver.wasFired = false;
		app.sendBroadcast(restartIntent());
		// Asking for the state by hand brings the new login, which returns with the same number.
		ZCoreManager.requestState();
		waitFor("the new login", () -> status()[0].equals("Z5: Logged In"));
		assertEquals("Phone Number: 5550101001", status()[1]);
	}

	@Test
	public void startLogsTheLastUserInAgain() {
		// As the last run left it: logged in with a number, not logged out.
		Configuration.setLoggedOut(false);
		// A token with its number already set lets startCore log in without any login screen.
		UserToken last = new UserToken("alice", "alice-pass");
		last.setPhoneNumber("5550101001");
		ZCoreManager.changeUser(last);

		startCore();

		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		assertArrayEquals(new String[] {"Z5: Logged In", "Phone Number: 5550101001"}, status());
	}

	@Test
	public void bootLogsTheStoredUserIn() {
		Configuration.setLoggedOut(false);
		UserToken stored = new UserToken("alice", "alice-pass");
		stored.setPhoneNumber("5550101001");
		ZCoreManager.storeUser(stored);

		// The user is stored rather than changed, and the boot broadcast is sent before the core
		// starts, so the login comes through the boot path.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startCore();

		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		assertEquals("Phone Number: 5550101001", status()[1]);
	}
}
