/*
 * Drives the Firefly screens and scanner under Robolectric, with the shadow Bluetooth adapter as
 * the phone's radio and LinkedFirefly threads as linked Fireflies. Each test begins and ends with
 * a scanner reset, so one test's queued scans, screen receiver and threads are dropped before the
 * next. Bluetooth events reach the code as broadcasts that a helper sends and then drains from the
 * main looper. The assertions read back the list rows, the last scan mode the scanner logged, and
 * the flash messages kept by a LinkedFirefly.
 */
package com.mellera.z4mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveza.firefly.FireflyScanner;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.service.events.OnCallEvent;
import com.mellera.stubs.core.StandInCore;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.SettingsActivity;
import com.mellera.z4mobile.activity.WebViewActivity;
import com.mellera.z4mobile.activity.settings.ConnectToFireflyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The Firefly jobs with Robolectric's Bluetooth as the phone. Every bonded Firefly here has a
 * LinkedFirefly: a scan that met one without a live thread would start FireflyThread's link, which
 * can't run.
 */
public class FireflyTest extends Z5TestBase {

	/**
	 * The default adapter, fetched after the reset in each test and switched on through its
	 * shadow.
	 */
	private BluetoothAdapter bluetooth;
	/**
	 * Set by the call listener; loginToMain and the incoming-call test wait on them with waitFor.
	 */
	private boolean melleraReady, callEnded;

	/**
	 * Registered by loginToMain under the key "test". Only two events are used: one marks the
	 * Mellera login and the other marks the end of a call.
	 */
	private final OnCallEvent calls = new OnCallEvent() {
		@Override
		public void melleraReady(String number) {
			melleraReady = true;
		}

		@Override
		public void callDisconnected() {
			callEnded = true;
		}
	};

	/**
	 * Resets before getInstance so the new scanner is bound to this test's application rather than
	 * to one made by an earlier test.
	 */
	@Before
	public void freshScanner() throws Exception {
		LinkedFirefly.resetScanner(app);
		FireflyScanner.getInstance(app);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
	}

	/**
	 * Ends every thread the scanner holds and drops the scanner, so no LinkedFirefly is left
	 * waiting after the test.
	 */
	@After
	public void dropScanner() throws Exception {
		LinkedFirefly.resetScanner(app);
	}

	/**
	 * Gives a remote device the name and bond state that the scanner and the list screen read.
	 */
	private BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = bluetooth.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	private void bonded(BluetoothDevice... devices) {
		// Replaces the adapter's whole bonded set, so each call must name every bonded device; a
		// device passed twice collapses in the HashSet.
		shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
	}

