package com.cyveza.libzfive.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's profile, as ZDial sends it (the password fields come back empty) and as
 * updateProfile writes it back; a non-empty password changes the account's password.
 */
public class Profile {

	public String first_name;
	public String last_name;
	public String username;
	public String email;
	public String sms_number;
	public String security_answer_value;
	public String password;
	public String password_confirmation;
	/** Counts from 1, in the order of the security questions. */
	public int security_question_id;
	public boolean wants_newsletter;
	public boolean sms_enabled;

	public Profile(JSONObject json) {
		first_name = json.optString("first_name");
		last_name = json.optString("last_name");
		username = json.optString("username");
		email = json.optString("email");
		sms_number = json.optString("sms_number");
		security_answer_value = json.optString("security_answer_value");
		password = json.optString("password");
		password_confirmation = json.optString("password_confirmation");
		security_question_id = json.optInt("security_question_id", 1);
		wants_newsletter = json.optBoolean("wants_newsletter");
		sms_enabled = json.optBoolean("sms_enabled");
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
				.put("first_name", first_name)
				.put("last_name", last_name)
				.put("username", username)
				.put("email", email)
				.put("sms_number", sms_number)
				.put("security_answer_value", security_answer_value)
				.put("password", password)
				.put("password_confirmation", password_confirmation)
				.put("security_question_id", security_question_id)
				.put("wants_newsletter", wants_newsletter)
				.put("sms_enabled", sms_enabled);
	}
}
