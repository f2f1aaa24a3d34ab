/*
 * Lists Bluetooth devices, each with its name and a status line. getLabel uses the stored context
 * to ask FireflyScanner for the thread tied to each device. A live thread shows Connected whatever
 * the bond state; otherwise the bond state picks the label.
 */
package com.mellera.z4mobile.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.cyveza.firefly.FireflyScanner;
import com.cyveza.firefly.FireflyThread;

import java.util.ArrayList;
import java.util.List;

public class FireflyDevicesAdapter extends BaseAdapter {
	/**
	 * Holds its own list of the device references, so later changes to a list passed to updateData
	 * don't show until updateData runs again.
	 */
	private ArrayList<BluetoothDevice> mItems = new ArrayList<BluetoothDevice>();
	private Context mContext;
	private LayoutInflater mInflater;

	public FireflyDevicesAdapter(Context c) {
		this(c, new ArrayList<BluetoothDevice>());
	}

	public FireflyDevicesAdapter(Context c, List<BluetoothDevice> devices) {
		mContext = c;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateData(devices);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row as it is, since both text fields are set again below for every
		// position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_firefly, null);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(mItems.get(position).getName());
		((TextView) convertView.findViewById(R.id.status)).setText(getLabel(mItems.get(position)));
		return convertView;
	}

	public void updateData(List<BluetoothDevice> devices) {
		mItems.clear();

		for (BluetoothDevice c : devices) {
			mItems.add(c);
		}
	}

	private String getLabel(BluetoothDevice device) {
		String s;
		FireflyThread thread = FireflyScanner.getInstance(mContext).getThreadForDevice(device);
		if (thread != null && thread.isAlive()) {
			s = "Connected";
		} else {
			// Maps the three bond states to pairing, ready and tap-to-pair text; any other value
			// shows Unknown.
			int bond = device.getBondState();
			switch (bond) {
				case BluetoothDevice.BOND_BONDING:
					s = "Pairing...";
					break;
				case BluetoothDevice.BOND_BONDED:
					s = "Ready";
					break;
				case BluetoothDevice.BOND_NONE:
					s = "Available - Tap to Pair";
					break;
				default:
					s = "Unknown";
			}
		}
		return s;
	}
}
