/*
 * Exercises the settings hub and the screens it reaches (sound, about, profile, phone list, device
 * editor, one-number, a web page and social) against the zdial server and the core. Most tests log
 * in through ZCoreManager directly instead of through AuthActivity. Each test then builds a screen
 * with Robolectric, drives its views, and checks both what the user sees (toasts, dialogs, view
 * text) and the account JSON the server stored. Failure paths stop the server mid-test so that the
 * save gets no answer. Every wait runs the main looper, because answers arrive on other threads.
 */
package com.mellera.z4mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;
import com.cyveza.libzfive.service.ZCoreService;
import com.mellera.z4mobile.R;
import com.mellera.z4mobile.Z5Application;
import com.mellera.z4mobile.Z5TestBase;
import com.mellera.z4mobile.activity.settings.AboutActivity;
import com.mellera.z4mobile.activity.settings.EditDeviceActivity;
import com.mellera.z4mobile.activity.settings.OneNumberActivity;
import com.mellera.z4mobile.activity.settings.PhoneListActivity;
import com.mellera.z4mobile.activity.settings.ProfileActivity;
import com.mellera.z4mobile.activity.settings.SocialActivity;
import com.mellera.z4mobile.activity.settings.SoundActivity;
import com.mellera.z4mobile.utility.Configuration;
import com.mellera.softphone.core.ApplicationHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings hub and the screens it opens, logged in as the app logs in, against the stand-ins.
 */
public class SettingsTest extends Z5TestBase {

