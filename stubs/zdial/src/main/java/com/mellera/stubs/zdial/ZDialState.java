/*
 * STAND-IN for the ZDial account server (see ZDialServer): its in-memory state, seeded from
 * zdial-data.json in this module's resources.
 */
package com.mellera.stubs.zdial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The accounts as the data file holds them (JSON objects, changed in place): "username",
 * "password", "profile", "devices" (each with "id", "phone_number", "friendly_name", the flags and
 * the Mellera "sip_password", which only a login with that number hands out). Sessions map a
 * token to an account and the number it logged in with.
 */
public class ZDialState {

	public static class Session {
		public final JSONObject account;
		/** The device of the number logged in with, or null after a login without one. */
		public final JSONObject device;

		Session(JSONObject account, JSONObject device) {
			this.account = account;
			this.device = device;
		}
	}

	public final JSONArray accounts;
	public final Map<String, Session> sessions = new HashMap<>();

	public ZDialState(JSONObject data) throws JSONException {
		this.accounts = data.getJSONArray("accounts");
	}

	public static ZDialState seeded() throws IOException {
		try (InputStream in = ZDialState.class.getResourceAsStream("/zdial-data.json")) {
			return new ZDialState(new JSONObject(ZDialServer.read(in)));
		} catch (JSONException e) {
			throw new IOException("zdial-data.json: " + e.getMessage());
		}
	}

	public JSONObject account(String username) {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.optJSONObject(i);
			if (a.optString("username").equals(username))
				return a;
		}
		return null;
	}

	/** A device as the server shows it: without its Mellera password. */
	public static JSONObject publicDevice(JSONObject device) throws JSONException {
		JSONObject d = new JSONObject(device.toString());
		d.remove("sip_password");
		return d;
	}

	public static JSONArray publicDevices(JSONObject account) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray devices = account.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++)
			list.put(publicDevice(devices.getJSONObject(i)));
		return list;
	}
}
