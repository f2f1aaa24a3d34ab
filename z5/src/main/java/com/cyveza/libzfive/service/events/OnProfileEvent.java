/*
 * Rebuilds a Profile from the JSON text of a "profileFetch" event for profileFetch. It also passes
 * a "profileUpdate" event's success flag and reasons to profileUpdate. Other reasons are ignored.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnProfileEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("profileFetch")) {
			try {
				profileFetch(new Profile(new JSONObject(data.getString("profile"))));
			} catch (JSONException e) {
				// Unparseable profile JSON is rethrown unchecked, so profileFetch never sees a
				// partial Profile.
				throw new IllegalStateException(e);
			}
		} else if (data.getString("reason").equals("profileUpdate")) {
			// getBoolean gives false when "success" is missing.
			profileUpdate(data.getBoolean("success"), data.getStringArray("reasons"));
		}
	}

	public void profileFetch(Profile profile) {}

	/**
	 * reasons: the server's messages when it refused the update (none after a network failure).
	 */
	public void profileUpdate(boolean success, String[] reasons) {}
}
