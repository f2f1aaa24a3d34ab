package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Device;
import com.cyveza.libzfive.objects.UserToken;

public abstract class OnStateEvent implements GenericEvent {
	/**
	 * Why a login ended. Screens get the ordinal (AuthActivity's "deauth_reason"): the user's own
	 * logout comes first, as it needs no alert.
	 */
	public enum DeauthEvent {
		DEAUTH_LOGOUT,
		DEAUTH_MELLERA_FAILED,
		DEAUTH_MELLERA_SEIZED,
		DEAUTH_NETWORK_FAILURE
	}

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("currentState")) {
			currentState(data.getBoolean("isAuthedZDial"), data.getBoolean("isAuthedMellera"), data.getBoolean("isReady"),
					data.getBoolean("isLoggingInToZDial"), (UserToken) data.getSerializable("user"), (Device) data.getParcelable("device"));
		} else if (data.getString("reason").equals("deauth")) {
			deauthEvent(DeauthEvent.valueOf(data.getString("deauthEvent")));
		}
	}

	/**
	 * A listener overrides one of the two forms; this one hands the state on to the shorter one.
	 */
	public void currentState(boolean isAuthedZDial, boolean isAuthedMellera, boolean isReady, boolean isLoggingInToZDial, UserToken user, Device device) {
		currentState(isAuthedZDial, isAuthedMellera, isReady, user, device);
	}
	public void currentState(boolean isAuthedZDial, boolean isAuthedMellera, boolean isReady, UserToken user, Device device) {}
	public void deauthEvent(DeauthEvent deauthEvent) {}
}
