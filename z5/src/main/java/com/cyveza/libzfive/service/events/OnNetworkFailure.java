/*
 * Hands the resource named in a "networkTimeout" event to networkTimeout, which does nothing
 * unless overridden. Any other reason is dropped.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnNetworkFailure implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("networkTimeout")) {
			networkTimeout(data.getString("resource"));
		}
	}

	/**
	 * resource: the ZDialCall that got no answer from the server.
	 */
	public void networkTimeout(String resource) {}
}