	/** Logs in with the number, as the app's own login does. */
	private void logIn(String username, String password, String number) {
		// The user and the login request are set before ZCoreService is created.
		UserToken user = new UserToken(username, password);
		user.setPhoneNumber(number);
		ZCoreManager.changeUser(user);
		ZCoreManager.login();
		startCore();
		// The login counts as done only when the ongoing notification's title reads "Z5: Logged
		// In".
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
	}

	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		// Builds the screen from the intent that from actually started, so this also asserts that
		// from opened the expected class.
		return Robolectric.buildActivity(screen, waitForStart(from, screen)).setup().get();
	}

	private static void toast(String text) {
		// Polls the latest toast, because toasts come from callbacks after the server answers; an
		// earlier toast with other text keeps it waiting.
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean shows(View view, String text) {
		// Depth-first search for a TextView whose whole text equals text; partial matches do not
		// count.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	private JSONObject account(String username) {
		return zdial.state.account(username);
	}

	@Test
	public void settingsSoundAndAboutCloseWhenLoggedOut() {
		// No login happens here, so the core comes up with nobody logged in.
		startCore();
		// About asks for no state itself: the state that the next screen asks for closes it too.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SoundActivity sound = Robolectric.buildActivity(SoundActivity.class).setup().get();

		// All three screens must finish. The loop also catches screens that learn the state later
		// than the others.
		waitFor("the screens to close", () -> settings.isFinishing() && sound.isFinishing() && about.isFinishing());
		// Sound and About must each hand over to the login screen, not just close.
		waitForStart(sound, AuthActivity.class);
		waitForStart(about, AuthActivity.class);
	}

	@Test
	public void settingsKeepsTheContactsChoiceAndCallsSupport() {
		logIn("alice", "alice-pass", "5550101001");
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((CheckBox) settings.get().findViewById(R.id.showAllContacts)).setChecked(true);
		// The choice is checked after pause, where the screen stores it, and again after resume,
		// where the checkbox must show it again.
		settings.pause();
		assertTrue(Configuration.getIncludeLocal());
		settings.resume();
		assertTrue(((CheckBox) settings.get().findViewById(R.id.showAllContacts)).isChecked());

		// Calling support starts CallActivity. The placed call then shows up in the refreshed
		// history under the support number 5550100100.
		settings.get().contactSupport();
		open(settings.get(), CallActivity.class);
		ZCoreManager.updateCallHistory();
		waitFor("the call in the history", () -> ZCoreManager.getCallHistory().length == 1);
		assertEquals("5550100100", ZCoreManager.getCallHistory()[0].getNumber());
	}

	@Test
	public void soundSettingsAreKeptAndACallStartsMuted() {
		logIn("alice", "alice-pass", "5550101001");
		ActivityController<SoundActivity> sound = Robolectric.buildActivity(SoundActivity.class).setup();
		((CheckBox) sound.get().findViewById(R.id.enableMute)).setChecked(true);
		((CheckBox) sound.get().findViewById(R.id.enableRingtone)).setChecked(true);
		((CheckBox) sound.get().findViewById(R.id.enableVibrate)).setChecked(false);
		// Pausing saves the three boxes. Start-muted then applies to the next call, which the line
		// handler reports as a muted mic.
		sound.pause();

		assertTrue(Configuration.getStartMuted());
		assertTrue(Configuration.getRingtoneEnabled());
		assertFalse(Configuration.getVibrateEnabled());
		ZCoreManager.placeCall("5550102001", null);
		waitFor("the muted call", () -> ApplicationHandler.getApplicationHandler().getLineHandler().isMicMuted());
		// The call is dropped and its end awaited, so that no call is still running when the core
		// is reset after the test.
		ZCoreManager.dropCall(0);
		waitFor("the call's end", () -> !Z5Application.getIsInCall());
	}

	@Test
	public void aboutShowsTheMelleraAndAppVersions() {
		logIn("alice", "alice-pass", "5550101001");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		// The app version text fills in asynchronously, so a non-empty text marks the screen as
		// ready before both fields are read.
		waitFor("the versions", () -> !text(about, R.id.tvVersion).isEmpty());
		assertEquals("Mellera SDK version 1.0.0 (build 1)", text(about, R.id.melleraVersion));
		assertEquals("10.6.26", text(about, R.id.tvVersion));
	}

	@Test
	public void profileSavesAndLogsInAgainWithTheNewPassword() throws Exception {
		logIn("alice", "alice-pass", "5550101001");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The fields are enabled only once the profile has loaded from the server.
		waitFor("the profile", () -> profile.findViewById(R.id.etFirstName).isEnabled());
		assertEquals("Alice", text(profile, R.id.etFirstName));

		((EditText) profile.findViewById(R.id.etFirstName)).setText("Alicia");
		((EditText) profile.findViewById(R.id.etPassword)).setText("alice-new");
		((EditText) profile.findViewById(R.id.etConfirm)).setText("alice-new");
		profile.findViewById(R.id.bSave).performClick();

		toast("Profile successfully updated.");
		assertEquals("Alicia", account("alice").getJSONObject("profile").getString("first_name"));
		assertEquals("alice-new", account("alice").getString("password"));
		// A password change makes the app store the new credentials under "user" in the service
		// preferences and log in again; both must have happened.
		waitFor("the new login", () -> app.getSharedPreferences(ZCoreService.PREFERENCES, 0).getString("user", "").contains("alice-new")
				&& status()[0].equals("Z5: Logged In"));
		// The profile reloads after the new login and must show the saved first name.
		waitFor("the profile again", () -> profile.findViewById(R.id.etFirstName).isEnabled());
		assertEquals("Alicia", text(profile, R.id.etFirstName));
	}

	@Test
	public void profileShowsTheRefusedField() {
		logIn("alice", "alice-pass", "5550101001");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor("the profile", () -> profile.findViewById(R.id.etEmail).isEnabled());

		((EditText) profile.findViewById(R.id.etEmail)).setText("alice-at-mail");
		profile.findViewById(R.id.bSave).performClick();

		// The server refuses the email and its reason is shown in the toast. The reloaded form
		// then keeps the stored address, not the typed one.
		toast("Profile failed to update: Email is invalid.");
		waitFor("the profile again", () -> profile.findViewById(R.id.etEmail).isEnabled());
		assertEquals("alice@mail.example", text(profile, R.id.etEmail));
	}

	@Test
	public void profileShowsAFailureWithNoReasons() {
		logIn("alice", "alice-pass", "5550101001");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor("the profile", () -> profile.findViewById(R.id.etLastName).isEnabled());
		// Stopping the server after the profile has loaded makes the save fail without a reason
		// list, so the toast ends right after the colon.
		zdial.stop();

		((EditText) profile.findViewById(R.id.etLastName)).setText("Allen");
		profile.findViewById(R.id.bSave).performClick();

		toast("Profile failed to update: ");
	}

	@Test
	public void phonesListsTheEditableNumbersAndOpensOne() {
		logIn("alice", "alice-pass", "5550101001");
		PhoneListActivity phones = Robolectric.buildActivity(PhoneListActivity.class).setup().get();
		ListView list = phones.findViewById(R.id.lvPhones);
		waitFor("the phones", () -> list.getAdapter() != null);

		// Only one of alice's numbers is listed as editable. Its device id 101 travels to the
		// editor as a Parcelable extra.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent edit = waitForStart(phones, EditDeviceActivity.class);
		assertEquals(101, ((Device) edit.getParcelableExtra("device")).id);
	}

	/**
	 * Opens the first of bob's devices in the editor and waits for the location spinner's adapter,
	 * which is set once the form's data has arrived.
	 */
	private EditDeviceActivity editBobsHome() {
		logIn("bob", "bob-pass", "5550102001");
		PhoneListActivity phones = Robolectric.buildActivity(PhoneListActivity.class).setup().get();
		ListView list = phones.findViewById(R.id.lvPhones);
		waitFor("the phones", () -> list.getAdapter() != null);
		shadowOf(list).performItemClick(0);
		EditDeviceActivity edit = open(phones, EditDeviceActivity.class);
		waitFor("the form", () -> ((Spinner) edit.findViewById(R.id.sLocation)).getAdapter() != null);
		return edit;
	}

	@Test
	public void editDeviceSavesEveryField() throws Exception {
		EditDeviceActivity edit = editBobsHome();
		// The form starts from the stored device: location id 21 and callback 5550102099.
		assertEquals(21, ((Spinner) edit.findViewById(R.id.sLocation)).getSelectedItemId());
		assertEquals("5550102099", text(edit, R.id.etVCOCallback));

		((Spinner) edit.findViewById(R.id.sLocation)).setSelection(1);
		((Spinner) edit.findViewById(R.id.sServiceType)).setSelection(1);
		((EditText) edit.findViewById(R.id.etVCOCallback)).setText("5550109999");
		((EditText) edit.findViewById(R.id.etGreeting)).setText("Bob here.");
		((EditText) edit.findViewById(R.id.etZConnectIP)).setText("10.0.0.7");
		((Spinner) edit.findViewById(R.id.sLanguagePref)).setSelection(0);
		((CheckBox) edit.findViewById(R.id.cbEnableSms)).setChecked(true);
		((EditText) ((ViewGroup) edit.findViewById(R.id.llZAlert)).getChildAt(0)).setText("bob@alert.example");
		((EditText) ((ViewGroup) edit.findViewById(R.id.llEmail)).getChildAt(1)).setText("bob@work.example");
		// Saving sends every field. The checks below compare stored values, not spinner positions:
		// location position 1 is stored as id 22, service type position 1 as vco_type 2, and
		// language position 0 as 1.
		edit.findViewById(R.id.ibSave).performClick();

		toast("Device was successfully updated.");
		JSONObject saved = zdial.state.account("bob").getJSONArray("devices").getJSONObject(0);
		assertEquals(22, saved.getInt("location_id"));
		assertFalse(saved.getBoolean("mcs_address_verified"));
		assertEquals(2, saved.getInt("vco_type"));
		assertEquals("5550109999", saved.getString("vco_callback"));
		assertEquals("Bob here.", saved.getString("answering_greeting"));
		assertEquals("10.0.0.7", saved.getString("zconnect_ip_address"));
		assertEquals(1, saved.getInt("language_preference"));
		assertTrue(saved.getBoolean("sms_enabled"));
		assertEquals("[\"bob@alert.example\"]", saved.getJSONArray("zalert_contacts").toString());
		// The email list keeps its first stored address and gets the typed one as the second
		// entry, because child 1 of llEmail was the field edited.
		assertEquals("[\"bob@mail.example\",\"bob@work.example\"]", saved.getJSONArray("mymail_contacts").toString());
	}

	@Test
	public void editDeviceShowsAFailureWithNoReasons() {
		EditDeviceActivity edit = editBobsHome();
		zdial.stop();
		edit.findViewById(R.id.ibSave).performClick();

		// With no answer from the server, the message ends in an empty reason line.
		toast("Device was not successfully updated: \n");
	}

	@Test
	public void oneNumberSavesThePrimaryAMemberAndTheFlasher() throws Exception {
		logIn("alice", "alice-pass", "5550101001");
		OneNumberActivity oneNumber = Robolectric.buildActivity(OneNumberActivity.class).setup().get();
		// The screen shows a dialog while it loads the current setting; the dialog closing marks
		// the data as ready.
		waitFor("the 1Number", () -> !ShadowDialog.getLatestDialog().isShowing());

		oneNumber.findViewById(R.id.etPrimary).performClick();
		// Item 0 of the picker sets the primary to 101; item 0 of the first secondary's picker
		// sets it to 102.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		oneNumber.findViewById(R.id.etSecondaryOne).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((CheckBox) oneNumber.findViewById(R.id.cbZBox)).setChecked(true);
		button(oneNumber.getWindow().getDecorView(), "Save").performClick();

		// The save is asynchronous, and enabled turning true on the server marks it done.
		waitFor("the saved 1Number", () -> account("alice").optJSONObject("one_number").optBoolean("enabled"));
		JSONObject saved = account("alice").getJSONObject("one_number");
		assertEquals("101", saved.getString("primary"));
		// Unused member slots are saved as empty strings, three slots in all, and the checked box
		// stores flasher as 1.
		assertEquals("[\"102\",\"\",\"\"]", saved.getJSONArray("members").toString());
		assertEquals(1, saved.getInt("flasher"));
	}

	@Test
	public void learnAboutFireflyShowsThePage() {
		logIn("alice", "alice-pass", "5550101001");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The handler is called directly with a null view, since the test has no clicked button to
		// pass.
		settings.onLearnAboutFirefly(null);

		WebViewActivity web = open(settings, WebViewActivity.class);
		// The test expects the WebView as the first child of the content root; its shadow records
		// the last URL loaded.
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.vendor.example/learn-about-firefly", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void socialOpensItsScreen() {
		logIn("alice", "alice-pass", "5550101001");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onSocial(null);

		SocialActivity social = open(settings, SocialActivity.class);
		// Finding the "Social" text shows that the screen inflated.
		assertTrue(shows(social.getWindow().getDecorView(), "Social"));
	}
}
