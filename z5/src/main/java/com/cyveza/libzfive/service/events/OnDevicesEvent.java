package com.cyveza.libzfive.service.events;

import android.os.Bundle;
import android.os.Parcelable;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Device;

import java.util.Arrays;

public abstract class OnDevicesEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("listReceived")) {
			Parcelable[] list = data.getParcelableArray("devices");
			Device[] devices = Arrays.copyOf(list, list.length, Device[].class);
			if (devices.length == 0)
				onEmptyList();
			else
				onListReceived(devices, data.getBoolean("isLogin"));
		} else if (data.getString("reason").equals("listUpdated")) {
			onListUpdated(data.getBoolean("success"), data.getStringArray("messages"));
		}
	}

	/**
	 * isLogin: the list came from a login without a number, to choose one from. A listener
	 * overrides one of the two forms; this one hands the list on to the shorter one.
	 */
	public void onListReceived(Device[] devices, boolean isLogin) {
		onListReceived(devices);
	}
	public void onListReceived(Device[] devices) {}
	public void onEmptyList() {}

	/**
	 * The answer to updateDevice; messages: the server's reasons when it refused.
	 */
	public void onListUpdated(boolean success, String[] messages) {}
}
