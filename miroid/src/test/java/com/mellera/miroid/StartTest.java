package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellera.miroid.ui.Dialogs;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.softphone.sdk.MelleraSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start: the service starts the SDK, the CPU warning, the core's start-up. */
public class StartTest extends MiroidTestBase {

	@Test
	public void serviceStartsTheSdkAndTheLicenceRefusalQuits() {
		// The exit comes from the refused licence, yet the SDK object the service created stays
		// reachable afterwards.
		expectExit(() -> startService());
		assertNotNull(MelleraSDK.getMelleraCoreSDK());
	}

	@Test
	public void startBehindTheLicenceAsksTheCoreForItsInfo() {
		startBehindLicence();
		assertEquals("1.0.0", app.getAppInfo().optString("version"));
		assertEquals("UNLICENSED", app.getLicenseInfo().optString("type"));
		// The core has no stored login: the login screen is asked for.
		assertEquals(MiroidApplication.Status.CREDENTIALS_REQUIRED, app.getStatus());
	}

	@Test
	public void deviceSettingsWarningShowsItsMessageAndCheckboxAndCloses() {
		// A bare Activity is enough as the dialog's owner; the warning needs no app screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog warning = (AlertDialog) Dialogs.createDeviceSettingsWarning(app, activity, "Wi-Fi sleeps");
		warning.show();
		assertEquals("Wi-Fi sleeps", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
		// android.R.id.custom holds the dialog's custom view, whose first child must be the
		// checkbox.
		assertTrue(((ViewGroup) warning.findViewById(android.R.id.custom)).getChildAt(0) instanceof CheckBox);
		Button ok = warning.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		idle();
		assertFalse(warning.isShowing());
	}

	private MainActivity unsupportedCpuStart() {
		// The base class relies on Robolectric's armeabi-v7a; arm64-v8a makes startService leave
		// the SDK unstarted, which the next line checks.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		startService();
		assertNull(MelleraSDK.getMelleraCoreSDK());
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		assertEquals(app.getString(R.string.statusbar_unsupported_armeabi),
				((TextView) main.findViewById(R.id.textview_main_statusbar)).getText().toString());
		return main;
	}

	@Test
	public void cpuWarningContinueStartsTheSdk() {
		unsupportedCpuStart();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		// The core then refuses the licence.
		expectExit(() -> warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertNotNull(MelleraSDK.getMelleraCoreSDK());
	}

	@Test
	public void cpuWarningQuitQuits() {
		MainActivity main = unsupportedCpuStart();
		// Quit ends the process and finishes the main screen, and the SDK is never started.
		expectExit(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		assertTrue(main.isFinishing());
		assertNull(MelleraSDK.getMelleraCoreSDK());
	}
}
