/*
 * Exercises the contacts panel of the main screen under Robolectric. Each test checks what the
 * panel shows, and also what the server's stored address book holds afterwards. openContacts signs
 * in, builds the main screen through a kept controller and opens the panel. The helpers then read
 * rows, texts and server entries through that panel, so every test calls openContacts first.
 * PhoneBook supplies phone contacts for the test that turns them on, and the avatar tests reach
 * the server's image URLs directly.
 */
package com.mellera.z4mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyveza.libzfive.ZCoreManager;
import com.mellera.z4mobile.activity.AuthActivity;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.activity.MainActivity;
import com.mellera.z4mobile.activity.SettingsActivity;
import com.mellera.z4mobile.adapter.framework.ContactItem;
import com.mellera.z4mobile.adapter.framework.HeaderItem;
import com.mellera.z4mobile.utility.AvatarUtility;
import com.mellera.z4mobile.utility.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Z5's address book: the contacts panel of the main screen and its fragments, against the ZDial
 * stand-in (alice's book: Bob Brown, a favourite with an avatar; Carol Clark; Dana Diaz, a
 * favourite through Spanish relay; Z5 Support, read-only).
 */
public class ContactsTest extends Z5TestBase {

	/**
	 * Kept so that a test can recreate the activity; main is replaced by the new instance when it
	 * does.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** Alice on the main screen with the contacts panel open. */
	private void openContacts() {
		startCore();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		signIn(auth, "alice", "alice-pass");
		Intent intent = waitForStart(auth, MainActivity.class);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		main.setToContacts();
		// Waits for the adapter, which is set only once the list is filled.
		waitFor("the contact list", this::listShown);
	}

	private View panel() {
		return main.findViewById(R.id.rightPanel);
	}

	private ListView list() {
		return (ListView) panel().findViewById(R.id.lvContacts);
	}

	/** The contacts panel shows its list, filled. */
	private boolean listShown() {
		return list() != null && list().getAdapter() != null;
	}

	/** The rows of the list: headers in brackets, contacts by label. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Object item = list().getAdapter().getItem(i);
			// Headers become their name in brackets, so the list reads as [B] followed by the
			// contacts under B.
			rows.add(item instanceof HeaderItem ? "[" + ((HeaderItem) item).headerName + "]" : ((ContactItem) item).contact.label);
		}
		return rows;
	}

	private void tab(int id) {
		((RadioGroup) panel().findViewById(R.id.rgMode)).check(id);
	}

	/** Alice's entry on the server with this label, or null. */
	private JSONObject entry(String label) {
		// Reads the server's own state for the account, so a change made in the app is checked
		// where it was stored.
		JSONArray book = zdial.state.account("alice").optJSONArray("address_book");
		for (int i = 0; i < book.length(); i++)
			if (book.optJSONObject(i).optString("label").equals(label))
				return book.optJSONObject(i);
		return null;
	}

	/** Opens the contact with this label from the list. */
	private void open(String label) {
		// The position is the label's index among all rows, headers included; a missing label
		// gives -1.
		list().performItemClick(null, rows().indexOf(label), 0);
		waitFor(label + "'s page", () -> panel().findViewById(R.id.tvContactName) != null);
		assertEquals(label, text(R.id.tvContactName));
	}

