/*
 * STAND-IN for the ZDial account server (see ZDialServer): sign-up, the account's (E911) locations
 * and getting a number, with the data of signup-data.json.
 */
package com.mellera.stubs.zdial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * POST /customers {first_name, last_name, username, password, password_confirmation, email,
 *   email_confirmation, sms_number, sms_agree, security_question (index in the data file's list),
 *   security_answer_value, address, promo_code, terms, newsletter}: refuses missing or mismatched
 *   fields (422, a reason each); an address to confirm answers {"status": "ADDRESS", "message",
 *   "address"}; else stores the account, the address as its location "Home", and answers
 *   {"status": "CREATED"}.
 * GET /locations: the caller's locations.
 * POST /locations, PUT /locations/{id} (a location): refuses missing fields (422); an address to
 *   confirm answers {"status": "VERIFY", "location"}; else stores it, {"status": "SAVED"}.
 * GET /locations/{id}/area_codes: {"status": "AREACODES", "area_codes"} of the free numbers in the
 *   location's state, or {"status": "UNAVAILABLE"}.
 * POST /locations/{id}/numbers {area_code}: gives the account a free number of that area code as a
 *   Z5 device at the location, {"status": "ORDERED", "message"}, or {"status": "UNAVAILABLE"}.
 *
 * An address is {"street": [line 1, line 2], "city", "state", "zip", "failure_count"}. It is
 * verified when the data file knows its street at its ZIP code and it is written as the file writes
 * it: upper case, short suffixes and directions, the ZIP code's city and state. Otherwise, sent with
 * failure_count 0, it comes back to confirm: corrected where the file knows the street, as sent
 * where not. Sent with failure_count 1 it is taken as it is, verified or not.
 */
class SignupApi {

	private static final String[][] SHORT = {{"STREET", "ST"}, {"AVENUE", "AVE"}, {"ROAD", "RD"}, {"DRIVE", "DR"},
			{"BOULEVARD", "BLVD"}, {"LANE", "LN"}, {"NORTH", "N"}, {"SOUTH", "S"}, {"EAST", "E"}, {"WEST", "W"}};

	static void register(final ZDialServer server) throws IOException {
		final ZDialState state = server.state;
		final JSONObject zips, seeded;
		final JSONArray free, promoCodes;
		final int questions;
		try (InputStream in = SignupApi.class.getResourceAsStream("/signup-data.json")) {
			JSONObject data = new JSONObject(ZDialServer.read(in));
			zips = data.getJSONObject("zips");
			seeded = data.getJSONObject("locations");
			free = data.getJSONArray("free_numbers");
			promoCodes = data.getJSONArray("promo_codes");
			questions = data.getJSONArray("security_questions").length();
			// Each account keeps its locations; its devices learn theirs.
			for (int i = 0; i < state.accounts.length(); i++) {
				JSONObject account = state.accounts.getJSONObject(i);
				JSONArray locations = seeded.optJSONArray(account.getString("username"));
				account.put("locations", locations == null ? new JSONArray() : locations);
				for (int j = 0; locations != null && j < locations.length(); j++) {
					JSONObject l = locations.getJSONObject(j);
					JSONArray at = (JSONArray) l.remove("devices");
					JSONArray devices = account.getJSONArray("devices");
					for (int k = 0; k < devices.length(); k++)
						if (contains(at, devices.getJSONObject(k).optString("id")))
							devices.getJSONObject(k).put("location_id", l.getInt("id"));
				}
			}
		} catch (JSONException e) {
			throw new IOException("signup-data.json: " + e.getMessage());
		}
		// The next id of a new location or device.
		final int[] nextId = {1000};

		server.route("POST", "/customers", request -> {
			JSONObject b = request.body;
			JSONObject address = b.optJSONObject("address") == null ? new JSONObject() : b.getJSONObject("address");
			List<String> errors = new ArrayList<>();
			required(b, errors, "first_name", "First name", "last_name", "Last name", "username", "Username",
					"password", "Password", "email", "E-mail", "security_answer_value", "Security answer");
			String username = b.optString("username");
			if (state.account(username) != null)
				errors.add("The username " + username + " is already taken.");
			if (!b.optString("password").equals(b.optString("password_confirmation")))
				errors.add("The passwords do not match.");
			if (!b.optString("email").equals(b.optString("email_confirmation")))
				errors.add("The e-mail addresses do not match.");
			if (b.optInt("sms_agree") == 1 && b.optString("sms_number").trim().isEmpty())
				errors.add("A mobile number is required for text messages.");
			int question = b.optInt("security_question", -1);
			if (question < 0 || question >= questions)
				errors.add("Please choose a security question.");
			String promo = b.optString("promo_code").trim();
			if (!promo.isEmpty() && !contains(promoCodes, promo))
				errors.add("The promo code " + promo + " is not valid.");
			if (b.optInt("terms") != 1)
				errors.add("The terms must be accepted.");
			addressErrors(address, errors);
			if (!errors.isEmpty())
				throw new ZDialServer.Refusal(422, errors.toArray(new String[0]));

			JSONObject proposal = check(zips, address);
			if (proposal != null)
				return new JSONObject().put("status", "ADDRESS")
						.put("message", "Please confirm the address.").put("address", proposal);
			state.accounts.put(new JSONObject()
					.put("username", username)
					.put("password", b.getString("password"))
					.put("profile", new JSONObject()
							.put("first_name", b.getString("first_name")).put("last_name", b.getString("last_name"))
							.put("email", b.getString("email")).put("sms_number", b.optString("sms_number"))
							.put("security_question_id", question + 1)
							.put("security_answer_value", b.getString("security_answer_value"))
							.put("wants_newsletter", b.optInt("newsletter") == 1)
							.put("sms_enabled", b.optInt("sms_agree") == 1))
					.put("promo_code", promo)
					.put("devices", new JSONArray())
					.put("locations", new JSONArray().put(stored(nextId[0]++, address.put("label", "Home")))));
			return new JSONObject().put("status", "CREATED");
		});

		server.route("GET", "/locations", request ->
				new JSONObject().put("locations", request.session().account.getJSONArray("locations")));

		server.route("POST", "/locations", request -> {
			JSONArray locations = request.session().account.getJSONArray("locations");
			JSONObject proposal = checkLocation(zips, request.body);
			if (proposal != null)
				return new JSONObject().put("status", "VERIFY").put("location", proposal);
			locations.put(stored(nextId[0]++, request.body));
			return new JSONObject().put("status", "SAVED");
		});

		server.route("PUT", "/locations/{id}", request -> {
			JSONArray locations = request.session().account.getJSONArray("locations");
			int id = request.intArg("id");
			int index = locations.length();
			while (--index >= 0 && locations.getJSONObject(index).getInt("id") != id)
				;
			if (index < 0)
				throw new ZDialServer.Refusal(404, "Not found.");
			JSONObject proposal = checkLocation(zips, request.body);
			if (proposal != null)
				return new JSONObject().put("status", "VERIFY").put("location", proposal);
			locations.put(index, stored(id, request.body));
			return new JSONObject().put("status", "SAVED");
		});

		server.route("GET", "/locations/{id}/area_codes", request -> {
			JSONObject location = location(request.session().account, request.intArg("id"));
			TreeSet<String> codes = new TreeSet<>();
			for (int i = 0; i < free.length(); i++)
				if (free.getJSONObject(i).getString("state").equalsIgnoreCase(location.getString("state").trim()))
					codes.add(free.getJSONObject(i).getString("phone_number").substring(0, 3));
			if (codes.isEmpty())
				return new JSONObject().put("status", "UNAVAILABLE")
						.put("message", "No numbers are free in " + location.getString("state") + ".");
			return new JSONObject().put("status", "AREACODES").put("area_codes", new JSONArray(codes));
		});

		server.route("POST", "/locations/{id}/numbers", request -> {
			JSONObject account = request.session().account;
			JSONObject location = location(account, request.intArg("id"));
			String areaCode = request.body.optString("area_code");
			for (int i = 0; i < free.length(); i++) {
				JSONObject n = free.getJSONObject(i);
				String number = n.getString("phone_number");
				if (n.getString("state").equalsIgnoreCase(location.getString("state").trim())
						&& number.substring(0, 3).equals(areaCode)) {
					free.remove(i);
					account.getJSONArray("devices").put(new JSONObject()
							.put("id", nextId[0]++)
							.put("phone_number", number)
							.put("friendly_name", account.getJSONObject("profile").optString("first_name") + "'s Z5")
							.put("z5_number", true)
							.put("mcs_address_verified", location.optBoolean("verified"))
							.put("location_id", location.getInt("id"))
							.put("sip_password", n.getString("sip_password")));
					return new JSONObject().put("status", "ORDERED").put("message", "Your new Z5 number is " + number + ".");
				}
			}
			return new JSONObject().put("status", "UNAVAILABLE")
					.put("message", "No number is free in area code " + areaCode + ".");
		});
	}

	private static JSONObject location(JSONObject account, int id) throws Exception {
		JSONArray locations = account.getJSONArray("locations");
		for (int i = 0; i < locations.length(); i++)
			if (locations.getJSONObject(i).getInt("id") == id)
				return locations.getJSONObject(i);
		throw new ZDialServer.Refusal(404, "Not found.");
	}

	/** Refuses a location without its fields; else as check. */
	private static JSONObject checkLocation(JSONObject zips, JSONObject location) throws Exception {
		List<String> errors = new ArrayList<>();
		required(location, errors, "label", "Label");
		addressErrors(location, errors);
		if (!errors.isEmpty())
			throw new ZDialServer.Refusal(422, errors.toArray(new String[0]));
		return check(zips, location);
	}

	/** Null when the address is taken as it is ("verified" set in it); else the address to confirm. */
	private static JSONObject check(JSONObject zips, JSONObject address) throws JSONException {
		JSONObject corrected = corrected(zips, address);
		boolean verified = corrected != null && line(corrected, 0).equals(line(address, 0))
				&& line(corrected, 1).equals(line(address, 1)) && corrected.getString("city").equals(address.optString("city"))
				&& corrected.getString("state").equals(address.optString("state")) && corrected.getString("zip").equals(address.optString("zip"));
		if (verified || address.optInt("failure_count") > 0) {
			address.put("verified", verified);
			return null;
		}
		return corrected != null ? corrected : address;
	}

	/** The address as the data file writes it, or null where it knows no such street at the ZIP code. */
	private static JSONObject corrected(JSONObject zips, JSONObject address) throws JSONException {
		String zip = address.optString("zip").trim();
		JSONObject known = zips.optJSONObject(zip);
		String[] line = normal(line(address, 0)).split(" ", 2);
		if (known == null || line.length < 2 || !line[0].matches("[0-9]+") || !contains(known.getJSONArray("streets"), line[1]))
			return null;
		return new JSONObject(address.toString())
				.put("street", new JSONArray().put(line[0] + " " + line[1]).put(normal(line(address, 1))))
				.put("city", known.getString("city")).put("state", known.getString("state")).put("zip", zip);
	}

	/** Upper case, no dots or commas, single spaces, short suffixes and directions. */
	private static String normal(String s) {
		s = " " + s.toUpperCase(Locale.US).replaceAll("[.,]", " ").trim().replaceAll("\\s+", " ") + " ";
		for (String[] word : SHORT)
			s = s.replace(" " + word[0] + " ", " " + word[1] + " ");
		return s.trim();
	}

	private static String line(JSONObject address, int i) {
		JSONArray street = address.optJSONArray("street");
		return street == null ? "" : street.optString(i);
	}

	/** A location as the server keeps it. */
	private static JSONObject stored(int id, JSONObject l) throws JSONException {
		return new JSONObject().put("id", id).put("label", l.getString("label"))
				.put("street", new JSONArray().put(line(l, 0)).put(line(l, 1)))
				.put("city", l.getString("city")).put("state", l.getString("state")).put("zip", l.getString("zip"))
				.put("verified", l.getBoolean("verified"));
	}

	private static void addressErrors(JSONObject address, List<String> errors) {
		if (line(address, 0).trim().isEmpty())
			errors.add("Street is required.");
		required(address, errors, "city", "City", "state", "State", "zip", "ZIP code");
	}

	/** Pairs of key and name. */
	private static void required(JSONObject o, List<String> errors, String... fields) {
		for (int i = 0; i < fields.length; i += 2)
			if (o.optString(fields[i]).trim().isEmpty())
				errors.add(fields[i + 1] + " is required.");
	}

	private static boolean contains(JSONArray list, String value) {
		for (int i = 0; list != null && i < list.length(); i++)
			if (list.optString(i).equals(value))
				return true;
		return false;
	}
}
