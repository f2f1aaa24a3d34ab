package com.cyveza.libzfive.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's 1Number, as ZDial sends it: the primary line and three more that ring with it,
 * each a device id as a string ("" for none), whether it is on, and whether it flashes the
 * Firefly (flasher 1).
 */
public class OneNumber {

	public String primary;
	public String[] members = new String[3];
	public boolean enabled;
	public int flasher;

	public OneNumber(JSONObject json) {
		primary = json.optString("primary");
		JSONArray list = json.optJSONArray("members");
		for (int i = 0; i < members.length; i++)
			members[i] = list == null ? "" : list.optString(i);
		enabled = json.optBoolean("enabled");
		flasher = json.optInt("flasher");
	}

	public JSONObject toJSON() throws JSONException {
		JSONArray list = new JSONArray();
		for (String m : members)
			list.put(m == null ? JSONObject.NULL : m);
		return new JSONObject()
				.put("primary", primary)
				.put("members", list)
				.put("enabled", enabled)
				.put("flasher", flasher);
	}
}
