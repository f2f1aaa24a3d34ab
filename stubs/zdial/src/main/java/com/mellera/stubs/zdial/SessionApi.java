/*
 * STAND-IN for the ZDial account server (see ZDialServer): login and logout.
 */
package com.mellera.stubs.zdial;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * POST /sessions {username, password[, phone_number]}: checks the password and answers with a
 * token and the account's devices. With a phone_number, which must be one of the account's Z5
 * numbers, the session is bound to it and the reply adds that "device" and the Mellera login of
 * the number ("mellera": {username, password}). A login sent with a session's token replaces that
 * session.
 * DELETE /sessions: ends the caller's session.
 */
class SessionApi {

	static void register(final ZDialServer server) {
		final ZDialState state = server.state;

		server.route("POST", "/sessions", request -> {
			JSONObject account = state.account(request.body.optString("username"));
			if (account == null || !account.getString("password").equals(request.body.optString("password")))
				throw new ZDialServer.Refusal(401, "Invalid username or password.");

			JSONObject device = null;
			String number = request.body.optString("phone_number", null);
			if (number != null) {
				JSONArray devices = account.getJSONArray("devices");
				for (int i = 0; i < devices.length(); i++) {
					JSONObject d = devices.getJSONObject(i);
					if (d.getString("phone_number").equals(number) && d.optBoolean("z5_number"))
						device = d;
				}
				if (device == null)
					throw new ZDialServer.Refusal(422, number + " is not a Z5 number of this account.");
			}

			if (request.token != null)
				state.sessions.remove(request.token);
			String token = UUID.randomUUID().toString();
			state.sessions.put(token, new ZDialState.Session(account, device));
			JSONObject reply = new JSONObject()
					.put("token", token)
					.put("devices", ZDialState.publicDevices(account));
			if (device != null) {
				reply.put("device", ZDialState.publicDevice(device));
				reply.put("mellera", new JSONObject()
						.put("username", device.getString("phone_number"))
						.put("password", device.getString("sip_password")));
			}
			return reply;
		});

		server.route("DELETE", "/sessions", request -> {
			request.session();
			state.sessions.remove(request.token);
			return new JSONObject();
		});
	}
}
