/*
 * Drives the video mail screen as the alice account against the zdial server. Each screen test
 * logs in through AuthActivity, opens MainActivity, waits for the cached address book, then opens
 * VideoMailActivity and checks its rows, playback, deletion and edit mode. One test builds the
 * list adapter on its own to check row reuse, and another runs the message poll thread to check
 * the LED signal. The server's per-account video_mail JSON, keyed by number, is read back to see
 * what the app changed.
 */
package com.mellera.z4mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyveza.firefly.FireflyMessage;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Message;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.VideoMailActivity;
import com.mellera.z4mobile.adapter.VideomailListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Video mail against the ZDial stand-in: alice's Z5 number holds mails 1 (UNREAD, from Bob, who is
 * in her address book) and 2 (READ, from a number without a name); her videophone holds mail 3.
 */
public class VideoMailTest extends Z5TestBase {

	private MainActivity main;

	/**
	 * LinkedFirefly keeps scanner state on the shared application, so it is reset after every
	 * test, not only after the one that links a device.
	 */
	@After
	public void dropScanner() throws Exception {
		LinkedFirefly.resetScanner(app);
	}

	/** alice on the main screen, her address book in. */
	private void loginAlice() {
		// ZCoreService has to exist before signing in; startCore creates it from the start request
		// the application recorded.
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "alice-pass");
		main = Robolectric.buildActivity(MainActivity.class, waitForStart(auth, MainActivity.class)).setup().get();
		// Reaching the main screen is not enough: sender names in the list come from the cached
		// address book, so the test waits until number 5550102001 resolves from the cache.
		waitFor("the address book", () -> ZCoreManager.getCachedAddressEntryByNumber("5550102001", true) != null);
	}

	private VideoMailActivity openVideoMail() {
		loginAlice();
		main.findViewById(R.id.bVideoMail).performClick();
		VideoMailActivity mail = Robolectric.buildActivity(VideoMailActivity.class,
				waitForStart(main, VideoMailActivity.class)).setup().get();
		// Three rows: two mails on the Z5 number and one on the videophone.
		waitFor("the list", () -> rows(mail).getChildCount() == 3);
		return mail;
	}

	private static TableLayout rows(VideoMailActivity mail) {
		return mail.findViewById(R.id.tlItems);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * JSONException is checked and a BooleanSupplier cannot throw it, so a missing key becomes an
	 * unchecked exception that waitFor lambdas can use.
	 */
	private JSONArray mailbox(String number) {
		try {
			return zdial.state.account("alice").getJSONObject("video_mail").getJSONArray(number);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void theListNamesSendersFromContacts() {
		VideoMailActivity mail = openVideoMail();

		// Row 0 resolves to a contact name, while row 1, which has no contact, shows its number
		// formatted as (555) 010-9999.
		assertEquals("Bob Brown", text(rows(mail).getChildAt(0), R.id.tvNumber));
		assertEquals("Alice's Z5", text(rows(mail).getChildAt(0), R.id.tvTarget));
		assertEquals("(555) 010-9999", text(rows(mail).getChildAt(1), R.id.tvNumber));
		assertEquals("B BROWN", text(rows(mail).getChildAt(2), R.id.tvNumber));
		assertEquals("Alice's videophone", text(rows(mail).getChildAt(2), R.id.tvTarget));
	}

	@Test
	public void playingOneDownloadsItOpensItAndMarksItRead() throws Exception {
		VideoMailActivity mail = openVideoMail();

		rows(mail).getChildAt(0).performClick();

		// Clicking starts a download first, so the player intent appears only after the file has
		// arrived.
		waitFor("the player", () -> shadowOf(mail).peekNextStartedActivity() != null);
		Intent play = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/3gpp", play.getType());
		try (InputStream video = getClass().getResourceAsStream("/videomail-placeholder.3gp")) {
			// The file the intent points to must match the bundled test resource byte for byte.
			assertArrayEquals(video.readAllBytes(), Files.readAllBytes(new File(play.getData().getPath()).toPath()));
		}
		// Marking the mail read is a separate server call that comes after opening, so it is
		// waited for; mail 1 is the first entry of the Z5 number's mailbox.
		waitFor("mail 1 read", () -> mailbox("5550101001").optJSONObject(0).optString("status").equals("READ"));
	}

	@Test
	public void editModeDeletesOne() throws Exception {
		VideoMailActivity mail = openVideoMail();
		View delete = rows(mail).getChildAt(1).findViewById(R.id.bDelete);
		// Delete buttons stay hidden until Edit toggles the rows.
		assertEquals(View.GONE, delete.getVisibility());

		button(mail.getWindow().getDecorView(), "Edit").performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Row 1 is mail 2, the READ mail from the unnamed number.
		delete.performClick();

		waitFor("the list without it", () -> rows(mail).getChildCount() == 2);
		// Only mail 1 remains on the server, which shows that row 1 was mapped to mail 2.
		assertEquals(1, mailbox("5550101001").length());
		assertEquals(1, mailbox("5550101001").getJSONObject(0).getInt("id"));
	}

	@Test
	public void aRecycledRowShowsDeleteInEditMode() throws Exception {
		// No activity or server is involved. The row is made before edit mode is turned on and is
		// then passed back as convertView, so the delete button must follow the current mode and
		// not the mode the row was built in.
		VideomailListAdapter adapter = new VideomailListAdapter(app, new Message[] {
				new Message("{\"id\":1,\"sender\":\"5550109999\",\"timestamp\":\"2026-12-01 10:00:00 UTC\"}")});
		ListView list = new ListView(app);
		View row = adapter.getView(0, null, list);
		adapter.toggleEdit(list);
		assertEquals(View.VISIBLE, adapter.getView(0, row, list).findViewById(R.id.bDelete).getVisibility());
	}

	@Test
	public void thePollWhileRegisteredTurnsTheFireflyLedOnForUnreadMail() throws Exception {
		loginAlice();
		LinkedFirefly firefly = LinkedFirefly.link(app, "00:11:22:33:44:55");

		// The application's poll thread is started directly. With alice logged in, it sees unread
		// mail 1 and must send LED on, never LED off.
		Z5Application.CheckForMessagesThread poll = new Z5Application.CheckForMessagesThread();
		poll.start();

		waitFor("the LED", () -> firefly.sent.contains(FireflyMessage.MESSAGE_LED_ON));
		assertFalse(firefly.sent.contains(FireflyMessage.MESSAGE_LED_OFF));
		// Interrupting the thread stops the poll once the check is done.
		poll.interrupt();
	}
}
