/*
 * Exercises the contacts tab, where ContactListActivity lists the core's contact book after login.
 * It checks presence icons, ordering as changed through SettingsActivity, dial-bar search, tap to
 * call, the long-press menu and the add menu item. openContacts fills main_ and contacts_, then
 * waits until the list holds the expected number of rows. The static helpers build each row afresh
 * through the adapter. tapPreference is package-visible and static because ChatsTest also uses it
 * to toggle a setting.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.miroid.ui.ContactListActivity;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.miroid.ui.SettingsActivity;
import com.mellera.stubs.core.StandInCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The contacts tab: ContactListActivity over ContactsHandler and the core's contact book. */
public class ContactsTest extends MiroidTestBase {

	/**
	 * Kept for menu clicks and the dial bar, which belong to the main screen rather than the
	 * contacts tab.
	 */
	private MainActivity main_;
	private ContactListActivity contacts_;

	/** Logs alice in and opens the contacts tab (TabHost does not create it here), loaded from the core. */
	private ListView openContacts(int expected) {
		// The expected count marks when loading is done; asserting before the list reaches it
		// would test a partly filled list.
		startBehindLicence();
		main_ = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		login("alice", "alice-pass");
		contacts_ = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView list = contacts_.getListView();
		waitFor("the contacts", () -> list.getAdapter().getCount() == expected);
		return list;
	}

	/**
	 * Collects each row's title in adapter order, so comparing with a List checks the order as
	 * well as the content.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) row(list, i).findViewById(R.id.textview_row_contact_title)).getText().toString());
		return titles;
	}

	private static View row(ListView list, int i) {
		// Passing null as the convertView makes the adapter inflate a new row on every call.
		return list.getAdapter().getView(i, null, list);
	}

	private static int presenceIcon(ListView list, int i) {
		ImageView icon = (ImageView) row(list, i).findViewById(R.id.imageview_row_contact_presence);
		// Returns the resource id the presence icon's drawable was created from, read through the
		// Robolectric shadow, so it can be compared with R.drawable constants.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Finds the preference's row by identity and clicks it as a user tap would; if no row holds
	 * the preference, nothing is clicked.
	 */
	static void tapPreference(SettingsActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference)
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		}
	}

	@Test
	public void listShowsPresenceFollowsTheSettingsAndSearchesFromTheDialBar() {
		// Presence on (the brand of assets/whitelabel asks the core for it): unavailable contacts are hidden
		// and the list is grouped by status, then ordered by name.
		ListView list = openContacts(4);
		// Grouping by status comes before name order, so "Operator" sits between names;
		// unavailable Carol is missing.
		assertEquals(List.of("Bob Brown", "Operator", "Dave Dunn", "Frank Fox"), titles(list));
		assertEquals(R.drawable.presence_icon_available, presenceIcon(list, 0));
		assertEquals(R.drawable.presence_icon_unknown, presenceIcon(list, 2));

		shadowOf(main_).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = open(SettingsActivity.class, nextStarted());
		tapPreference(settings, app.getString(R.string.key_presence_opt_show_unavailable));
		// Showing unavailable contacts adds Carol, taking the list from 4 to 5 rows.
		waitFor("Carol shown", () -> list.getAdapter().getCount() == 5);
		tapPreference(settings, app.getString(R.string.key_presence_opt_group_by_status));
		// With grouping off the list sorts by name alone; the wait checks index 1 because Carol
		// lands there only after reordering.
		waitFor("order by name", () -> titles(list).get(1).equals("Carol Clark"));
		assertEquals(List.of("Bob Brown", "Carol Clark", "Dave Dunn", "Frank Fox", "Operator"), titles(list));
		// Carol, now at index 1, carries the not-available icon.
		assertEquals(R.drawable.presence_icon_not_available, presenceIcon(list, 1));

		// The dial bar's text searches the contacts; a search without results says so.
		EditText dialBar = (EditText) main_.findViewById(R.id.editText_tab_search);
		// Searching by number matches Carol's contact alone.
		dialBar.setText("5551003");
		waitFor("the search", () -> list.getAdapter().getCount() == 1);
		assertEquals("Carol Clark", titles(list).get(0));
		dialBar.setText("nobody");
		waitFor("the empty search", () -> list.getAdapter().getCount() == 0);
		TextView empty = (TextView) contacts_.findViewById(R.id.contactlist_text_empty_list);
		// The empty-list text is the format string filled with the query.
		assertEquals(String.format(app.getString(R.string.contactlist_empty_search), "nobody"), empty.getText().toString());
	}

	@Test
	public void tapCallsTheContact() {
		ListView list = openContacts(4);
		// Row 0 is Bob, who is available, so tapping him connects a call.
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		waitFor("the call", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.CONNECTED);
	}

	@Test
	public void longPressMenu() {
		ListView list = openContacts(4);

		// Dave's presence is unknown: Chat is listed (the core enables chats) but greyed.
		contacts_.onItemLongClick(list, null, 2, list.getAdapter().getItemId(2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter menu = dialog.getListView().getAdapter();
		// An editable contact's menu has five items, with Chat at index 2.
		assertEquals(5, menu.getCount());
		assertEquals("Chat", menu.getItem(2).toString());
		assertFalse(menu.isEnabled(2));
		// Item 1 copies the contact's number to the clipboard; Dave's is 5551004.
		shadowOf(dialog).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("5551004", clipboard.getText().toString());

		// Bob is available: Chat is enabled; Call calls him.
		contacts_.onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.getListView().getAdapter().isEnabled(2));
		// Item 0 calls the contact.
		shadowOf(dialog).clickOnItem(0);
		waitFor("the call", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.CONNECTED);

		// The operator is read-only: View, no Delete; it opens the editor with the contact.
		contacts_.onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		menu = dialog.getListView().getAdapter();
		// The operator's menu has four items, with View at index 3 and no Delete.
		assertEquals(4, menu.getCount());
		assertEquals("View", menu.getItem(3).toString());
		shadowOf(dialog).clickOnItem(3);
		Intent view = nextStarted();
		assertEquals(EditContactActivity.class.getName(), view.getComponent().getClassName());
		// The editor receives the contact as a JSON string in which readOnly is true.
		assertTrue(view.getStringExtra("contact").contains("\"readOnly\":true"));

		// Delete removes Frank from the core's book.
		contacts_.onItemLongClick(list, null, 3, list.getAdapter().getItemId(3));
		// Item 4 on Frank's five-item menu is Delete, so the list drops from 4 to 3 rows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		waitFor("the deletion", () -> list.getAdapter().getCount() == 3);
		assertFalse(titles(list).contains("Frank Fox"));
	}

	@Test
	public void addFromTheMenuOpensTheEditor() {
		openContacts(4);
		shadowOf(main_).clickMenuItem(R.id.menu_contactlist_add);
		Intent add = nextStarted();
		assertEquals(EditContactActivity.class.getName(), add.getComponent().getClassName());
		// Adding passes no "contact" extra, so the editor opens an empty form.
		assertEquals(null, add.getStringExtra("contact"));
	}
}
