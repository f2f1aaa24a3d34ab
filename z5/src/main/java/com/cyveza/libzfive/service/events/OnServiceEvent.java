/*
 * Tells listeners that the service started or was killed, by mapping the event's "reason" onto one
 * of two hooks that do nothing until overridden.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnServiceEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("serviceStarted")) {
			onServiceStarted();
		} else if (data.getString("reason").equals("serviceKilled")) {
			onServiceKilled();
		}
	}

	public void onServiceStarted() {}
	public void onServiceKilled() {}
}
