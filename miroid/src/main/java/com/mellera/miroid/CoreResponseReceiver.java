package com.mellera.miroid;

import org.json.JSONObject;

/**
 *
 * An interface that represents a single generic callback of a response from the core
 */
public interface CoreResponseReceiver {
	/**
	 * 
	 * Callback executed when a response is received from the core
	 * 
	 * @param command the name of the command executed and corresponding to this response
	 * @param seqNum the sequence number of the execution of the command
	 * @param jsonResult a JSONObject containing the result returned by the core
	 * @param rawResponse the JSON string received in response
	 */
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse);

}
