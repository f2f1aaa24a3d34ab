/*
 * The constructor gets an inflater and fills the list through updateData, which sorts the given
 * locations and copies them in order. getView then binds each row's label and location string,
 * reusing a recycled view when one is passed in.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.cyveza.libzfive.objects.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists locations sorted by label, ignoring case. Every row reports id 0.
 */
public class AddressListAdapter extends BaseAdapter {
	private ArrayList<Location> clItems = new ArrayList<>();
	private LayoutInflater liInflater;
	
	public AddressListAdapter(Context c, Location[] locationArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(locationArray);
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
		if (convertView == null) {
			// A recycled view is rebound in place, so both text fields are set on every call.
			convertView = liInflater.inflate(R.layout.__location_item, null); 
		}
		((TextView) convertView.findViewById(R.id.tvName)).setText(clItems.get(position).label);
		((TextView) convertView.findViewById(R.id.tvAddress)).setText(clItems.get(position).getLocationString());
		return convertView;
	}

	public void updateData(Location[] locationArray) {
		// Clearing first makes each call replace the list instead of appending to it.
		clItems.clear();
		
		// Sorts the caller's array in place, so the caller sees the new order too. A null label
		// throws here.
		Arrays.sort(locationArray, new Comparator<Location>() {
			public int compare(Location entry1, Location entry2) {
				// Labels "apple" and "Banana" compare as "APPLE" and "BANANA", so apple sorts
				// first, though plain compareTo would put "Banana" first.
				return (entry1.label.toUpperCase().compareTo(entry2.label.toUpperCase()));
			}
		});
		
		for(Location c : locationArray) {
			clItems.add(c);
		}
	}
}
