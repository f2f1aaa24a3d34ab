/*
 * Shows a string array as a list with one single-text row per element.
 */
package com.mellera.z4mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.z4mobile.R;

public class ZipListAdapter extends BaseAdapter {
	String[] zipArray;
	private LayoutInflater liInflater;

	public ZipListAdapter(Context c, String[] stringArray) {
		liInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(stringArray);
	}

	@Override
	public int getCount() {
		return zipArray.length;
	}

	@Override
	public Object getItem(int position) {
		return zipArray[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, since the one text field is set again for each position.
		if (convertView == null) {
			convertView = liInflater.inflate(R.layout.__zip_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvZip)).setText(zipArray[position]);
		return convertView;
	}

	public void updateData(String[] stringArray) {
		// Keeps a reference to the given array rather than a copy, so getCount and getView read it
		// directly and changed elements show on the next redraw.
		zipArray = stringArray;
	}
}
