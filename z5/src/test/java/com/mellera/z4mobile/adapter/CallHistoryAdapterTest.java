/*
 * Builds CallHistoryAdapter rows under Robolectric from one outgoing call and checks the row's
 * time label and its delete button. Both tests read position 1 while the array holds a single
 * call, and the assertions expect that call's data on row 1.
 */
package com.mellera.z4mobile.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveza.libzfive.objects.Call;
import com.mellera.z4mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows of the Recent calls list. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryAdapterTest {

	/**
	 * start_date is written as yyyyMMddHHmmssSSS digits; end_date reuses the same value, so the
	 * call has zero length.
	 */
	private static Call call(String start) throws Exception {
		return new Call(new JSONObject().put("id", 1).put("remote_party", "5550102001@127.0.0.1")
				.put("call_type", "outgoing").put("start_date", start).put("end_date", start));
	}

	@Test
	public void aCallAtNoonShowsTwelve() throws Exception {
		CallHistoryAdapter adapter = new CallHistoryAdapter(RuntimeEnvironment.getApplication(), new Call[] {call("20240102120500000")});
		View row = adapter.getView(1, null, new ListView(RuntimeEnvironment.getApplication()));
		// The 12-hour format must show the noon hour as 12, with PM.
		assertEquals("12:05 PM", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
	}

	@Test
	public void aRecycledRowHidesItsDeleteButtonAfterEditing() throws Exception {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		CallHistoryAdapter adapter = new CallHistoryAdapter(RuntimeEnvironment.getApplication(), new Call[] {call("20240102090000000")});
		// The row is first built in delete mode and then passed back as convertView after delete
		// mode is switched off, so the adapter has to reset the button's visibility when a row is
		// reused, not only when it is first inflated.
		adapter.setDeleteState(true);
		View row = adapter.getView(1, null, list);
		adapter.setDeleteState(false);
		assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.ibDelete).getVisibility());
	}
}