	private String text(int id) {
		return ((TextView) panel().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		panel().findViewById(id).performClick();
	}

	@Test
	public void favoritesAndContactsTabsKeepTheChosenTab() {
		openContacts();
		// The stored tab is 2 for all contacts and 1 for favourites, as asserted. The eight rows
		// are four letter headers with one contact each.
		assertEquals(2, Configuration.getSelectedTab());
		waitFor("all contacts", () -> rows().size() == 8);
		assertEquals("[[B], Bob Brown, [C], Carol Clark, [D], Dana Diaz, [Z], Z5 Support]", rows().toString());

		tab(R.id.rFavorites);
		assertEquals("[[B], Bob Brown, [D], Dana Diaz]", rows().toString());
		assertEquals(1, Configuration.getSelectedTab());

		// Reopening the panel must restore the favourites tab from the stored choice.
		main.setToContacts();
		waitFor("the contact list again", this::listShown);
		assertEquals(R.id.rFavorites, ((RadioGroup) panel().findViewById(R.id.rgMode)).getCheckedRadioButtonId());
		assertEquals("[[B], Bob Brown, [D], Dana Diaz]", rows().toString());

		// Recent's Edit waits for the call history.
		tab(R.id.rRecent);
		main.setToContacts();
		// Runs the fragment change at once, so Edit is read before the history loads, and it is
		// expected hidden until the history has loaded.
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(View.GONE, panel().findViewById(R.id.bEdit).getVisibility());
		waitFor("the call history", this::listShown);
		assertEquals(View.VISIBLE, panel().findViewById(R.id.bEdit).getVisibility());
	}

	@Test
	public void viewContactCallsItAndTurnsFavoriteOffAndOn() {
		openContacts();
		open("Bob Brown");
		// The stored number shows formatted on the call button.
		assertEquals("(555) 010-2001", text(R.id.bCall));
		assertEquals(View.VISIBLE, panel().findViewById(R.id.llFavorite).getVisibility());

		// Each toggle changes the button text, the favourite flag in the server entry, and the
		// visibility of the favourite marker.
		click(R.id.bToggleFavorite);
		waitFor("favourite off", () -> text(R.id.bToggleFavorite).equals("Add to Favorites"));
		assertFalse(entry("Bob Brown").optBoolean("favorite"));
		assertEquals(View.GONE, panel().findViewById(R.id.llFavorite).getVisibility());
		click(R.id.bToggleFavorite);
		waitFor("favourite on", () -> text(R.id.bToggleFavorite).equals("Remove from Favorites"));
		assertTrue(entry("Bob Brown").optBoolean("favorite"));

		// Calling from the page starts CallActivity, and the status notification then names the
		// contact.
		click(R.id.bCall);
		assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor("the call", () -> status()[0].equals("Z5: Active Call"));
		waitFor("the caller's name", () -> status()[1].equals("Bob Brown"));
		ZCoreManager.dropCall(0);
		waitFor("the end of the call", () -> status()[0].equals("Z5: Logged In"));
	}

	/** Answers the photo chooser with a picture taken by the camera. */
	private void takePhoto() {
		click(R.id.ivContactPhoto);
		// The photo tap starts a chooser for a result; a bitmap in the data extra is how the
		// camera's answer is handed back.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
	}

	private int photoResource() {
		// The drawable's resource id, or -1 when the image did not come from a resource, as with a
		// taken bitmap.
		return shadowOf(((ImageView) panel().findViewById(R.id.ivContactPhoto)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addContactWithLabelNumberTypeAndPhoto() {
		openContacts();
		click(R.id.ibAdd);
		waitFor("the add screen", () -> panel().findViewById(R.id.etName) != null);
		((EditText) panel().findViewById(R.id.etName)).setText("Eve Evans");
		((EditText) panel().findViewById(R.id.etNumber)).setText("5550105001");
		((CheckBox) panel().findViewById(R.id.cbIsSpanish)).setChecked(true);

		takePhoto();
		assertEquals(-1, photoResource());
		// Item 1 of the photo dialog removes the photo and puts the add-photo placeholder back.
		click(R.id.ivContactPhoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(R.drawable.ic_add_photo, photoResource());
		takePhoto();

		click(R.id.bSave);
		// Saving returns to the list; the avatar reaches the server after the entry itself, so it
		// is awaited separately.
		waitFor("the new contact in the list", () -> listShown() && rows().contains("Eve Evans"));
		waitFor("its avatar", () -> entry("Eve Evans").has("avatar"));
		JSONObject eve = entry("Eve Evans");
		assertEquals("5550105001", eve.optString("address"));
		// With the Spanish box checked, the stored type id is expected to be 3.
		assertEquals(3, eve.optInt("address_type_id"));
	}

	@Test
	public void editAContactWithAChosenPhotoThenDeleteIt() throws Exception {
		openContacts();
		open("Bob Brown");
		click(R.id.bEdit);
		waitFor("the edit screen", () -> panel().findViewById(R.id.bDelete) != null);
		// Save is hidden before anything has changed.
		assertEquals(View.GONE, panel().findViewById(R.id.bSave).getVisibility());
		((EditText) panel().findViewById(R.id.etName)).setText("Robert Brown");

		// A picture chosen from the phone's documents (any PNG: here the one the server has), which
		// Picasso reads, scales and shows.
		Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		// The content resolver serves the server's PNG for this document Uri, so the picked
		// picture has real image bytes.
		shadowOf(app.getContentResolver()).registerInputStream(picture, new URL(zdial.baseUrl() + "/avatars/1.png").openStream());
		click(R.id.ivContactPhoto);
		// Item 0 of the photo dialog picks a document; the result answers it with the Uri as data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		ImageView photo = (ImageView) panel().findViewById(R.id.ivContactPhoto);
		// Picasso's dispatcher hands results on in batches after a delay: the clock has to run.
		waitFor("the picture", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return photo.getDrawable() != null && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
		});

		waitFor("Save", () -> panel().findViewById(R.id.bSave).getVisibility() == View.VISIBLE);
		click(R.id.bSave);
		// Both the rename and the new avatar must reach the server, and the avatar version is
		// expected to be 1.
		waitFor("the changes on the server", () -> entry("Robert Brown") != null && entry("Robert Brown").optInt("avatar_version") == 1);

		// Delete removes the contact from the list and from the server.
		click(R.id.bDelete);
		waitFor("the list without him", () -> listShown() && !rows().contains("Robert Brown"));
		waitFor("him gone from the server", () -> entry("Robert Brown") == null);
	}

	@Test
	public void aPictureStillBeingReadIsNotSavedAndLeavingLetsItFinish() throws Exception {
		openContacts();
		open("Bob Brown");
		click(R.id.bEdit);
		waitFor("the edit screen", () -> panel().findViewById(R.id.bDelete) != null);
		// Every read of the picture blocks until the latch is released, which keeps the copy in
		// progress.
		CountDownLatch reading = new CountDownLatch(1);
		Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A8");
		shadowOf(app.getContentResolver()).registerInputStream(picture, new FilterInputStream(new URL(zdial.baseUrl() + "/avatars/1.png").openStream()) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					reading.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.read(b, off, len);
			}
		});
		click(R.id.ivContactPhoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		shadowOf(Looper.getMainLooper()).idle();
		// While the picture is still being read, Save stays hidden, so an unfinished picture
		// cannot be saved.
		assertEquals(View.GONE, panel().findViewById(R.id.bSave).getVisibility());

		// Leaving the screen first and releasing the read afterwards checks that the copy into
		// tmp.png in the cache directory still completes.
		click(R.id.bBack);
		reading.countDown();
		File copy = new File(app.getCacheDir(), "tmp.png");
		waitFor("the picture's copy", () -> copy.length() > 0);
	}

	/** The phone's own contacts with their numbers, as its contacts provider gives them. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The MatrixCursor has only the requested columns, and add by name ignores any column
			// the query did not ask for. The second contact has no display name.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(Phone._ID, 1).add(Phone.DISPLAY_NAME, "Frank Fisher").add(Phone.NUMBER, "555-010-6001");
			cursor.newRow().add(Phone._ID, 2).add(Phone.DISPLAY_NAME, null).add(Phone.NUMBER, "5550107001");
			return cursor;
		}

		/**
		 * Only query returns data; the other operations are empty.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void readOnlyAndPhoneContacts() {
		openContacts();
		open("Z5 Support");
		// A read-only contact has no Edit button and shows neither the remote section nor the
		// phone section.
		assertEquals(View.GONE, panel().findViewById(R.id.bEdit).getVisibility());
		assertEquals(View.GONE, panel().findViewById(R.id.llRemote).getVisibility());
		assertEquals(View.GONE, panel().findViewById(R.id.llNative).getVisibility());

		// The phone's contacts join the list once the settings ask for them.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// PhoneBook is registered under the contacts authority; ticking the setting here is what
		// makes the panel query it.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((CheckBox) settings.get().findViewById(R.id.showAllContacts)).setChecked(true);
		// The settings screen is paused before the panel is reopened, as happens when the user
		// leaves it.
		settings.pause();
		main.setToContacts();
		waitFor("the phone's contacts", () -> listShown() && rows().contains("Frank Fisher"));
		// The list is expected to start with a row whose label is empty, ahead of the headers.
		assertEquals("[, [B], Bob Brown, [C], Carol Clark, [D], Dana Diaz, [F], Frank Fisher, [Z], Z5 Support]", rows().toString());

		// Registers an activity for the sms Uri, so the text-message button has something to
		// start.
		ResolveInfo messages = new ResolveInfo();
		messages.activityInfo = new ActivityInfo();
		messages.activityInfo.packageName = "com.example.messages";
		messages.activityInfo.name = "Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:555-010-6001")), messages);
		open("Frank Fisher");
		assertEquals("555-010-6001", text(R.id.bCall));
		assertEquals(View.GONE, panel().findViewById(R.id.bEdit).getVisibility());
		assertEquals(View.GONE, panel().findViewById(R.id.llRemote).getVisibility());
		click(R.id.bTextMessage);
		assertEquals(Uri.parse("sms:555-010-6001"), shadowOf(main).getNextStartedActivity().getData());

		// Add to Contacts opens the add screen, filled with the phone contact's name and number as
		// shown.
		click(R.id.bAddToContacts);
		waitFor("the add screen", () -> panel().findViewById(R.id.etName) != null);
		assertEquals("Frank Fisher", text(R.id.etName));
		assertEquals("555-010-6001", text(R.id.etNumber));
	}

	@Test
	public void avatarsFromTheirUrlsOrThePlaceholder() throws Exception {
		openContacts();
		open("Bob Brown");
		ImageView photo = (ImageView) panel().findViewById(R.id.ivContactPhoto);
		// The file the avatar is expected to be cached in; the bitmap shown must be decoded from
		// it.
		File avatar = new File(app.getApplicationInfo().dataDir, "1.png.0.png");
		waitFor("Bob's avatar", () -> photo.getDrawable() instanceof BitmapDrawable
				&& avatar.getPath().equals(shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getCreatedFromPath()));
		// Two requests for the uncached avatar download it twice into one file: wait until it is whole.
		try (InputStream served = new URL(zdial.baseUrl() + "/avatars/1.png").openStream()) {
			// The whole file is compared with the served bytes, and a read that fails during a
			// write counts as not yet done.
			byte[] bytes = served.readAllBytes();
			waitFor("the whole avatar file", () -> {
				try {
					return Arrays.equals(bytes, Files.readAllBytes(avatar.toPath()));
				} catch (IOException e) {
					return false;
				}
			});
		}

		click(R.id.bBack);
		waitFor("the list", this::listShown);
		open("Carol Clark");
		// A contact without an avatar shows the placeholder resource.
		assertEquals(R.drawable.ic_noavatar_contact, photoResource());
	}

	@Test
	public void anAvatarCutOffByTheNetworkIsNotKeptAsCached() throws Exception {
		openContacts();
		// The avatar server goes down after the first bytes of each image.
		int port = new URL(zdial.baseUrl()).getPort();
		zdial.stop();
		try (ServerSocket cut = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (true)
					try (Socket s = cut.accept()) {
						s.getInputStream().read(new byte[4096]);
						// The reply announces a chunk far longer than the three bytes sent, and
						// then the socket closes, so each download ends early.
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes(StandardCharsets.US_ASCII));
					} catch (IOException e) {
						// accept throws once the ServerSocket closes at the end of the try block,
						// and that ends this thread.
						return;
					}
			}).start();
			AtomicReference<String> downloaded = new AtomicReference<>();
			// The callback gets the path of the avatar file; a cut-off download must leave no file
			// at that path.
			AvatarUtility.getAvatar(app, "/avatars/1.png?7", downloaded::set);
			waitFor("the download's end", () -> downloaded.get() != null);
			assertFalse(new File(downloaded.get()).exists());
		}
	}

	@Test
	public void aContactPageKeepsItsContactWhenTheScreenIsMadeAgain() {
		openContacts();
		open("Carol Clark");
		// recreate replaces the activity, so main is reassigned before the panel is read again.
		main = controller.recreate().get();
		waitFor("Carol's page", () -> panel().findViewById(R.id.tvContactName) != null);
		assertEquals("Carol Clark", text(R.id.tvContactName));
	}
}
