/*
 * Tests HistoryActivity listing the core's call history. It checks row titles, call-type text and
 * colour, the time format, tapping a row to call back, the long-press menu, and clearing after
 * confirmation. historyOfTwoCalls builds a history of exactly two entries: one outgoing call that
 * is hung up and one incoming call that is refused. It waits for the line handler's status after
 * every step and only then builds the activity. longPress calls onItemLongClick directly and
 * returns the dialog it opened.
 */
package com.mellera.miroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ui.EditContactActivity;
import com.mellera.miroid.ui.HistoryActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.stubs.core.StandInCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history tab: HistoryActivity over HistoryHandler and the core's history of calls. */
public class HistoryTest extends MiroidTestBase {

	private MainActivity main_;
	private HistoryActivity history_;

	/**
	 * Logs alice in, calls bob and hangs up, then lets a call from bob ring out unanswered, and
	 * opens the history tab (TabHost does not create it here).
	 */
	private ListView historyOfTwoCalls() {
		startBehindLicence();
		main_ = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		login("alice", "alice-pass");
		app.makeCall("5551002", null);
		// Each step waits for the line's status, because a call must end before the next one can
		// ring on a free line.
		waitFor("the call", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.CONNECTED);
		app.getLineHandler().dropCall(false);
		waitFor("the hang-up", () -> app.getLineHandler().isFree());
		StandInCore.get().incomingCall("bob");
		waitFor("the ring", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.INCOMING);
		// Dropping with true refuses the ringing call, which then appears in the history as
		// Missed.
		app.getLineHandler().dropCall(true);
		waitFor("the refusal", () -> app.getLineHandler().isFree());

		history_ = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = history_.getListView();
		// Two entries: the outgoing call and the refused incoming one.
		waitFor("the history", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	private static TextView text(ListView list, int i, int id) {
		// Builds a fresh row for position i and returns the TextView with the given id.
		return (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
	}

	private static AlertDialog longPress(HistoryActivity screen, ListView list, int i) {
		screen.onItemLongClick(list, null, i, list.getAdapter().getItemId(i));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void entriesShowTypeColourAndTimeAndTapCallsBack() throws Exception {
		ListView list = historyOfTwoCalls();

		// Newest first: the missed call from bob, then the call made to him.
		assertEquals("5551002@127.0.0.1", text(list, 0, R.id.textview_row_history_title).getText().toString());
		TextView missed = text(list, 0, R.id.textview_row_history_detail);
		assertEquals("Missed", missed.getText().toString());
		assertEquals(app.getResources().getColor(R.color.history_row_call_type_missed), missed.getCurrentTextColor());
		TextView outgoing = text(list, 1, R.id.textview_row_history_detail);
		assertEquals("Outgoing", outgoing.getText().toString());
		assertEquals(app.getResources().getColor(R.color.history_row_call_type_outgoing), outgoing.getCurrentTextColor());
		// Calls of today show their time only.
		String endDate = ((JSONObject) list.getAdapter().getItem(1)).getString("end_date");
		assertEquals(DateFormatter.formatterTime_.format(DateFormatter.formatter_.parse(endDate)),
				text(list, 1, R.id.textview_row_history_time).getText().toString());

		View row = list.getAdapter().getView(1, null, list);
		// Tapping the outgoing entry calls the same address again.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		waitFor("the call back", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.CONNECTED);
	}

	@Test
	public void longPressMenuAndClearWithConfirmation() throws Exception {
		ListView list = historyOfTwoCalls();

		// Item 1 copies the remote address to the clipboard.
		shadowOf(longPress(history_, list, 0)).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5551002@127.0.0.1", clipboard.getText().toString());

		shadowOf(longPress(history_, list, 0)).clickOnItem(2);
		Intent add = nextStarted();
		assertEquals(EditContactActivity.class.getName(), add.getComponent().getClassName());
		// Item 2 opens the editor with a contact whose name and sip_id are both the remote
		// address.
		assertEquals("{\"name\":\"5551002@127.0.0.1\",\"sip_id\":\"5551002@127.0.0.1\"}", add.getStringExtra("contact"));

		shadowOf(longPress(history_, list, 0)).clickOnItem(3);
		// Item 3 deletes the entry, leaving one row.
		waitFor("the deletion", () -> list.getAdapter().getCount() == 1);

		shadowOf(longPress(history_, list, 0)).clickOnItem(0);
		// Item 0 calls back; hanging up adds a new entry, bringing the count back to two.
		waitFor("the call", () -> app.getLineHandler().getStatus() == LineHandler.LineStatus.CONNECTED);
		app.getLineHandler().dropCall(false);
		waitFor("the new entry", () -> list.getAdapter().getCount() == 2);

		// Clear history asks first: Cancel keeps the entries, Delete removes them all.
		shadowOf(main_).clickMenuItem(R.id.menu_history_clear);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_clear_history_confirmation_message), shadowOf(confirm).getMessage().toString());
		// Cancel on the confirmation keeps both entries.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(main_).clickMenuItem(R.id.menu_history_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the empty history", () -> list.getAdapter().getCount() == 0);
		// With no entries left, the empty view is shown.
		assertTrue(history_.findViewById(R.id.history_scroll_empty_list).isShown());

		// An entry that lacks fields still gets a row.
		app.getHistoryHandler().loadHistory(new JSONArray("[{\"id\":9,\"remote_party\":\"bob\"}]"));
		assertNotNull(list.getAdapter().getView(0, null, list));
	}
}
