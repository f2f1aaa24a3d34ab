package com.mellera.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The rows of a long-press menu dialog: each shows its name, and a row not enabled is greyed out
 * and cannot be chosen.
 */
public class MenuListAdapter extends ArrayAdapter<MenuListAdapter.MenuItemListAdapter> {

	public class MenuItemListAdapter {
		public String name;
		public boolean enabled;

		public MenuItemListAdapter(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public MenuListAdapter(Context context) {
		super(context, android.R.layout.select_dialog_item);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setEnabled(isEnabled(position));
		return view;
	}
}
