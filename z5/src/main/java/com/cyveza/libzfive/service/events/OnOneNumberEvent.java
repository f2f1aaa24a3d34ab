/*
 * Rebuilds the account's 1Number from the JSON text of an "incomingOneNumber" event for
 * onIncomingOneNumber, or passes the "updateFailed" message on to onUpdateFailed.
 */
package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.OneNumber;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnOneNumberEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("incomingOneNumber")) {
			try {
				onIncomingOneNumber(new OneNumber(new JSONObject(data.getString("oneNumber"))));
			} catch (JSONException e) {
				// Text that does not parse as JSON goes up as an unchecked exception, and no hook
				// is called.
				throw new IllegalStateException(e);
			}
		} else if (data.getString("reason").equals("updateFailed")) {
			onUpdateFailed(data.getString("message"));
		}
	}

	/** The account's 1Number, fetched or just saved. */
	public void onIncomingOneNumber(OneNumber oneNumber) {}
	public void onUpdateFailed(String message) {}
}
