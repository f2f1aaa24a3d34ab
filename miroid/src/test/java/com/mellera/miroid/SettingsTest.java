/*
 * Drives the settings screen, opened after login from the main screen's menu, and checks that each
 * changed preference reaches the core settings or the local preferences. tap finds the
 * preference's row in the list adapter and clicks it. choose taps a list preference and picks an
 * entry by index in the dialog it opens. Checks come after all the changes, read back from the
 * app.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: each handled preference reaches the core settings or the local preferences. */
public class SettingsTest extends MiroidTestBase {

	/** Taps the preference in the screen's list; a list preference then opens its dialog. */
	private static void tap(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compared by identity, since the adapter holds the Preference objects themselves.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// Also reached when findPreference returns null for an unknown key, since a null
		// preference matches no row.
		throw new AssertionError(key + " is not on the screen");
	}

	private static void choose(SettingsActivity settings, String key, int entry) {
		tap(settings, key);
		// The entry index is zero-based; here entry 2 gives "REQUIRED" for encryption and "Upper
		// Left" for the PiP position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	@Test
	public void preferencesReachTheCoreAndTheLocalSettings() {
		startBehindLicence();
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		login("alice", "alice-pass");
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = open(SettingsActivity.class, nextStarted());

		choose(settings, app.getString(R.string.key_mic_status_on_call), 1);
		choose(settings, app.getString(R.string.key_media_encryption_policy), 2);
		choose(settings, app.getString(R.string.key_pip_position), 2);
		// Each tap flips a two-state preference from its current value: the audio ring ends up
		// disabled, the hardware H.264 decoder disabled and autologin on.
		tap(settings, app.getString(R.string.key_ringtone_mode_audio));
		tap(settings, app.getString(R.string.key_h264_decoder_codec));
		tap(settings, app.getString(R.string.key_login_autologin));

		// The app asks the core again after each change: these are the core's settings now.
		assertTrue(app.getDefaultMicMutedOnCall());
		assertEquals("REQUIRED", app.getCoreSettings().optString("sip_mediaEncryption"));
		assertEquals("Upper Left", app.getCoreSettings().optString("inCallLayoutConfiguration"));
		assertFalse(app.isHardwareCodecH264DecoderEnabled());
		assertEquals("Upper Left", app.getPIPPositionPreference());
		assertFalse(app.isAudioRingEnabled());
		SharedPreferences prefs = app.getSharedPreferences(SettingsActivity.getConfigureName(), 0);
		assertTrue(prefs.getBoolean(app.getString(R.string.key_login_autologin), false));
	}
}