	private void broadcast(String action, BluetoothDevice device) {
		// Puts the device in EXTRA_DEVICE as Bluetooth broadcasts do, then idles the main looper
		// so the receivers have run before the test asserts.
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last scan mode that the scanner logged. */
	private static String scanMode() {
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FireflyUtility");
		// Reads only the newest entry, so each assertion sees the mode set by the step just before
		// it. It throws if nothing is logged under the tag, for instance right after
		// ShadowLog.clear.
		return log.get(log.size() - 1).msg;
	}

	/** Title and status of a row of the Firefly list. */
	private static String[] row(ConnectToFireflyActivity screen, int position) {
		ListView list = screen.findViewById(R.id.listview);
		// Asks the adapter for a fresh view with no convertView instead of reading on-screen
		// children, so rows can be read whether or not layout has run.
		View row = list.getAdapter().getView(position, null, list);
		return new String[] {((TextView) row.findViewById(R.id.title)).getText().toString(),
				((TextView) row.findViewById(R.id.status)).getText().toString()};
	}

	private static int rows(ConnectToFireflyActivity screen) {
		// Counts adapter entries, the Fireflies listed, not the views laid out.
		return ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private MainActivity loginToMain() {
		// The listener is registered before the core starts so that it is in place when the login
		// is reported; the started MainActivity intent is then built into a real activity.
		ZCoreManager.addEventListener(app, "test", calls);
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "alice-pass");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup().get();
		waitFor("the Mellera login", () -> melleraReady);
		return main;
	}

	@Test
	public void discoveryListsTheFireflies() throws Exception {
		// The linked address makes the bonded Firefly 1 show as Connected. The bonded headset is
		// present to show that other bonded devices stay off the list.
		LinkedFirefly.link(app, "00:00:00:00:00:01");
		bonded(device("00:00:00:00:00:01", "Firefly 1", BluetoothDevice.BOND_BONDED),
				device("00:00:00:00:00:09", "Headset", BluetoothDevice.BOND_BONDED));
		ConnectToFireflyActivity screen = Robolectric.buildActivity(ConnectToFireflyActivity.class).setup().get();
		assertTrue(bluetooth.isDiscovering());

		BluetoothDevice flasher = device("00:00:00:00:00:02", "Z-Flasher 2", BluetoothDevice.BOND_NONE);
		broadcast(BluetoothDevice.ACTION_FOUND, flasher);
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:03", "Speaker", BluetoothDevice.BOND_NONE));
		// The same flasher is found a second time, and it must still fill only one row.
		broadcast(BluetoothDevice.ACTION_FOUND, flasher);

		// Two rows: Firefly 1 from the bonded set and the flasher once, with the headset and the
		// speaker left out.
		assertEquals(2, rows(screen));
		assertArrayEquals(new String[] {"Firefly 1", "Connected"}, row(screen, 0));
		assertArrayEquals(new String[] {"Z-Flasher 2", "Available - Tap to Pair"}, row(screen, 1));
	}

	@Test
	public void pairingOneUnpairsTheOtherFirefly() throws Exception {
		LinkedFirefly.link(app, "00:00:00:00:00:01");
		BluetoothDevice old = device("00:00:00:00:00:01", "Firefly 1", BluetoothDevice.BOND_BONDED);
		shadowOf(old).setCreatedBond(true);
		bonded(old);
		ConnectToFireflyActivity screen = Robolectric.buildActivity(ConnectToFireflyActivity.class).setup().get();
		BluetoothDevice chosen = device("00:00:00:00:00:02", "Firefly 2", BluetoothDevice.BOND_NONE);
		// With setCreatedBond(true), the shadow's createBond reports success for the chosen
		// device.
		shadowOf(chosen).setCreatedBond(true);
		broadcast(BluetoothDevice.ACTION_FOUND, chosen);

		ListView list = screen.findViewById(R.id.listview);
		// Clicks position 1, the found Firefly 2, because the linked Firefly 1 holds position 0.
		list.performItemClick(null, 1, 0);

		// After the tap, scanning is off, the old Firefly's bond is removed and the chosen one is
		// bonded, so only one Firefly stays paired.
		assertEquals("Scan mode is now SCAN_NONE", scanMode());
		assertEquals(BluetoothDevice.BOND_NONE, old.getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, chosen.getBondState());
	}

	@Test
	public void bondStateChangesStopAndRestartScanning() {
		ConnectToFireflyActivity screen = Robolectric.buildActivity(ConnectToFireflyActivity.class).setup().get();
		// Firefly 2 is found while already bonding, so the bond change that follows reports
		// BOND_BONDING.
		BluetoothDevice chosen = device("00:00:00:00:00:02", "Firefly 2", BluetoothDevice.BOND_BONDING);
		broadcast(BluetoothDevice.ACTION_FOUND, chosen);

		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, chosen);
		// A change to bonding turns scanning off and sets the row to Pairing.
		assertEquals("Scan mode is now SCAN_NONE", scanMode());
		assertArrayEquals(new String[] {"Firefly 2", "Pairing..."}, row(screen, 0));
		// No scan runs while pairing, not even the one already due (the scanner used to re-post itself without delay).
		ShadowLog.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six seconds of looper time cover any scan that was queued. With the log cleared, an
		// empty Firefly tag means none ran.
		assertTrue(ShadowLog.getLogsForTag("Firefly").isEmpty());

		shadowOf(chosen).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, chosen);
		// Once the device is bonded, scanning goes back to aggressive and the row reads Ready.
		assertEquals("Scan mode is now SCAN_AGGRESSIVE", scanMode());
		assertArrayEquals(new String[] {"Firefly 2", "Ready"}, row(screen, 0));
	}

	@Test
	public void helpPagesOpenAndTheScreenFindsFirefliesOnReturn() {
		// Keeps the controller so the lifecycle can be driven after the help pages.
		ActivityController<ConnectToFireflyActivity> controller = Robolectric.buildActivity(ConnectToFireflyActivity.class).setup();
		ConnectToFireflyActivity screen = controller.get();
		String[][] pages = {{"Learn about Firefly", "http://www.videorelay.example/learn-about-firefly"},
				{"Help", "http://www.videorelay.example/firefly-help"}, {"FAQ", "http://www.videorelay.example/faq"}};

		for (String[] page : pages) {
			// getNextStartedActivity hands out started intents in order, so each check sees the
			// WebViewActivity intent that its own click started.
			button(screen.getWindow().getDecorView(), page[0]).performClick();
			Intent web = shadowOf(screen).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(page[1], web.getStringExtra("url"));
		}

		controller.pause().stop();
		// Discovery is cancelled by hand while the screen is stopped, so discovery running after
		// the return shows that the screen started it again.
		bluetooth.cancelDiscovery();
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bluetooth.isDiscovering());
		assertEquals("Scan mode is now SCAN_AGGRESSIVE", scanMode());
		// A device found after the return is still listed, so the found-device receiver is active
		// again.
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:02", "Firefly 2", BluetoothDevice.BOND_NONE));
		assertArrayEquals(new String[] {"Firefly 2", "Available - Tap to Pair"}, row(screen, 0));
	}

	@Test
	public void scanModesFollowTheScreenAndScansPickBondedFireflies() throws Exception {
		LinkedFirefly linked = LinkedFirefly.link(app, "00:00:00:00:00:01");
		// Firefly 1 is bonded and linked, with a bonded headset beside it, so the scan has one
		// Firefly to pick.
		bonded(device("00:00:00:00:00:01", "Firefly 1", BluetoothDevice.BOND_BONDED),
				device("00:00:00:00:00:09", "Headset", BluetoothDevice.BOND_BONDED));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The scanner's screen receiver turns screen off into passive scanning.
		assertEquals("Scan mode is now SCAN_PASSIVE", scanMode());

		// Clears the log so that the first Firefly-tagged entry after screen on comes from this
		// scan.
		ShadowLog.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scan mode is now SCAN_ACTIVE", scanMode());
		assertEquals("Scan Started", ShadowLog.getLogsForTag("Firefly").get(0).msg);
		// The scanner's threads hold only the linked Firefly 1; the headset gets no thread.
		assertEquals(Collections.singletonList(linked), FireflyScanner.getInstance(app).getFireflyThreads());
	}

	@Test
	public void theMenuShowsWhetherAFireflyIsConnected() throws Exception {
		MainActivity main = loginToMain();
		assertEquals("Firefly: not connected", text(main, R.id.tvFireflyStatus));

		LinkedFirefly linked = LinkedFirefly.link(app, "00:00:00:00:00:01");
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, linked.device);
		// Right after the ACL event the status has not changed yet; it reads connected only after
		// three seconds of looper time.
		assertEquals("Firefly: not connected", text(main, R.id.tvFireflyStatus));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Firefly: connected", text(main, R.id.tvFireflyStatus));

		// unlink joins the thread, so isConnected, which is isAlive, is already false when the
		// disconnect arrives and the menu drops back at once.
		linked.unlink();
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, linked.device);
		assertEquals("Firefly: not connected", text(main, R.id.tvFireflyStatus));
	}

	@Test
	public void theTestFlashRingsOnce() throws Exception {
		MainActivity main = loginToMain();
		main.findViewById(R.id.bSettings).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				waitForStart(main, SettingsActivity.class)).setup().get();
		LinkedFirefly linked = LinkedFirefly.link(app, "00:00:00:00:00:01");

		button(settings.getWindow().getDecorView(), "Test the Firefly").performClick();
		// Five seconds of looper time let the test flash run and its question dialog show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertEquals("Did the Firefly Flasher go off?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Exactly one flash reached the linked Firefly.
		assertEquals(1, linked.flashes());
	}

	@Test
	public void anIncomingCallRingsTheFireflyUntilItEnds() throws Exception {
		loginToMain();
		LinkedFirefly linked = LinkedFirefly.link(app, "00:00:00:00:00:01");

		StandInCore.get().incomingCall("5550102001");
		// The first flash is waited for; two more seconds of looper time bring a second, so
		// flashes repeat while the call rings.
		waitFor("the flash", () -> linked.flashes() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, linked.flashes());

		ZCoreManager.dropCall(0);
		waitFor("the end of the call", () -> callEnded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// After the call ends, four more seconds add no flash, so ringing stops with the call.
		assertEquals(2, linked.flashes());
	}

	@Test
	public void withoutBluetoothTheConnectScreenSaysSoAndCloses() {
		// Static shadow switch that makes the adapter report no Bluetooth before the screen is
		// built.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ConnectToFireflyActivity screen = Robolectric.buildActivity(ConnectToFireflyActivity.class).setup().get();

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This device does not support Bluetooth", shadowOf(notice).getMessage().toString());
		// Tapping the notice's positive button finishes the screen once the looper runs.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
