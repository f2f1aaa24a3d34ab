/*
 * Drives the app's call features end to end under Robolectric. A signed-in main screen is built
 * first; then calls are placed through buttons, links, broadcasts and rings from StandInCore, and
 * each test checks the screens started, the notifications, the toasts and the core's call history.
 * The helpers share the application's record of started activities: loggedIn empties it and
 * waitForInCallScreen consumes from it, so later checks see only what a test itself started. The
 * core answers on its own thread, so results are polled through waitFor.
 */
package com.mellera.z4mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.service.events.OnCallEvent.CallStatus;
import com.cyveza.libzfive.view.FloodView;
import com.mellera.softphone.core.InCallActivity;
import com.mellera.stubs.core.StandInCore;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.LockCallActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.dummy.DummyResumeCallActivity;
import com.mellera.z4mobile.activity.dummy.PhoneNumberReceiver;
import com.mellera.z4mobile.utility.MissedCallsManager;
import com.mellera.z4mobile.view.ClearableEditText;
import com.mellera.z4mobile.view.ImageToggleButton;
import com.mellera.z4mobile.view.PanelView;
import com.mellera.z4mobile.view.WifiStrengthView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.HashSet;

import build.BuildOptions;

/** Z5's calls, incoming calls and call history against the core and ZDial stand-ins. */
public class CallsTest extends Z5TestBase {

	/**
	 * Notification id under which the in-call notification is looked up.
	 */
	private static final int IN_CALL = 1029384756;

