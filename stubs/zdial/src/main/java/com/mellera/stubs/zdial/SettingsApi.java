/*
 * STAND-IN for the ZDial account server (see ZDialServer): the profile, the devices' settings and
 * the 1Number, seeded from settings-data.json.
 */
package com.mellera.stubs.zdial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * GET /profile: the caller's profile with its username. PUT /profile {profile}: checks and stores
 * it; a non-empty password (with its confirmation) becomes the account's password.
 * PUT /devices/{id} {device}: checks and stores an editable device's settings (a Z5 number is
 * editable and may join the 1Number unless its "editable" / "one_number" say otherwise); its
 * address is verified as its location is.
 * GET /one_number, PUT /one_number {one_number}: the account's 1Number ("primary", three
 * "members": ids of its 1Number devices, "" for none; "enabled"; "flasher" 0 or 1).
 * A check that fails refuses with 422 and every reason.
 */
class SettingsApi {

	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static final String NUMBER = "[0-9]{10}";
	private static final String IP = "((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";

	static void register(final ZDialServer server) throws IOException {
		try (InputStream in = SettingsApi.class.getResourceAsStream("/settings-data.json")) {
			seed(server.state, new JSONObject(ZDialServer.read(in)));
		} catch (JSONException e) {
			throw new IOException("settings-data.json: " + e.getMessage());
		}
		final ZDialState state = server.state;

		server.route("GET", "/profile", request ->
				new JSONObject().put("profile", profile(request.session().account)));

		server.route("PUT", "/profile", request -> {
			JSONObject account = request.session().account;
			JSONObject p = request.body.getJSONObject("profile");
			List<String> errors = new ArrayList<>();
			check(errors, !p.optString("first_name").trim().isEmpty(), "First name can't be blank.");
			check(errors, !p.optString("last_name").trim().isEmpty(), "Last name can't be blank.");
			String username = p.optString("username").trim();
			JSONObject other = state.account(username);
			check(errors, !username.isEmpty(), "Username can't be blank.");
			check(errors, other == null || other == account, "Username has already been taken.");
			check(errors, p.optString("email").matches(EMAIL), "Email is invalid.");
			check(errors, p.optString("sms_number").isEmpty() ? !p.optBoolean("sms_enabled") : p.optString("sms_number").matches(NUMBER),
					"SMS number must be 10 digits.");
			check(errors, p.optInt("security_question_id") >= 1 && p.optInt("security_question_id") <= 5, "Security question is invalid.");
			check(errors, !p.optString("security_answer_value").trim().isEmpty(), "Security answer can't be blank.");
			String password = p.optString("password");
			if (!password.isEmpty()) {
				check(errors, password.length() >= 6, "Password is too short (minimum is 6 characters).");
				check(errors, password.equals(p.optString("password_confirmation")), "Password confirmation doesn't match Password.");
			}
			refuseIf(errors);

			JSONObject stored = account.getJSONObject("profile");
			for (String key : new String[] {"first_name", "last_name", "email", "sms_number", "security_question_id",
					"security_answer_value", "wants_newsletter", "sms_enabled"})
				stored.put(key, p.get(key));
			account.put("username", username);
			if (!password.isEmpty())
				account.put("password", password);
			return new JSONObject().put("profile", profile(account));
		});

		server.route("PUT", "/devices/{id}", request -> {
			JSONObject account = request.session().account;
			JSONObject device = null;
			JSONArray devices = account.getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++)
				if (devices.getJSONObject(i).getInt("id") == request.intArg("id"))
					device = devices.getJSONObject(i);
			if (device == null)
				throw new ZDialServer.Refusal(404, "Not found.");
			if (!device.optBoolean("editable", device.optBoolean("z5_number")))
				throw new ZDialServer.Refusal(403, "This number can't be changed.");
			JSONObject d = request.body.getJSONObject("device");
			List<String> errors = new ArrayList<>();
			int vcoType = d.optInt("vco_type");
			String callback = d.optString("vco_callback");
			JSONObject location = null;
			JSONArray locations = account.getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++)
				if (locations.getJSONObject(i).getInt("id") == d.optInt("location_id"))
					location = locations.getJSONObject(i);
			check(errors, location != null, "Please choose one of your locations.");
			check(errors, vcoType == 1 || vcoType == 2, "Service type is invalid.");
			check(errors, callback.isEmpty() ? vcoType != 2 : callback.matches(NUMBER), "VCO callback must be a 10-digit number.");
			check(errors, d.optInt("language_preference") == 1 || d.optInt("language_preference") == 2, "Language is invalid.");
			String ip = blank(d.optString("zconnect_ip_address"));
			check(errors, ip.isEmpty() || ip.matches(IP), "zConnect address is not a valid IP address.");
			for (String list : new String[] {"zalert_contacts", "mymail_contacts"}) {
				JSONArray emails = d.optJSONArray(list);
				for (int i = 0; emails != null && i < emails.length(); i++)
					check(errors, emails.optString(i).matches(EMAIL), emails.optString(i) + " is not a valid e-mail address.");
			}
			refuseIf(errors);

			for (String key : new String[] {"location_id", "vco_type", "vco_callback", "answering_greeting", "language_preference",
					"sms_enabled", "zalert_contacts", "mymail_contacts"})
				device.put(key, d.opt(key));
			device.put("zconnect_ip_address", ip.isEmpty() ? JSONObject.NULL : ip);
			device.put("mcs_address_verified", location.optBoolean("verified"));
			return new JSONObject().put("device", ZDialState.publicDevice(device));
		});

		server.route("GET", "/one_number", request ->
				new JSONObject().put("one_number", oneNumber(request.session().account)));

		server.route("PUT", "/one_number", request -> {
			JSONObject account = request.session().account;
			JSONObject o = request.body.getJSONObject("one_number");
			List<String> ids = new ArrayList<>();
			ids.add(blank(o.optString("primary")));
			JSONArray members = o.optJSONArray("members");
			for (int i = 0; i < 3; i++)
				ids.add(blank(members == null ? "" : members.optString(i)));
			List<String> errors = new ArrayList<>();
			List<String> seen = new ArrayList<>();
			for (String id : ids) {
				if (id.isEmpty())
					continue;
				check(errors, oneNumberDevice(account, id), id + " is not a 1Number line of this account.");
				check(errors, !seen.contains(id), "A number can be used only once.");
				seen.add(id);
			}
			check(errors, !ids.get(0).isEmpty() || (seen.isEmpty() && !o.optBoolean("enabled")),
					"Please set your Primary Number to activate this 1Number feature.");
			check(errors, o.optInt("flasher") == 0 || o.optInt("flasher") == 1, "Flasher is invalid.");
			refuseIf(errors);

			JSONObject stored = new JSONObject()
					.put("primary", ids.get(0))
					.put("members", new JSONArray(ids.subList(1, 4)))
					.put("enabled", o.optBoolean("enabled"))
					.put("flasher", o.optInt("flasher"));
			account.put("one_number", stored);
			return new JSONObject().put("one_number", stored);
		});
	}

	/** Joins each device's settings and each account's 1Number to the accounts. */
	private static void seed(ZDialState state, JSONObject seed) throws JSONException {
		for (int i = 0; i < state.accounts.length(); i++) {
			JSONObject account = state.accounts.getJSONObject(i);
			JSONArray devices = account.getJSONArray("devices");
			for (int d = 0; d < devices.length(); d++) {
				JSONObject device = devices.getJSONObject(d);
				JSONObject settings = seed.getJSONObject("devices").optJSONObject(device.getString("id"));
				for (Iterator<String> keys = settings == null ? null : settings.keys(); keys != null && keys.hasNext(); ) {
					String key = keys.next();
					device.put(key, settings.get(key));
				}
			}
			account.putOpt("one_number", seed.getJSONObject("one_number").optJSONObject(account.getString("username")));
		}
	}

	/** The account's 1Number; none set for an account that has none yet. */
	private static JSONObject oneNumber(JSONObject account) throws JSONException {
		if (!account.has("one_number"))
			account.put("one_number", new JSONObject("{primary: '', members: ['', '', ''], enabled: false, flasher: 0}"));
		return account.getJSONObject("one_number");
	}

	private static JSONObject profile(JSONObject account) throws Exception {
		return new JSONObject(account.getJSONObject("profile").toString()).put("username", account.getString("username"));
	}

	private static boolean oneNumberDevice(JSONObject account, String id) throws Exception {
		JSONArray devices = account.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++)
			if (devices.getJSONObject(i).getString("id").equals(id)
					&& devices.getJSONObject(i).optBoolean("one_number", devices.getJSONObject(i).optBoolean("z5_number")))
				return true;
		return false;
	}

	/** "", "null" and "0" stand for none. */
	private static String blank(String value) {
		return value.equals("null") || value.equals("0") ? "" : value.trim();
	}

	private static void check(List<String> errors, boolean ok, String reason) {
		if (!ok && !errors.contains(reason))
			errors.add(reason);
	}

	private static void refuseIf(List<String> errors) throws ZDialServer.Refusal {
		if (!errors.isEmpty())
			throw new ZDialServer.Refusal(422, errors.toArray(new String[0]));
	}
}
