package com.mellera.softphone.sdk;

/**
 * Receives what the core sends: events and the responses to commands. The first argument is the
 * event or command name, the second the whole JSON message.
 */
public interface MelleraCoreSDKListener {

	void onEvent(String event, String json);

	void onResponse(String command, String json);
}
