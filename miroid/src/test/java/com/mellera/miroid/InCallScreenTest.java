package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.softphone.core.ApplicationHandler;
import com.mellera.softphone.core.InCallActivity;
import com.mellera.stubs.core.StandInCore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's in-call screen as the core opens it (showInCallActivity) for a call that Miroid makes.
 * The renderer stand-in draws no video; the screen still lays out its views and its controls reach
 * the core.
 */
public class InCallScreenTest extends MiroidTestBase {
	private ActivityController<InCallActivity> controller_;

	private void startLoggedIn() {
		startBehindLicence();
		login("alice", "alice-pass");
	}

	/** Calls Bob and opens the screen that the core asked Android for. */
	private InCallActivity callBob() {
		app.makeCall("5551002", null);
		idle();
		Intent intent;
		do
			intent = nextStarted();
		while (!intent.getComponent().getClassName().equals(InCallActivity.class.getName()));
		controller_ = Robolectric.buildActivity(InCallActivity.class, intent).setup();
		idle();
		return controller_.get();
	}

	private static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		}
		throw new AssertionError("No menu item " + title + " in " + titles(menu));
	}

	private static View cell(Dialog dialog, int row, int column) {
		View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return ((TableRow) ((TableLayout) content).getChildAt(row)).getChildAt(column);
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void opensWithThePipWhereTheCoreSettingsKeepIt() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		startLoggedIn();
		app.saveCoreSettings(new JSONObject().put("inCallLayoutConfiguration", "Remember Last")
				.put("pipPositionLeft", "100").put("pipPositionRight", "311").put("pipPositionTop", "50").put("pipPositionBottom", "222"));
		idle();

		InCallActivity screen = callBob();
		ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
		View localVideo = ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		assertEquals(100, localVideo.getLeft());
		assertEquals(50, localVideo.getTop());

		// The call ends: the core closes the screen, which keeps the PiP's place in the core.
		app.getLineHandler().dropCall(false);
		idle();
		assertTrue(screen.isFinishing());
		controller_.pause().stop().destroy();
		idle();
		assertEquals("100|311|50|222", ApplicationHandler.getApplicationHandler().getLastPIPPositionPreference());
	}

	@Test
	public void menuHasTheAppsLabelsAndItsControlsReachTheCore() {
		startLoggedIn();
		InCallActivity screen = callBob();
		StandInCore core = StandInCore.get();

		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		assertEquals("[Drop, Mic off, Camera off, Self view off, Keypad, Switch camera, Camera control]", titles(menu).toString());
		// No capturer was created for the camera: there is none to switch.
		assertFalse(item(menu, "Switch camera").isEnabled());

		screen.onOptionsItemSelected(item(menu, "Mic off"));
		idle();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(titles(menu).contains("Mic on"));

		screen.onOptionsItemSelected(item(menu, "Keypad"));
		idle();
		cell(ShadowDialog.getLatestDialog(), 1, 1).performClick();
		screen.onOptionsItemSelected(item(menu, "Camera control"));
		idle();
		View zoomIn = cell(ShadowDialog.getLatestDialog(), 0, 1);
		touch(zoomIn, MotionEvent.ACTION_DOWN);
		touch(zoomIn, MotionEvent.ACTION_UP);
		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		screen.onKeyUp(KeyEvent.KEYCODE_POUND, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
		idle();
		assertEquals("[dtmf 5, fecc ZOOMIN start, fecc ZOOMIN stop, fecc LEFT start, fecc LEFT stop, dtmf #]", core.farEndReceived().toString());
	}

	@Test
	public void pauseHidesTheCameraAndBackAsksToDropTheCall() {
		startLoggedIn();
		InCallActivity screen = callBob();
		com.mellera.softphone.core.LineHandler line = ApplicationHandler.getApplicationHandler().getLineHandler();

		controller_.pause();
		idle();
		assertTrue(line.isPrivacyModeOn());
		controller_.resume();
		idle();
		assertFalse(line.isPrivacyModeOn());

		screen.onBackPressed();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Drop the call?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.getLineHandler().isFree());
		assertTrue(screen.isFinishing());
	}
}