	/**
	 * Signs in through the login screen, builds the main screen from the Intent the login started,
	 * and returns once the status notification reads logged in.
	 */
	private MainActivity loggedIn() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "alice-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup().get();
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		// Drains every activity started so far, so that a test's later peek or get sees only what
		// its own actions started.
		while (shadowOf(app).getNextStartedActivity() != null)
			continue;
		return main;
	}

	/** The numbers of the core's history once it holds count calls, oldest first. */
	private static String[] called(int count) {
		// The refresh lands later, so the length is polled until it equals count; only the first
		// count entries are read.
		ZCoreManager.updateCallHistory();
		waitFor(count + " calls", () -> ZCoreManager.getCallHistory().length == count);
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++)
			numbers[i] = ZCoreManager.getCallHistory()[i].getNumber();
		return numbers;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private void waitForInCallScreen() {
		waitFor("the in-call screen", () -> {
			// Peeks rather than takes, so nothing is consumed while waiting; the matching Intent
			// is removed on the next line.
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(InCallActivity.class.getName());
		});
		shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void dialerCallsTheTypedNumberAndHandsOverToTheInCallScreen() {
		MainActivity main = loggedIn();
		main.setToDialer();
		shadowOf(Looper.getMainLooper()).idle();
		// Each digit maps to a button id named ibDialer plus the digit. Eleven keys are typed, and
		// the delete drops the last one, so 55501020019 becomes 5550102001, the number checked at
		// the end.
		for (char key : "55501020019".toCharArray())
			main.findViewById(main.getResources().getIdentifier("ibDialer" + key, "id", main.getPackageName())).performClick();
		main.findViewById(R.id.ibDialerDelete).performClick();
		main.findViewById(R.id.ibDialerCall).performClick();

		CallActivity call = Robolectric.buildActivity(CallActivity.class, waitForStart(main, CallActivity.class)).setup().get();
		// The call screen finishes once the connection is made; dropping the call afterwards
		// leaves one entry in the history.
		waitFor("the connection", call::isFinishing);
		waitForInCallScreen();
		ZCoreManager.dropCall(0);
		assertArrayEquals(new String[] {"5550102001"}, called(1));
	}

	@Test
	public void keypadsKeepTheirOwnAttributesAndTheNumberClearsOnlyWhereItsButtonShows() {
		FloodView empty = new FloodView(app);
		empty.measure(exactly(300), exactly(400));
		assertEquals(300, empty.getMeasuredWidth());

		FloodView threeARow = new FloodView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.returnCount, "3").build());
		// Built and discarded: a second instance with another returnCount must not change the
		// first one's layout.
		new FloodView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.returnCount, "2").build());
		for (int i = 0; i < 4; i++)
			threeARow.addView(new View(app));
		// With three children to a row in 300 by 200, child 1 is expected to start at x 100, and
		// child 3 to wrap to the second row at y 100.
		threeARow.measure(exactly(300), exactly(200));
		threeARow.layout(0, 0, 300, 200);
		assertEquals(100, threeARow.getChildAt(1).getLeft());
		assertEquals(100, threeARow.getChildAt(3).getTop());

		ClearableEditText number = new ClearableEditText(app);
		number.setText("5550102001");
		number.layout(0, 0, 300, 60);
		// A press at x 295 of a 300-wide field hits the right edge; it clears nothing until
		// setAlwaysShow makes the clear button show.
		MotionEvent rightEdge = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 295, 30, 0);
		number.onTouchEvent(rightEdge);
		assertEquals("5550102001", number.getText().toString());
		number.setAlwaysShow(true);
		number.onTouchEvent(rightEdge);
		assertEquals("", number.getText().toString());
	}

	@Test
	public void sidePanelsTakeTheirSizeOrTheWidthLeftAndAToggleTurnsOverOnce() {
		PanelView panels = new PanelView(app);
		View left = new View(app), right = new View(app), sized = new View(app);
		// The three panels get their size from XML attributes, from 48, and from setSize 100. The
		// expected widths are the full 800, then 752, which is 800 minus 48, then 100 dp in
		// pixels.
		panels.addView(left, panels.generateLayoutParams(Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "match_parent")
				.addAttribute(R.attr.position, "left").build()));
		panels.addView(right, new PanelView.LayoutParams(48, PanelView.LayoutParams.RIGHT, ViewGroup.LayoutParams.MATCH_PARENT));
		PanelView.LayoutParams hundredDp = new PanelView.LayoutParams(0, PanelView.LayoutParams.RIGHT, 0);
		hundredDp.setSize(100);
		panels.addView(sized, hundredDp);
		panels.measure(exactly(800), exactly(600));
		assertEquals(800, left.getMeasuredWidth());
		assertEquals(752, right.getMeasuredWidth());
		assertEquals((int) (100 * app.getResources().getDisplayMetrics().density), sized.getMeasuredWidth());

		// A panel taken out is laid out no more.
		panels.layout(0, 0, 800, 600);
		// Visibility is set back by hand after the removal; the next measure and layout of the
		// parent must leave it VISIBLE.
		panels.removeView(left);
		left.setVisibility(View.VISIBLE);
		panels.measure(exactly(800), exactly(600));
		panels.layout(0, 0, 800, 600);
		assertEquals(View.VISIBLE, left.getVisibility());

		ImageToggleButton toggle = new ImageToggleButton(app);
		// The listener returns the new state from the old one; a single press must apply it once,
		// so the button ends up checked.
		toggle.setOnClickListener(isOn -> !isOn);
		toggle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(toggle.isChecked());
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void recentCallsListTheHistoryAndDeleteOneOrAll() {
		MainActivity main = loggedIn();
		ZCoreManager.placeCall("5550100199", null);
		ZCoreManager.placeCall("911", null);
		called(2);
		ListView list = recent(main);
		// The list holds one row more than there are calls, and row 1 is the first call. Its
		// number is formatted, so 5550100199 shows as (555) 010-0199, next to the outgoing icon.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("(555) 010-0199", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertEquals(R.drawable.ic_outgoing_call, shadowOf(((android.widget.ImageView) row.findViewById(R.id.ivDirection)).getDrawable()).getCreatedFromResId());

		// Edit mode shows each row's delete button. One delete takes the count from 3 to 2; Back,
		// followed by the positive button of the dialog it opens, empties the list.
		main.findViewById(R.id.bEdit).performClick();
		row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ibDelete).getVisibility());
		row.findViewById(R.id.ibDelete).performClick();
		assertEquals(2, list.getAdapter().getCount());
		main.findViewById(R.id.bBack).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		// Gone from the core too: a new call is all its history holds.
		ZCoreManager.placeCall("911", null);
		assertArrayEquals(new String[] {"911"}, called(1));
	}

	@Test
	public void aHistoryRowCallsItsNumber() {
		MainActivity main = loggedIn();
		ZCoreManager.placeCall("5550100199", null);
		called(1);
		ListView list = recent(main);

		// The row's button goes through a call screen, so the same number appears a second time in
		// the history.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ibCall).performClick();

		waitForStart(main, CallActivity.class);
		assertArrayEquals(new String[] {"5550100199", "5550100199"}, called(2));
	}

	/**
	 * Opens the contacts panel on its Recent tab and waits for rows, since the history arrives
	 * after the tab is chosen.
	 */
	private ListView recent(MainActivity main) {
		main.setToContacts();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rRecent).performClick();
		ListView list = main.findViewById(R.id.lvContacts);
		waitFor("the recent calls", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void menuHelpAndEmergencyButtonsCall() {
		MainActivity main = loggedIn();
		// Help places its call without a prompt; Emergency asks first, and only the dialog's
		// positive button places the call.
		main.findViewById(R.id.bHelp).performClick();
		waitForStart(main, CallActivity.class);
		main.findViewById(R.id.bEmergency).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStart(main, CallActivity.class);
		assertArrayEquals(new String[] {"5550100199", "911"}, called(2));
	}

	@Test
	public void unverifiedAddressDialogCallsActivationAnd911() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "bob", "bob-pass");
		// This account shows a chooser first. Item 1 is picked, and the address dialog then shows
		// over the main screen; it is recognised by its activate button.
		waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup().get();
		waitFor("the address dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ibActivate) != null);
		Dialog mustAuth = ShadowDialog.getLatestDialog();

		// Calling from the dialog also asks first. Activating calls the second number checked at
		// the end and closes the dialog.
		mustAuth.findViewById(R.id.ibCallNOO).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStart(main, CallActivity.class);
		mustAuth.findViewById(R.id.ibActivate).performClick();
		waitForStart(main, CallActivity.class);
		assertFalse(mustAuth.isShowing());
		assertArrayEquals(new String[] {"911", "8885550100"}, called(2));
	}

	@Test
	public void theAddressDialogIsShownOnceAndClosesWhenTheAddressIsVerified() throws Exception {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "bob", "bob-pass");
		waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup();
		waitFor("the Mellera login", () -> status()[0].equals("Z5: Logged In"));
		waitFor("the address dialog", () -> addressDialogs() == 1);
		// The screen goes off and on again.
		main.pause().resume();
		// Runs the work posted by the resume, so a second dialog would already be counted by the
		// next line.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, addressDialogs());

		// Marks the device at index 1, the same index as the chooser item, as verified on the
		// server; the login that follows must close the open dialog.
		zdial.state.account("bob").getJSONArray("devices").getJSONObject(1).put("mcs_address_verified", true);
		ZCoreManager.login();
		waitFor("the dialog gone", () -> addressDialogs() == 0);
	}

	private static int addressDialogs() {
		int shown = 0;
		// Copying into a set counts a dialog that is listed more than once only once.
		for (Dialog dialog : new HashSet<>(ShadowDialog.getShownDialogs()))
			if (dialog.isShowing() && dialog.findViewById(R.id.ibActivate) != null)
				shown++;
		return shown;
	}

	@Test
	public void incomingCallRingsAndIsAnsweredFromTheNotification() {
		MainActivity main = loggedIn();
		StandInCore.get().incomingCall("5550102001");

		Intent screen = waitForStart(main, CallActivity.class);
		assertEquals(CallStatus.STATE_INCOMING, screen.getSerializableExtra("launch_call_state"));
		CallActivity call = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
		waitFor("the caller", () -> ((TextView) call.findViewById(R.id.tvCallStatus)).getText().toString().equals("Incoming call from Bob Brown"));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Ringing vibrates with the pattern from BuildOptions and posts notification 1000, whose
		// first action is Accept.
		assertArrayEquals(BuildOptions.vibratePattern, shadowOf(vibrator).getPattern());
		Notification ringing = notification(1000);
		assertEquals("Accept", ringing.actions[0].title.toString());

		// PendingIntent.send throws a checked exception; it is rethrown as an AssertionError so
		// that a failed send fails the test.
		try {
			ringing.actions[0].actionIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		waitFor("the answer", call::isFinishing);
		waitForInCallScreen();
		// Answering must stop the vibration and remove the ringing notification; the call's end is
		// awaited before the second ring.
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(notification(1000));
		ZCoreManager.dropCall(0);
		waitFor("the call's end", () -> !Z5Application.getIsInCall());

		// Each incoming call sends its own Pebble notification.
		StandInCore.get().incomingCall("5550102001");
		// Broadcasts of this action add up over the whole test, so a total of two shows that the
		// second call sent its own.
		waitFor("the second Pebble notification", () -> shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.getpebble.action.SEND_NOTIFICATION".equals(i.getAction())).count() == 2);
		ZCoreManager.dropCall(0);
		waitFor("the second call's end", () -> notification(1000) == null);
	}

	@Test
	public void incomingCallOverTheKeyguardIsDeclinedFromTheNotification() {
		MainActivity main = loggedIn();
		// With the keyguard in restricted input mode, the ring opens LockCallActivity instead of
		// the ordinary call screen.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		StandInCore.get().incomingCall("5550102001");

		LockCallActivity call = Robolectric.buildActivity(LockCallActivity.class, waitForStart(main, LockCallActivity.class)).setup().get();
		try {
			// Action 1 of the ringing notification declines the call; the history then keeps the
			// caller with the host part shown.
			notification(1000).actions[1].actionIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		waitFor("the call's end", call::isFinishing);
		assertArrayEquals(new String[] {"5550102001@127.0.0.1"}, called(1));
		assertEquals(2, ZCoreManager.getCallHistory()[0].getDirection());
	}

	@Test
	public void inCallNotificationCountsTheCallAndBringsTheVideoBack() {
		loggedIn();
		long before = System.currentTimeMillis();
		ZCoreManager.placeCall("5550102001", null);

		waitFor("the in-call notification", () -> status()[0].equals("Z5: Active Call") && status()[1].equals("Bob Brown"));
		Notification inCall = notification(IN_CALL);
		assertTrue(inCall.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		assertTrue(inCall.when >= before);
		// The tap target is DummyResumeCallActivity, which finishes at once and leads back to the
		// in-call screen.
		Intent resume = shadowOf(inCall.contentIntent).getSavedIntent();
		assertEquals(DummyResumeCallActivity.class.getName(), resume.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(DummyResumeCallActivity.class, resume).setup().get().isFinishing());
		waitForInCallScreen();

		ZCoreManager.dropCall(0);
		waitFor("the status again", () -> status()[0].equals("Z5: Logged In"));
	}

	@Test
	public void aNumberThatNobodyOwnsIsUnreachableOnceAlthoughTheCallEndedBeforeItsScreen() {
		loggedIn();
		int toasts = ShadowToast.shownToastCount();
		ZCoreManager.placeCall("5550109876", null);
		// Lets the core finish its work, then runs what it posted to the main thread, so the call
		// has ended before its screen is built.
		StandInCore.get().awaitIdle();
		shadowOf(Looper.getMainLooper()).idle();

		CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
		waitFor("the call screen's end", call::isFinishing);
		StandInCore.get().awaitIdle();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen built after the end must still finish, and the message must show exactly
		// once.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("The number could not be reached.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void telLinkCallsThroughZ5() {
		loggedIn();
		// A tel link with dashes reaches the history as digits only.
		PhoneNumberReceiver link = Robolectric.buildActivity(PhoneNumberReceiver.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("tel:555-010-0199"))).setup().get();
		waitForStart(link, CallActivity.class);
		assertArrayEquals(new String[] {"5550100199"}, called(1));
	}

	@Test
	public void phoneCallWhileLoggedOutOpensTheLogin() {
		startCore();
		String[] result = new String[] {"unset"};
		// The ordered broadcast carries the number as its initial result data; the final receiver
		// runs last and records what the other receivers left.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100199"), null,
				new android.content.BroadcastReceiver() {
					@Override
					public void onReceive(android.content.Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, "5550100199", null);
		waitFor("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Null result data means the number was cleared on the way, and the login screen was
		// started instead.
		assertNull(result[0]);
	}

	@Test
	public void missedCallsOfOneSyncAreCountedAndClearedWithTheirNotification() {
		loggedIn();
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Starts from zero missed calls, so the count below covers only this test's two.
		MissedCallsManager.clearMissedCalls(manager);
		// Both calls are missed before the app hears of either, so one history sync brings both.
		for (int i = 0; i < 2; i++) {
			// Each ring is dropped unanswered; awaitIdle between the steps lets the core settle
			// each ring and drop in turn.
			StandInCore.get().incomingCall("5550102001");
			StandInCore.get().awaitIdle();
			ZCoreManager.dropCall(0);
			StandInCore.get().awaitIdle();
		}

		waitFor("the missed calls", () -> notification(8899) != null);
		Notification missed = notification(8899);
		assertTrue(missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("2 missed calls from "));
		// Sends the notification's delete Intent by hand; it must clear the notification and reset
		// the count to 0.
		app.sendBroadcast(shadowOf(missed.deleteIntent).getSavedIntent());
		waitFor("the clearing", () -> notification(8899) == null);
		assertEquals(0, MissedCallsManager.getMissedCallsCount());
	}

	@Test
	public void wifiStrengthShowsOverTheInCallScreenAndRedrawsANewLevel() {
		// Makes InCallActivity the top task, which is the case in which the strength view shows
		// over the screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, InCallActivity.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		WifiInfo wifi = app.getSystemService(WifiManager.class).getConnectionInfo();
		shadowOf(wifi).setRssi(-71);

		// Lets one second of main-thread time pass, so work posted with a delay up to that runs.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		WifiStrengthView shown = null;
		// The view is added straight to the window manager, so it is searched for among the
		// window's views.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews())
			if (v instanceof WifiStrengthView)
				shown = (WifiStrengthView) v;
		// An RSSI of -71 is expected to give level 4, and -86 to give level 1.
		assertEquals(4, shown.wifiStrength);

		// Clears the flag first, so that wasInvalidated below proves the new level caused a
		// redraw.
		shadowOf(shown).clearWasInvalidated();
		shadowOf(wifi).setRssi(-86);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, shown.wifiStrength);
		assertTrue(shadowOf(shown).wasInvalidated());
	}
}
