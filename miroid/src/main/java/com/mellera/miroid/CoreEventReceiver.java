package com.mellera.miroid;

import org.json.JSONObject;

/**
 * An interface that represents a single generic callback of an event
 */
public interface CoreEventReceiver {
	/**
	 * Callback executed when the core send an event to one of the registered handlers
	 * 
	 * @param event the name of the event
	 * @param jsonDetail a JSONObject containing the details of the event
	 * @param rawEvent the JSON string received in response
	 */
	public void onEvent(String event, JSONObject jsonDetail, String rawEvent);
}
