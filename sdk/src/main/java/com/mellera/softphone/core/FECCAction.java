package com.mellera.softphone.core;

/**
 * Far-end camera control actions, sent with sendFECC.
 */
public enum FECCAction {
	FECC_ACTION_LEFT,
	FECC_ACTION_RIGHT,
	FECC_ACTION_UP,
	FECC_ACTION_DOWN,
	FECC_ACTION_ZOOMIN,
	FECC_ACTION_ZOOMOUT,
	FECC_ACTION_FOCUSIN,
	FECC_ACTION_FOCUSOUT;

	/**
	 * @return The action's value in the sendFECC command: LEFT, RIGHT, UP, DOWN, ZOOMIN, ZOOMOUT,
	 * FOCUSIN, FOCUSOUT.
	 */
	public static String toString(FECCAction action) {
		return action.name().substring("FECC_ACTION_".length());
	}
}
