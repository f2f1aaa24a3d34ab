/*
 * Sorts contacts by label and lays them out as a flat list in which a letter header row comes
 * before each run of labels sharing an upper-cased first character. getView inflates a fresh
 * header or contact layout on every call. For contact rows it hides the remote icon on phone
 * contacts and the local icon on all others.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.adapter.framework.ContactItem;
import com.mellera.z4mobile.adapter.framework.HeaderItem;
import com.mellera.z4mobile.adapter.framework.ListItem;
import com.cyveza.libzfive.objects.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ContactListAdapter extends BaseAdapter {
	private ArrayList<ListItem> clItems = new ArrayList<>();
	private LayoutInflater liInflater;

	public ContactListAdapter(Context c, Contact[] contactsArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(contactsArray);
	}

	@Override
	public int getCount() {
		return clItems.size();
	}

	@Override
	public Object getItem(int position) {
		return clItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View tView;
		if(clItems.get(position) instanceof HeaderItem) {
			tView = liInflater.inflate(R.layout.__contact_header, null);

			HeaderItem cli = (HeaderItem) clItems.get(position);
			((TextView) tView.findViewById(R.id.tvName)).setText(cli.headerName);
		}
		else {
			// Because each row is a new view, both icons start visible, so hiding one is enough
			// and nothing needs resetting.
			tView = liInflater.inflate(R.layout.__contact_item, null);

			ContactItem cli = (ContactItem) clItems.get(position);
			if(cli.contact.isPhoneContact) {
				tView.findViewById(R.id.ivRemote).setVisibility(View.GONE);
			}
			else {
				tView.findViewById(R.id.ivLocal).setVisibility(View.GONE);
			}
			((TextView) tView.findViewById(R.id.tvName)).setText(cli.contact.label);
		}
		return tView;
	}

	public void updateData(Contact[] contactsArray) {
		clItems.clear();
		// Starts as char 0, so the first contact with a non-empty label always opens a header.
		// Example: alice, Bob and bart sort to alice, bart, Bob and give headers A and B.
		char firstLetter = 0;
		int contactIndex = 0;

		// Arrays.sort reorders the caller's array in place. Labels are compared upper-cased after
		// underscores are replaced, so letter case does not affect the order.
		Arrays.sort(contactsArray, new Comparator<Contact>() {
			public int compare(Contact entry1, Contact entry2) {
				String sortLeft = entry1.label;
				String sortRight = entry2.label;

				sortLeft = sortLeft.replace("_", "\0x00");
				sortRight = sortRight.replace("_", "\0x00");

				return (sortLeft.toUpperCase().compareTo(sortRight.toUpperCase()));
			}
        });

		for(Contact c : contactsArray) {
			// A contact with an empty label gets no header of its own.
			if(!c.label.isEmpty() && c.label.toUpperCase().charAt(0) != firstLetter) {
				firstLetter = c.label.toUpperCase().charAt(0);
				clItems.add(new HeaderItem(c.label.substring(0, 1).toUpperCase()));
			}
			clItems.add(new ContactItem(c, contactIndex++));
		}
	}
}
