package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnErrorEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("error")) {
			onError(data.getString("method"), data.getStringArray("reasons"));
		}
	}

	/**
	 * method: the ZDialCall's name (ZDialCall.toString()) that the server refused; reasons: the
	 * server's messages.
	 */
	public void onError(String method, String[] reasons) {}
}
