/*
 * Passes the core's version and build from a "melleraVersion" event to melleraVersion. Events with
 * any other reason are ignored.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;

public abstract class OnInformationEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		// A missing "version" or "build" key reaches the hook as null.
		if (data.getString("reason").equals("melleraVersion")) {
			melleraVersion(data.getString("version"), data.getString("build"));
		}
	}

	/** The Mellera core's version and build number. */
	public void melleraVersion(String version, String buildString) {}
}
