/*
 * Builds the call history list: updateData turns an array of calls into a flat list of date header
 * rows and call rows, and getView draws each row with its own layout. A call row shows the cached
 * contact label when there is one, a direction icon, the date, time and duration, and buttons to
 * redial or delete. A shared showDelete flag sets whether delete buttons are visible, both on rows
 * already on screen (through toggleDelete) and on rows drawn later.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.CallActivity;
import com.mellera.z4mobile.adapter.framework.HeaderItem;
import com.mellera.z4mobile.adapter.framework.HistoryItem;
import com.mellera.z4mobile.adapter.framework.ListItem;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.ZCoreManager;
import com.cyveza.libzfive.objects.Call;
import com.cyveza.libzfive.objects.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CallHistoryAdapter extends BaseAdapter {
	private ArrayList<ListItem> clItems = new ArrayList<>();
	private LayoutInflater mInflater;
	private boolean showDelete = false;

	/**
	 * Captured once at construction, and getDateHeader measures every call against midnight of
	 * this moment, so Today and Yesterday stay tied to the day the adapter was made.
	 */
	private Calendar defaultDateBorder = Calendar.getInstance();
	private Calendar dateBorder = Calendar.getInstance();

	public CallHistoryAdapter(Context c, Call[] callArray) {
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(callArray);
	}

	public int getCount() {
		return clItems.size();
	}

	public Object getItem(int position) {
		return clItems.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View tView = convertView;
		if(clItems.get(position) instanceof HeaderItem) {
			// Views are tagged header or item, so a recycled view of the other kind is replaced by
			// a fresh inflate instead of being reused.
			if ( tView == null || !tView.getTag().equals("header")) {
				tView = mInflater.inflate(R.layout.__contact_header, null);
				if(tView == null) {
					throw new RuntimeException("Failed to inflate from XML");
				}
				tView.setTag("header");
			}

			HeaderItem cli = (HeaderItem) clItems.get(position);
			((TextView) tView.findViewById(R.id.tvName)).setText(cli.headerName);
		}
		else {
			if ( tView == null  || !tView.getTag().equals("item")) {
				tView = mInflater.inflate(R.layout.__call_history_item, null);
				if(tView == null) {
					throw new RuntimeException("Failed to inflate from XML");
				}
				tView.setTag("item");
			}

			// get item
			final HistoryItem cli = (HistoryItem) clItems.get(position);
			Contact c = ZCoreManager.getCachedAddressEntryByNumber(cli.getContactNumber(), true);
			// The date shows as month/day/year with the month field plus one. The time uses the
			// 12-hour field with 0 shown as 12, so 00:05 becomes 12:05 AM. The duration is divided
			// by 1000 with truncation, so 65400 shows as 65s.
			Calendar callDate = cli.callData.getDate();

			// determine display method: 0 incoming, 1 outgoing, 2 missed
			int imageId = R.drawable.ic_incoming_call;
			// Any direction other than 0, 1 or 2 keeps the incoming icon set above.
			switch(cli.callData.getDirection()) {
				case 0:
					imageId = R.drawable.ic_incoming_call;
					break;

				case 1:
					imageId = R.drawable.ic_outgoing_call;
					break;

				case 2:
					imageId = R.drawable.ic_missed_call;
					break;
			}

			// build view
			((TextView)  tView.findViewById(R.id.tvName)).setText((c != null ? c.label : Utility.toNumber(cli.getContactNumber())));
			((TextView)  tView.findViewById(R.id.tvPhoneNumber)).setText(Utility.toNumber(cli.getContactNumber()));
			((TextView)  tView.findViewById(R.id.tvDate)).setText(callDate.get(Calendar.MONTH) + 1 + "/" + callDate.get(Calendar.DATE) + "/" + callDate.get(Calendar.YEAR));
			((TextView)  tView.findViewById(R.id.tvTime)).setText((callDate.get(Calendar.HOUR) == 0 ? 12 : callDate.get(Calendar.HOUR)) + ":" + String.format("%02d", callDate.get(Calendar.MINUTE)) + " " + callDate.getDisplayName(Calendar.AM_PM, Calendar.LONG, Locale.ENGLISH));
			((TextView)  tView.findViewById(R.id.tvDuration)).setText(((cli.callData.getDuration()) / 1000) + "s");
			((ImageView) tView.findViewById(R.id.ivDirection)).setImageResource(imageId);
			// Opens the call screen first, then places the call to this row's number.
			tView.findViewById(R.id.ibCall).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(v.getContext(), CallActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					v.getContext().startActivity(i);
					
					ZCoreManager.placeCall(cli.getContactNumber(), null);
				}
			});
			tView.findViewById(R.id.ibDelete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks act only while the button is visible; after a delete, the whole list
					// is rebuilt from the history ZCoreManager returns and then redrawn.
					if(v.getVisibility() ==  View.VISIBLE) {
						ZCoreManager.deleteCallHistoryItem(cli.callData);
						updateData(ZCoreManager.getCallHistory());
						notifyDataSetChanged();
					}
				}
			});
			
			// A recycled row takes the current delete state, whatever the row it showed last.
			tView.findViewById(R.id.ibDelete).setVisibility(showDelete ? View.VISIBLE : View.GONE);
		}

		return tView;
	}

	public void updateData(Call[] callArray) {
		clItems.clear();

		String lastDateString = "";
		int contactIndex = 0;

		// A header is added whenever the header text differs from the previous call's. Today and
		// Yesterday group every call of their day, while the later ranges include the date, so
		// each of those days gets its own header. A header text that comes back after a different
		// one gets a second header.
		for(Call c : callArray) {
			String dateString = getDateHeader(c.getDate());
			if(!lastDateString.equals(dateString)) {
				clItems.add(new HeaderItem(dateString));
				lastDateString = dateString;
			}
			clItems.add(new HistoryItem(c, contactIndex++));
		}
	}

	public String getDateHeader(Calendar date) {
		// Starts from the stored construction time cut to midnight, then steps the border back by
		// 1 day, then 1 more, then 4, then 7.
		dateBorder = (Calendar) defaultDateBorder.clone();
		dateBorder.set(Calendar.HOUR_OF_DAY, 0);
		dateBorder.set(Calendar.MINUTE, 0);
		dateBorder.set(Calendar.SECOND, 0);
		dateBorder.set(Calendar.MILLISECOND, 0);

		if((date == null) || (dateBorder == null)) {
			return "";
		}

		// default
		String dateText = date.get(Calendar.MONTH) + 1 + "/" + date.get(Calendar.DATE) + "/" + date.get(Calendar.YEAR);

		// day check
		if(date.after(dateBorder)) {
			return "Today";
		}

		// week check
		dateBorder.add(Calendar.DATE, -1);
		if(date.after(dateBorder)) {
			return "Yesterday";
		}

		dateBorder.add(Calendar.DATE, -1);
		if(date.after(dateBorder)) {
			return "This Week (" + dateText + ")";
		}

		// Example: a call three days before the adapter was made fails the today, yesterday and
		// two-days-ago borders. It passes this six-days-ago border and returns Last Week with its
		// date.
		dateBorder.add(Calendar.DATE, -4);
		if(date.after(dateBorder)) {
			return "Last Week (" + dateText + ")";
		}

		dateBorder.add(Calendar.DATE, -7);
		if(date.after(dateBorder)) {
			return "Two Weeks Ago (" + dateText + ")";
		}

		// older: plain date
		return dateText;
	}

	public boolean toggleDelete(ListView contactListView) {
		showDelete = !showDelete;

		// Only rows currently attached change here; header rows have no delete button, so
		// findViewById returns null and they are skipped.
		for(int i = 0; i < contactListView.getChildCount(); i++) {
			View v = contactListView.getChildAt(i).findViewById(R.id.ibDelete);
			if(v != null) {
				v.setVisibility(showDelete ? View.VISIBLE : View.GONE);
			}
		}

		return showDelete;
	}

	public boolean getDeleteState() {
		return this.showDelete;
	}
	
	public void setDeleteState(Boolean deleteState) {
		this.showDelete = deleteState;
	}
}
