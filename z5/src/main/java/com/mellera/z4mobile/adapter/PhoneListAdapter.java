/*
 * Shows devices sorted by friendly name, each row with the name and the phone number formatted
 * through Utility.toNumber.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.utility.Utility;
import com.cyveza.libzfive.objects.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PhoneListAdapter extends BaseAdapter {
	private ArrayList<Device> clItems = new ArrayList<>();
	private LayoutInflater liInflater;

	public PhoneListAdapter(Context c, Device[] deviceArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(deviceArray);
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
		// Recycled rows are reused as they are, because both fields are overwritten for every
		// position.
		if (convertView == null) {
			convertView = liInflater.inflate(R.layout.__phone_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvName)).setText(clItems.get(position).friendlyName);
		((TextView) convertView.findViewById(R.id.tvNumber)).setText(Utility.toNumber(clItems.get(position).phoneNumber));
		return convertView;
	}

	public void updateData(Device[] deviceArray) {
		clItems.clear();
		
		// The array is sorted in place, so the caller sees the new order. Names are compared
		// upper-cased, and names that are then equal keep their input order, since Arrays.sort on
		// objects is stable.
		Arrays.sort(deviceArray, new Comparator<Device>() {
			public int compare(Device entry1, Device entry2) {
				return (entry1.friendlyName.toUpperCase().compareTo(entry2.friendlyName.toUpperCase()));
			}
		});
		
		// Copies the references into the adapter's own list, which getCount and getView read
		// instead of the array.
		for(Device c : deviceArray) {
			clItems.add(c);
		}
	}
}
