package com.cyveza.libzfive.service.events;

import android.os.Bundle;
import android.os.Parcelable;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Location;

import java.util.Arrays;

public abstract class OnLocationEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		String reason = data.getString("reason");
		if (reason.equals("receivedLocations")) {
			Parcelable[] list = data.getParcelableArray("locations");
			onReceivedLocations(Arrays.copyOf(list, list.length, Location[].class));
		} else if (reason.equals("serverRequestingVerify")) {
			onServerRequestingVerify((Location) data.getParcelable("location"));
		} else if (reason.equals("addressUpdateFailed")) {
			onAddressUpdateFailed(data.getStringArray("errors"));
		} else if (reason.equals("addressUpdateSuccess")) {
			onAddressUpdateSuccess();
		} else if (reason.equals("addressAddSuccess")) {
			onAddressAddSuccess();
		}
	}

	public void onReceivedLocations(Location[] locations) {}

	/**
	 * The server could not verify a new or changed address: l is the address it proposes, corrected
	 * where it could; sent again with failureCount 1, it is taken as the user confirmed it.
	 */
	public void onServerRequestingVerify(Location l) {}
	public void onAddressUpdateFailed(String[] errors) {}
	public void onAddressUpdateSuccess() {}
	public void onAddressAddSuccess() {}
}
