/*
 * Covers creating an account from the login screen, getting a number for an account that has none,
 * and adding or editing E911 locations, each against the zdial server. The flows move between
 * activities by waiting for each started intent, building the next screen from it, and pausing or
 * resuming the screen behind it so its lifecycle callbacks run. Dialogs are driven through
 * Robolectric's latest-dialog shadows. Results on the server are checked in the account JSON it
 * keeps.
 */
package com.mellera.z4mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.Z5TestBase;
import com.mellera.z4mobile.activity.settings.EditLocationActivity;
import com.mellera.z4mobile.activity.settings.LocationListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-up, getting a number and the E911 locations, against the ZDial stand-in. */
public class SignupTest extends Z5TestBase {

	@Test
	public void signUpFromTheLoginScreenAndLogIn() throws Exception {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		button(auth.getWindow().getDecorView(), "Sign Up").performClick();
		// The intent is kept so that the form's result can later be handed back to auth.
		Intent start = waitForStart(auth, RegisterActivity.class);
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
		fill(form, R.id.etFirstName, "Dana", R.id.etLastName, "Dunn", R.id.etUsername, "dana",
				R.id.etEmail, "dana@mail.example", R.id.etConfirmEmail, "dana@mail.example",
				R.id.etPassword, "dana-pass", R.id.etConfirmPassword, "dana-pass", R.id.etAnswer, "Paris",
				R.id.etSMSNumber, "5550103099", R.id.etStreet, "12 main street", R.id.etCity, "Springfield",
				R.id.etState, "il", R.id.etZipcode, "62701");
		((Spinner) form.findViewById(R.id.sSecurityQuestion)).setSelection(2);
		((CheckBox) form.findViewById(R.id.cbAgreeSMS)).setChecked(true);
		// Ticking the SMS box opens a disclosure dialog with a bundled page, which must be
		// accepted before going on.
		assertEquals("file:///android_asset/sms_disclosure.html", page(ShadowDialog.getLatestDialog(), R.id.wvView));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's dismissal finish before the terms box is ticked.
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) form.findViewById(R.id.cbTerms)).setChecked(true);

		// The first submission returns the address in the server's corrected form instead of
		// creating the account.
		signUp(form);
		// The server writes the address its way; the user sends it again as it stands.
		waitFor("the corrected address", () -> text(form, R.id.etStreet).equals("12 MAIN ST"));
		assertEquals("SPRINGFIELD IL", text(form, R.id.etCity) + " " + text(form, R.id.etState));
		// The second submission sends the corrected address and needs the disclaimer again.
		form.findViewById(R.id.bSignup).performClick();
		acceptDisclaimer();

		waitFor("the account", form::isFinishing);
		JSONObject account = zdial.state.account("dana");
		// Spinner position 2 is stored as security_question_id 3.
		assertEquals(3, account.getJSONObject("profile").getInt("security_question_id"));
		assertTrue(account.getJSONArray("locations").getJSONObject(0).getBoolean("verified"));
		// The form's result is handed to auth through its shadow; auth then fills the login fields
		// from it.
		shadowOf(auth).receiveResult(start, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("dana dana-pass", text(auth, R.id.etUsername) + " " + text(auth, R.id.etPassword));
		button(auth.getWindow().getDecorView(), "Sign In").performClick();
		// The new account has no number yet, so signing in leads to AcquireNumberActivity.
		waitForStart(auth, AcquireNumberActivity.class);
	}

	@Test
	public void signUpShowsEveryRefusedField() {
		startCore();
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(form, R.id.etFirstName, "Al", R.id.etLastName, "Adams", R.id.etUsername, "alice",
				R.id.etEmail, "al@mail.example", R.id.etConfirmEmail, "al@mail.example.org",
				R.id.etPassword, "al-pass", R.id.etConfirmPassword, "al-pas", R.id.etAnswer, "Rex",
				R.id.etStreet, "12 MAIN ST", R.id.etCity, "SPRINGFIELD", R.id.etState, "IL", R.id.etZipcode, "62701");
		((CheckBox) form.findViewById(R.id.cbTerms)).setChecked(true);
		signUp(form);

		waitFor("the refusal", () -> alertTitle().equals("Warning"));
		// All three refusals come back in one Warning dialog, one per line after the heading:
		// username taken, passwords differ, emails differ.
		assertEquals("The following errors occured: \nThe username alice is already taken.\n"
				+ "The passwords do not match.\nThe e-mail addresses do not match.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anAccountWithoutANumberAddsALocationGetsANumberAndLogsIn() {
		startCore();
		ActivityController<AuthActivity> authScreen = Robolectric.buildActivity(AuthActivity.class).setup();
		AuthActivity auth = authScreen.get();
		signIn(auth, "carol", "carol-pass");
		// The carol account starts with two locations.
		ActivityController<AcquireNumberActivity> acquireScreen = acquire(authScreen, 2);

		// A new location: the screen closes behind it, and the next login offers it.
		acquireScreen.get().findViewById(R.id.bAdd).performClick();
		Intent add = waitForStart(acquireScreen.get(), EditLocationActivity.class);
		assertTrue(add.hasExtra("addMode"));
		// Pausing the number screen while the editor opens makes it finish, so it is not left
		// behind the new location.
		acquireScreen.pause();
		assertTrue(acquireScreen.get().isFinishing());
		EditLocationActivity edit = Robolectric.buildActivity(EditLocationActivity.class, add).setup().get();
		fill(edit, R.id.etLabel, "Office", R.id.etStreet, "9 E RANDOLPH ST", R.id.etCity, "CHICAGO",
				R.id.etState, "IL", R.id.etZip, "60601");
		edit.findViewById(R.id.bSave).performClick();
		waitFor("the location added", edit::isFinishing);
		// Auth is resumed as the editor closes, then signs in again; the new location brings the
		// count to three.
		authScreen.resume();
		signIn(auth, "carol", "carol-pass");
		AcquireNumberActivity acquire = acquire(authScreen, 3).get();
		ListView list = acquire.findViewById(R.id.lvItemList);
		assertEquals("Office", row(list, 2, R.id.tvName));
		assertEquals("9 E RANDOLPH ST, CHICAGO, IL 60601", row(list, 2, R.id.tvAddress));

		// No number is free in Texas.
		list.performItemClick(null, 0, 0);
		waitFor("the notice", () -> alertTitle().equals("Notice"));
		// Position 2 is the new Office location.
		list.performItemClick(null, 2, 0);
		waitForFades("the area codes", () -> text(list.getRootView(), R.id.tvStage).equals("Select Area Code"));
		// Row 1 of the area codes is 312; picking it orders 3125550133.
		assertEquals("312", row(list, 1, R.id.tvZip));
		list.performItemClick(null, 1, 0);

		waitFor("the number", () -> alertTitle().equals("Congratulations"));
		AlertDialog ordered = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your new Z5 number is 3125550133.", shadowOf(ordered).getMessage().toString());
		// The login screen is back before the login answers.
		ordered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Auth has to be resumed before the login result can move it on to MainActivity.
		authScreen.resume();
		waitForStart(auth, MainActivity.class);
		assertTrue(acquire.isFinishing());
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		// The notification text carries the new number once the core login has finished.
		assertEquals("Phone Number: 3125550133", status()[1]);
	}

	@Test
	public void backLeavesTheNumberScreenWhenTheLocationsDidNotCome() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "carol", "carol-pass");
		Intent start = waitForStart(auth, AcquireNumberActivity.class);
		// The server stops after the login but before the number screen asks for locations, so
		// that request fails.
		zdial.stop();
		AcquireNumberActivity acquire = Robolectric.buildActivity(AcquireNumberActivity.class, start).setup().get();
		waitFor("the failure", () -> alertTitle().equals("Network Failure"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the failure dialog, Back must still finish the screen.
		button(acquire.getWindow().getDecorView(), "Back").performClick();
		assertTrue(acquire.isFinishing());
	}

	@Test
	public void locationsFromSettingsAreListedAddedAndEdited() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "alice-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup().get();
		main.findViewById(R.id.bSettings).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, waitForStart(main, SettingsActivity.class)).setup().get();
		button(settings.getWindow().getDecorView(), "Locations").performClick();
		ActivityController<LocationListActivity> listScreen =
				Robolectric.buildActivity(LocationListActivity.class, waitForStart(settings, LocationListActivity.class)).setup();
		ListView list = listScreen.get().findViewById(R.id.lvPhones);
		// The alice account has one stored location.
		waitFor("alice's location", () -> list.getAdapter() != null && list.getCount() == 1);
		assertEquals("12 MAIN ST, SPRINGFIELD, IL 62701", row(list, 0, R.id.tvAddress));

		// Added: the server corrects the address, the user confirms it.
		listScreen.get().findViewById(R.id.bAddLocation).performClick();
		EditLocationActivity add = edit(listScreen);
		fill(add, R.id.etLabel, "Work", R.id.etStreet, "1 west 34th street", R.id.etStreetTwo, "apt. 3",
				R.id.etCity, "new york", R.id.etState, "ny", R.id.etZip, "10001");
		add.findViewById(R.id.bSave).performClick();
		waitFor("the corrected address", () -> text(add, R.id.etStreet).equals("1 W 34TH ST"));
		assertEquals("APT 3, NEW YORK, NY", text(add, R.id.etStreetTwo) + ", " + text(add, R.id.etCity) + ", " + text(add, R.id.etState));
		// The first save only returns the corrected address and keeps Save visible; the second
		// save adds the location.
		assertEquals(View.VISIBLE, add.findViewById(R.id.bSave).getVisibility());
		add.findViewById(R.id.bSave).performClick();
		waitFor("the location added", add::isFinishing);
		// Resuming the list reloads it, and the new location must show up there.
		listScreen.resume();
		waitFor("two locations", () -> list.getCount() == 2);
		assertEquals("1 W 34TH ST, APT 3, NEW YORK, NY 10001", row(list, 1, R.id.tvAddress));

		// Edited.
		list.performItemClick(null, 0, 0);
		EditLocationActivity edit = edit(listScreen);
		assertEquals("Home", text(edit, R.id.etLabel));
		fill(edit, R.id.etLabel, "House");
		edit.findViewById(R.id.bSave).performClick();
		waitFor("the location changed", edit::isFinishing);
		listScreen.resume();
		waitFor("the new label", () -> row(list, 0, R.id.tvName).equals("House"));
	}

	/** The number screen that the login started, once it lists the account's locations. */
	private static ActivityController<AcquireNumberActivity> acquire(ActivityController<AuthActivity> authScreen, int locations) {
		// Auth is paused so that it behaves as the screen behind the number screen.
		Intent start = waitForStart(authScreen.get(), AcquireNumberActivity.class);
		authScreen.pause();
		ActivityController<AcquireNumberActivity> acquireScreen = Robolectric.buildActivity(AcquireNumberActivity.class, start).setup();
		ListView list = acquireScreen.get().findViewById(R.id.lvItemList);
		// Waits both for the stage label, which changes after a fade, and for the expected row
		// count.
		waitForFades("the locations", () -> text(acquireScreen.get(), R.id.tvStage).equals("Select Location") && list.getCount() == locations);
		return acquireScreen;
	}

	/** The location screen that the list started, with the list paused behind it. */
	private static EditLocationActivity edit(ActivityController<LocationListActivity> listScreen) {
		Intent start = waitForStart(listScreen.get(), EditLocationActivity.class);
		// The list is paused behind the editor, and resuming it later is what brings the list back
		// up to date.
		listScreen.pause();
		return Robolectric.buildActivity(EditLocationActivity.class, start).setup().get();
	}

	private static void signUp(RegisterActivity form) {
		// Sign Up first asks for confirmation in an alert, which is accepted here, and only then
		// shows the disclaimer dialog.
		form.findViewById(R.id.bSignup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		acceptDisclaimer();
	}

	private static void acceptDisclaimer() {
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/en_disclaimer.html", page(disclaimer, R.id.wvTOS));
		button(disclaimer.getWindow().getDecorView(), "Accept").performClick();
	}

	private static String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Gives an empty string when no alert has been shown yet, so wait conditions can compare
		// titles without a null check.
		return alert == null ? "" : String.valueOf(shadowOf(alert).getTitle());
	}

	private static String page(Dialog dialog, int id) {
		return shadowOf((WebView) dialog.findViewById(id)).getLastLoadedUrl();
	}

	/** Pairs of view id and text. */
	private static void fill(Activity activity, Object... fields) {
		// Fields alternate between an Integer id and a String text; an odd count throws at
		// fields[i + 1].
		for (int i = 0; i < fields.length; i += 2)
			((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row from the adapter with no convertView, so it reads the adapter's data
		// even for rows not laid out on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** As waitFor, with the main thread's clock going on, so that the screens' fades end. */
	private static void waitForFades(String what, BooleanSupplier done) {
		waitFor(what, () -> {
			// Each check moves the main looper's clock on by 100 ms, because idle alone does not
			// advance time and a fade ends at a later time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return done.getAsBoolean();
		});
	}
}
