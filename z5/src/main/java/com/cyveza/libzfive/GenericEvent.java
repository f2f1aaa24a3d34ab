package com.cyveza.libzfive;

import android.os.Bundle;

/**
 * A listener given to ZCoreManager.addEventListener. Each event arrives as a Bundle whose "reason"
 * (or "response") names it; the On*Event classes decode it here into their callbacks.
 */
public interface GenericEvent {
	void onFired(Bundle data, ClassLoader packageClassLoader);
}
