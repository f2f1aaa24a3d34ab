package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.mellera.dylogicmmandroid.VideoComposerBridge;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's in-call screen as the core opens it (showInCallActivity) for a call that Miroid makes.
 * The renderer stand-in draws no video; the screen still lays out its views and its controls reach
 * the core.
 */
public class InCallScreenTest extends MiroidTestBase {
	/**
	 * Set by callBob and used for lifecycle steps on that same activity, such as the pause, stop
	 * and destroy that run before the saved PiP position is checked.
	 */
	private ActivityController<InCallActivity> controller_;

	/**
	 * The order is needed: login opens the login screen that the core's failed first
	 * authentication asked for during startBehindLicence.
	 */
	private void startLoggedIn() {
		startBehindLicence();
		login("alice", "alice-pass");
	}

	/** Calls Bob and opens the screen that the core asked Android for. */
	private InCallActivity callBob() {
		app.makeCall("5551002", null);
		// Lets the core handle the call and the main looper run what it posted, so the in-call
		// intent is queued among the started activities.
		idle();
		Intent intent;
		// Skips any other activity intents queued before the in-call one; if none matches,
		// nextStarted returns null and getComponent throws, which fails the test.
		do
			intent = nextStarted();
		while (!intent.getComponent().getClassName().equals(InCallActivity.class.getName()));
		// setup() runs create, start, post-create, resume and visible, so the views exist and are
		// laid out before the test reads them.
		controller_ = Robolectric.buildActivity(InCallActivity.class, intent).setup();
		idle();
		return controller_.get();
	}

	/**
	 * Keeps menu order; tests compare its toString, such as "[Drop, Mic off, ...]", so both the
	 * order and the exact label text count.
	 */
	private static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/**
	 * Returns the first item with exactly this title; the AssertionError lists the titles present,
	 * which shows which label differs.
	 */
	private static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		}
		throw new AssertionError("No menu item " + title + " in " + titles(menu));
	}

	/**
	 * Assumes the dialog content's first child is a TableLayout of TableRows; row and column are
	 * zero-based, so cell(dialog, 1, 1) is the middle key of the second row.
	 */
	private static View cell(Dialog dialog, int row, int column) {
		View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return ((TableRow) ((TableLayout) content).getChildAt(row)).getChildAt(column);
	}

	/**
	 * A single-point event at (1, 1) inside the view with no meta state; down time and event time
	 * are equal.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	@Test
	public void opensWithThePipWhereTheCoreSettingsKeepIt() throws Exception {
		// Landscape plus the "Remember Last" layout makes the screen place the local video at the
		// rectangle stored in the core settings: left 100, right 311, top 50, bottom 222.
		RuntimeEnvironment.setQualifiers("+land");
		startLoggedIn();
		app.saveCoreSettings(new JSONObject().put("inCallLayoutConfiguration", "Remember Last")
				.put("pipPositionLeft", "100").put("pipPositionRight", "311").put("pipPositionTop", "50").put("pipPositionBottom", "222"));
		idle();

		InCallActivity screen = callBob();
		ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
		// Child 0 of the video layout is the remote video and child 1 the local one, so its left
		// and top must be the stored 100 and 50.
		View localVideo = ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		assertEquals(100, localVideo.getLeft());
		assertEquals(50, localVideo.getTop());

		// The call ends: the core closes the screen, which keeps the PiP's place in the core.
		app.getLineHandler().dropCall(false);
		idle();
		assertTrue(screen.isFinishing());
		// The stored position is read only after destroy has run, and it comes back joined by "|"
		// in the order left, right, top, bottom.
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
		// Called again after each toggle because the titles show the current state; for example,
		// "Mic off" becomes "Mic on" once the mic is muted.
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
		// Clicks the keypad key at row 1, column 1, which appears in the far-end log as "dtmf 5".
		cell(ShadowDialog.getLatestDialog(), 1, 1).performClick();
		screen.onOptionsItemSelected(item(menu, "Camera control"));
		idle();
		View zoomIn = cell(ShadowDialog.getLatestDialog(), 0, 1);
		// Row 0, column 1 of the camera control dialog is zoom in; pressing gives "ZOOMIN start"
		// and releasing gives "ZOOMIN stop".
		touch(zoomIn, MotionEvent.ACTION_DOWN);
		touch(zoomIn, MotionEvent.ACTION_UP);
		// A swipe to the right pans the far camera; lifting the finger without a fling stops it.
		long down = SystemClock.uptimeMillis();
		// The finger goes down at (100, 100) and moves 40 px right; the second MOVE repeats that
		// point 850 ms later, so the finger rests before UP, which gives "RIGHT start" then "RIGHT
		// stop".
		screen.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		screen.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 140, 100, 0));
		screen.onTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_MOVE, 140, 100, 0));
		screen.onTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 140, 100, 0));
		// D-pad left down and up give "LEFT start" and "LEFT stop"; the pound key's up alone sends
		// "dtmf #", the last entry.
		screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		screen.onKeyUp(KeyEvent.KEYCODE_POUND, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
		idle();
		assertEquals("[dtmf 5, fecc ZOOMIN start, fecc ZOOMIN stop, fecc RIGHT start, fecc RIGHT stop, fecc LEFT start, fecc LEFT stop, dtmf #]", core.farEndReceived().toString());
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

	@Test
	public void hiddenSelfViewStaysHiddenAndRemoteFramesKeepDrawing() throws Exception {
		startLoggedIn();
		app.saveCoreSettings(new JSONObject().put("inCallLayoutConfiguration", "Hidden"));
		idle();
		InCallActivity screen = callBob();
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		View remoteVideo = layout.getChildAt(0);
		View localVideo = layout.getChildAt(1);

		// Another layout pass during the call, and remote frames drawn one after another.
		layout.requestLayout();
		// idleFor advances the main looper's clock 100 ms, so work delayed by the layout pass also
		// runs before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Three draws in a row onto a 100x100 bitmap check that later frames draw after the first
		// one.
		for (int i = 0; i < 3; i++)
			remoteVideo.draw(canvas);
		assertEquals(1, localVideo.getWidth());
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(titles(menu).contains("Self view on"));
	}

	@Test
	public void brightPixelsConvertToYuv() {
		// Columns alternate red and blue: chroma is sampled from the red top-left pixel of each 2x2 block.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// An even x is red and an odd x is blue, so the top-left pixel of every 2x2 block is red.
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				bitmap.setPixel(x, y, x % 2 == 0 ? Color.RED : Color.BLUE);
		byte[] yuv = VideoComposerBridge.getInstance().getYUVBufferFromBitmap(bitmap).array();
		StringBuilder values = new StringBuilder();
		// b & 0xff prints each byte unsigned, 0 to 255; for example, a byte stored as -16 prints
		// as 240.
		for (byte b : yuv)
			values.append(b & 0xff).append(' ');
		// 24 values for 16 pixels: 16 values, then two groups of 4, one value per 2x2 block in
		// each group.
		assertEquals("82 41 82 41 82 41 82 41 82 41 82 41 82 41 82 41 90 90 90 90 240 240 240 240 ", values.toString());
	}
}
