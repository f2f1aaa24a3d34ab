package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.stubs.core.StandInCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chats tab: ChatsActivity over ChatsHandler and the core's instant messages. */
public class ChatsTest extends MiroidTestBase {

	private ActivityController<MainActivity> main_;
	private ChatsActivity chats_;

	/** Starts with the main screen up; {@link #loginWithChats()} then logs alice in. */
	private void startMain() {
		startBehindLicence();
		main_ = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
		idle();
	}

	/** Logs alice in and opens the chats tab (TabHost does not create it here). */
	private void loginWithChats() {
		login("alice", "alice-pass");
		chats_ = Robolectric.buildActivity(ChatsActivity.class).setup().get();
	}

	private ListView messages() {
		return (ListView) chats_.findViewById(R.id.chatmessagelist_list);
	}

	private String message(int i) {
		ListView list = messages();
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textview_row_chat_message)).getText().toString();
	}

	private boolean failed(int i) {
		ListView list = messages();
		return list.getAdapter().getView(i, null, list).findViewById(R.id.textview_row_chat_error).getVisibility() == View.VISIBLE;
	}

	/** Types the text in the open chat and presses Enter. */
	private void send(String text) {
		EditText box = (EditText) chats_.findViewById(R.id.chatmessagelist_edittext_message);
		box.setText(text);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void chatFromTheContactMenuAndIncomingMessageNotification() {
		startMain();
		TabHost tabs = main_.get().getTabHost();
		assertNull(shadowOf(tabs).getSpecByTag("chats"));
		// The core enables instant messages with the login: the Chats tab is added.
		loginWithChats();
		assertNotNull(shadowOf(tabs).getSpecByTag("chats"));

		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView list = contacts.getListView();
		waitFor("the contacts", () -> list.getAdapter().getCount() == 4);
		contacts.onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The chat opens through MainActivity, on the Chats tab.
		main_.newIntent(nextStarted());
		idle();
		assertEquals("chats", tabs.getCurrentTabTag());
		assertFalse(chats_.isShowChatList());

		send("hello bob");
		waitFor("the sent message", () -> messages().getAdapter().getCount() == 1);
		assertTrue(message(0).endsWith("Me: hello bob"));
		assertFalse(failed(0));

		// Back on the list, a message from bob is notified; the notification opens his chat.
		chats_.findViewById(R.id.chatmessagelist_back_button).performClick();
		StandInCore.get().incomingInstantMsg("bob", "hi alice");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).getNotification(0) != null);
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals("hi alice", notification.tickerText.toString());
		main_.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		idle();
		assertFalse(chats_.isShowChatList());
		assertEquals(2, messages().getAdapter().getCount());
		assertTrue(message(1).endsWith("Bob Brown: hi alice"));
	}

	@Test
	public void aMessageFromOutsideTheAddressBookNamesItsSender() {
		startMain();
		loginWithChats();
		// Erin has an account but is no contact of alice's.
		StandInCore.get().incomingInstantMsg("erin", "Are you free tomorrow?");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).getNotification(0) != null);
		assertEquals(app.getString(R.string.app_name) + ": Erin Evans",
				shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		ListView list = (ListView) chats_.findViewById(R.id.chatlist_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Erin Evans", ((TextView) row.findViewById(R.id.textview_row_chatlist_title)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertTrue(message(0).endsWith("Erin Evans: Are you free tomorrow?"));
	}

	@Test
	public void unavailableUserFailsTheMessageShowsOfflineAndTheChatCloses() {
		startMain();
		loginWithChats();
		// Carol is not available, so the contacts tab leaves her out; she writes all the same.
		StandInCore.get().incomingInstantMsg("carol", "are you there?");
		ListView list = (ListView) chats_.findViewById(R.id.chatlist_list);
		waitFor("the chat", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		send("yes");
		waitFor("the failure", () -> messages().getAdapter().getCount() == 2 && failed(1));
		assertFalse(failed(0));
		// A failure that comes once she is off screen fails that message and notifies nothing.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		chats_.findViewById(R.id.chatmessagelist_back_button).performClick();
		app.getChatsHandler().sendInstantMsg("contact:2", "still there?");
		waitFor("the second failure", () -> messages().getAdapter().getCount() == 3 && failed(2));
		assertNull(shadowOf(nm).getNotification(0));

		// With unavailable contacts shown (settings), her chat says that she is offline.
		shadowOf(main_.get()).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = open(SettingsActivity.class, nextStarted());
		ContactsTest.tapPreference(settings, app.getString(R.string.key_presence_opt_show_unavailable));
		waitFor("Carol's contact", () -> app.getContactsHandler().getContact(2) != null);
		chats_.findViewById(R.id.chatmessagelist_back_button).performClick();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(View.VISIBLE, chats_.findViewById(R.id.chatmessagelist_text_offline).getVisibility());
		assertEquals(View.GONE, chats_.findViewById(R.id.chatmessagelist_edittext_message).getVisibility());

		// Close chat from the list's long-press menu.
		chats_.findViewById(R.id.chatmessagelist_back_button).performClick();
		chats_.onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(0, list.getAdapter().getCount());
	}
}
