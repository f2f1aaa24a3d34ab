/*
 * Drives MainActivity under Robolectric to check calls from the main screen. It covers dialing
 * from the search bar, VIEW intents with sip: and tel: URIs, the status bar text for each call
 * state, the toasts for failed calls, and incoming calls with their notifications and answer
 * dialog. Each test calls startBehindLicence and login from MiroidTestBase and acts through views
 * found by resource id. It reads results from the status bar, the latest toast, the app's line
 * handler or StandInCore. The helpers share controller_ and main_, so openMain must run before
 * status, dial or hangUp.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.mellera.miroid.ui.MainActivity;
import com.mellera.stubs.core.StandInCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calls from Miroid's main screen: the dial bar, VIEW intents, call states, incoming calls. */
public class CallsTest extends MiroidTestBase {
	/**
	 * Kept so a test can send a later intent to the same activity instance with newIntent.
	 */
	private ActivityController<MainActivity> controller_;
	private MainActivity main_;

	/**
	 * Builds, creates and shows the activity with the given intent, where null means a plain
	 * launch. It runs pending work with idle before main_ is read.
	 */
	private void openMain(Intent intent) {
		controller_ = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		main_ = controller_.get();
	}

	/**
	 * Returns the status bar text as a String so it can be compared with literals such as
	 * "Connected".
	 */
	private String status() {
		return ((TextView) main_.findViewById(R.id.textview_main_statusbar)).getText().toString();
	}

	/**
	 * Types into the search box and presses its button, which starts a call while the line is
	 * free. The idle call lets the state changes reach the views before the caller asserts.
	 */
	private void dial(String dialString) {
		((EditText) main_.findViewById(R.id.editText_tab_search)).setText(dialString);
		main_.findViewById(R.id.button_tab_search).performClick();
		idle();
	}

	/**
	 * Presses the same search button without new text; during a call this button ends it, which
	 * the callers check with isFree.
	 */
	private void hangUp() {
		main_.findViewById(R.id.button_tab_search).performClick();
		idle();
	}

	@Test
	public void dialBarCallsWhileRegisteredHangsUpAndClears() {
		startBehindLicence();
		openMain(null);
		// Before login the button is disabled, so no call can start until registration.
		assertFalse(main_.findViewById(R.id.button_tab_search).isEnabled());

		login("alice", "alice-pass");
		assertTrue(main_.findViewById(R.id.button_tab_search).isEnabled());
		// After registration the status shows the registered address followed by the user number
		// in parentheses.
		assertEquals("5551001@127.0.0.1 (5551001)", status());
		// The stand-in's licence is no MCS one, so no operator number is asked for or offered.
		RoboMenu menu = new RoboMenu(main_);
		// Preparing a bare RoboMenu shows exactly which items MainActivity adds for this licence.
		main_.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_operatorbutton));

		dial("5551002");
		assertEquals("Connected", status());
		// A call that connects also empties the search box.
		assertEquals("", ((EditText) main_.findViewById(R.id.editText_tab_search)).getText().toString());
		hangUp();
		assertTrue(app.getLineHandler().isFree());

		((EditText) main_.findViewById(R.id.editText_tab_search)).setText("bob");
		// The clear button empties the box even when no call is running.
		main_.findViewById(R.id.button_tab_search_clear).performClick();
		idle();
		assertEquals("", ((EditText) main_.findViewById(R.id.editText_tab_search)).getText().toString());
	}

	@Test
	public void viewIntentIsHeldUntilRegisteredOrDialsAtOnce() {
		startBehindLicence();
		openMain(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:5551002@127.0.0.1")));
		// A VIEW intent that arrives before login places no call; the line stays free.
		assertTrue(app.getLineHandler().isFree());

		login("alice", "alice-pass");
		// Once logged in, the held sip: URI is dialed without further input.
		assertEquals(LineHandler.LineStatus.CONNECTED, app.getLineHandler().getStatus());
		hangUp();

		// A tel: URI delivered while registered is dialed at once on the running activity.
		controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551002")));
		idle();
		assertEquals(LineHandler.LineStatus.CONNECTED, app.getLineHandler().getStatus());
	}

	@Test
	public void statusBarShowsRingingConnectedAndWhyCallsFail() {
		startBehindLicence();
		openMain(null);
		login("alice", "alice-pass");

		// Hank's phone rings unanswered until the core gives up.
		dial("5551007");
		assertEquals("Ringing…", status());
		// The condition is polled until 5551007's unanswered call is ended; only then is the "No
		// answer." toast there.
		waitFor("the unanswered call to end", () -> app.getLineHandler().isFree());
		assertEquals("No answer.", ShadowToast.getTextOfLatestToast());

		dial("5551002");
		assertEquals("Connected", status());
		hangUp();

		// Each row pairs a number with the toast its failed call must show.
		String[][] failures = {
			{ "5551005", "The called party is busy." },
			{ "5551006", "The call was rejected." },
			{ "5559999", "The called party cannot be reached." },
			{ "5551008", "The called party requires media encryption." },
		};
		for (String[] failure : failures) {
			dial(failure[0]);
			assertTrue(app.getLineHandler().isFree());
			// failure[0] serves as the assertion message, so a failing row names its number.
			assertEquals(failure[0], failure[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void localEncryptionRefusalAndRedirectWithItsFollowUpCall() throws Exception {
		startBehindLicence();
		openMain(null);
		login("alice", "alice-pass");

		// Setting sip_mediaEncryption to REQUIRED on the app's core settings makes this side
		// refuse a party without encryption; idle applies it before the dial.
		app.saveCoreSettings(new JSONObject().put("sip_mediaEncryption", "REQUIRED"));
		idle();
		dial("5551009");
		assertEquals("Media encryption is required, but the called party does not support it.", ShadowToast.getTextOfLatestToast());

		// Kate's phone forwards to Bob's: the app follows the redirect with a call of its own.
		ShadowToast.reset();
		dial("5551010");
		assertEquals("Connected", status());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incomingCallRingsByTheSettingsAndAsksToAnswerOrRefuse() {
		startBehindLicence();
		openMain(null);
		login("alice", "alice-pass");
		// The core instance the test drives: it injects incoming calls and reports which
		// notification sounds are playing.
		StandInCore core = StandInCore.get();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		// A phone set to vibrate vibrates instead of ringing; the flash follows the app's setting.
		app.enableFlashRing(true);
		// Vibrate mode together with the flash setting should give vibration and flash, but no
		// ringer.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		core.incomingCall("bob");
		idle();
		assertEquals("Incoming call", status());
		assertTrue(core.isPlaying("Vibration Notification") && core.isPlaying("Flasher Notification"));
		assertFalse(core.isPlaying("Ringer Notification"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The message lists the caller's URI and alias, each ending in a newline.
		assertEquals("Incoming call from\nsip:5551002@127.0.0.1\nAlias: Bob Brown\n", shadowOf(dialog).getMessage().toString());
		// The negative button refuses the call, which frees the line and stops both vibration and
		// flash.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(app.getLineHandler().isFree());
		assertFalse(core.isPlaying("Vibration Notification") || core.isPlaying("Flasher Notification"));

		app.enableFlashRing(false);
		// With a normal ringer and flash off, only the ringer should play.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		core.incomingCall("carol");
		idle();
		assertTrue(core.isPlaying("Ringer Notification"));
		assertFalse(core.isPlaying("Vibration Notification") || core.isPlaying("Flasher Notification"));
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button answers; the ringer stops once the call is connected.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Connected", status());
		assertFalse(core.isPlaying("Ringer Notification"));
	}
}
