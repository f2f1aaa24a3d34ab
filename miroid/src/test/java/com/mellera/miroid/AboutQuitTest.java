/*
 * Robolectric tests click menu items through the activity shadows: About on the login screen must
 * show the core's app info, and Quit on the main screen must finish the activity and leave the
 * endpoint unregistered.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mellera.miroid.ui.LoginActivity;
import com.mellera.miroid.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The menus' About and Quit. */
public class AboutQuitTest extends MiroidTestBase {

	@Test
	public void aboutShowsTheCoresAppInfo() {
		startBehindLicence();
		LoginActivity login = open(LoginActivity.class, nextStarted());
		shadowOf(login).clickMenuItem(R.id.menu_login_about);

		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Miroid\nVersion 1.0.0 (build 1)", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void quitFromTheMainMenuLogsOutAndEndsTheApp() {
		startBehindLicence();
		// Opened with a plain MAIN intent, so handleIncomingIntent dials nothing before the login.
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		login("alice", "alice-pass");

		expectExit(() -> shadowOf(main).clickMenuItem(R.id.menu_quit));
		assertTrue(main.isFinishing());
		assertEquals(EndpointHandler.EndpointStatus.NOT_REGISTERED, app.getEndpointHandler().getRegisterStatus());
	}
}
