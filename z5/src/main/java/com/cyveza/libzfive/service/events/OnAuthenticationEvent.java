/*
 * Turns a fired event's Bundle into a call on one of two empty hooks, chosen by its "reason"
 * string. A listener overrides only what it needs.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnAuthenticationEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		// A Bundle without "reason" makes getString return null, so this comparison throws.
		if (data.getString("reason").equals("melleraAuthFailure")) {
			onMelleraAuthFailure();
		} else if (data.getString("reason").equals("noDevicesFound")) {
			onNoDevicesFound();
		}
	}

	public void onMelleraAuthFailure() {}
	public void onNoDevicesFound() {}
}
