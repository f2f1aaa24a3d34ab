/*
 * STAND-IN for the ZDial account server (see ZDialServer): the account's devices.
 */
package com.mellera.stubs.zdial;

import org.json.JSONObject;

/**
 * GET /devices: the devices of the caller's account.
 */
class DeviceApi {

	static void register(final ZDialServer server) {
		server.route("GET", "/devices", request ->
				new JSONObject().put("devices", ZDialState.publicDevices(request.session().account)));
	}
}
