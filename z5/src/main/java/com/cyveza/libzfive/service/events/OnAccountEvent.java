package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnAccountEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("accountCreated")) {
			accountCreated();
		} else if (data.getString("reason").equals("accountNotCreated")) {
			accountNotCreated(data.getString("message"), data.getString("address"));
		}
	}

	public void accountCreated() {}

	/**
	 * The server could not verify the address: addressJson is the address it proposes (a Location's
	 * JSON), corrected where it could, for the user to confirm.
	 */
	public void accountNotCreated(String reason, String addressJson) {}
}
