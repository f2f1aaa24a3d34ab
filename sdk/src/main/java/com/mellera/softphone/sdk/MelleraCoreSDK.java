package com.mellera.softphone.sdk;

import com.mellera.softphone.core.MelleraCoreJNI;

/**
 * <h3>Main API class of the Mellera SDK.</h3>
 * Obtained from {@link MelleraSDK#getMelleraCoreSDK()}; it hands every call on to the native core.
 */
public final class MelleraCoreSDK {

	private MelleraCoreJNI coreJNI_;

	public MelleraCoreSDK(MelleraCoreJNI coreJNI) {
		coreJNI_ = coreJNI;
	}

	/**
	 * @return The appID that the core gives this listener.
	 */
	public int registerListener(MelleraCoreSDKListener listener) {
		return coreJNI_.registerListener(listener);
	}

	/**
	 * @param command A JSON command.
	 */
	public void processCommand(String command) {
		coreJNI_.processCommand(command);
	}

	/**
	 * @return true if the core runs.
	 */
	public boolean start() {
		return coreJNI_.start();
	}
}
