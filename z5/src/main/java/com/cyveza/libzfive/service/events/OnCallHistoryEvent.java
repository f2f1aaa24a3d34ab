package com.cyveza.libzfive.service.events;

import android.os.Bundle;

import com.cyveza.libzfive.GenericEvent;
import com.cyveza.libzfive.objects.Call;

public abstract class OnCallHistoryEvent implements GenericEvent {

	public void onFired(Bundle data, ClassLoader packageClassLoader) {
		if (packageClassLoader != null)
			data.setClassLoader(packageClassLoader);
		if (data.getString("reason").equals("callHistorySynced")) {
			onCallHistorySynced();
		} else if (data.getString("reason").equals("callHistory")) {
			onCallHistory((Call[]) data.getSerializable("calls"));
		}
	}

	/** The core has synced its history with the server. */
	public void onCallHistorySynced() {}
	/** The history, oldest call first. */
	public void onCallHistory(Call[] calls) {}
}
