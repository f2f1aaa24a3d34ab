package com.cyveza.libzfive.service.events;

import android.os.Bundle;
import android.os.Parcelable;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Contact;

import java.util.Arrays;

public abstract class OnAddressBookEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		String reason = data.getString("reason");
		if (reason.equals("contactList")) {
			Parcelable[] list = data.getParcelableArray("contacts");
			onContactList(Arrays.copyOf(list, list.length, Contact[].class),
					data.getBoolean("melleraCacheUsed"), data.getBoolean("phoneCacheUsed"));
		} else if (reason.equals("updateSuccess")) {
			onUpdateSuccess();
		} else if (reason.equals("avatarUpdated")) {
			onAvatarUpdated();
		}
	}

	/**
	 * The address book, with the phone's contacts when they were asked for. melleraCacheUsed: the
	 * server's entries came from the cache; phoneCacheUsed: the phone's contacts did.
	 */
	public void onContactList(Contact[] contacts, boolean melleraCacheUsed, boolean phoneCacheUsed) {}
	/** An entry was added, changed or deleted. */
	public void onUpdateSuccess() {}
	/** An entry's avatar was uploaded or removed. */
	public void onAvatarUpdated() {}
}
