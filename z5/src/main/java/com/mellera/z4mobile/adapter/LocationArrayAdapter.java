/*
 * Backs a spinner with an array of Location objects, one row for each array slot. Each row shows
 * the location's label and its formatted address. updateData swaps in a new array and tells the
 * spinner to redraw from it.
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

/**
 * The account's locations for a spinner, in the given order. A row's id is its location's id.
 */
public class LocationArrayAdapter extends BaseAdapter {
	private Location[] locations;
	private LayoutInflater liInflater;

	public LocationArrayAdapter(Context c, Location[] locationArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locations = locationArray;
	}

	@Override
	public int getCount() {
		return locations.length;
	}

	@Override
	public Object getItem(int position) {
		return locations[position];
	}

	@Override
	public long getItemId(int position) {
		return locations[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered; a reused view keeps its
			// layout, and both texts are set again below, so no text from an earlier location
			// stays.
			convertView = liInflater.inflate(R.layout.__location_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvName)).setText(locations[position].label);
		((TextView) convertView.findViewById(R.id.tvAddress)).setText(locations[position].getLocationString());
		return convertView;
	}

	public void updateData(Location[] locationArray) {
		locations = locationArray;
		notifyDataSetChanged();
	}
}
