package com.cyveza.libzfive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An (E911) address of the account, as ZDial sends it: {"id", "label", "street": [line 1, line 2],
 * "city", "state", "zip", "failure_count"}. Built from that JSON and written back as it (also its
 * Parcel form). failureCount 1 sends an address that the server proposed, or could not verify,
 * as the user confirmed it.
 */
public class Location implements Parcelable {

	public int id;
	public String label = "";
	public String[] street = {"", ""};
	public String city = "";
	public String state = "";
	public String zip = "";
	public int failureCount;

	public Location() {
	}

	public Location(String addressJson) {
		try {
			JSONObject json = new JSONObject(addressJson);
			id = json.optInt("id");
			label = json.optString("label");
			JSONArray lines = json.optJSONArray("street");
			for (int i = 0; lines != null && i < Math.min(street.length, lines.length()); i++)
				street[i] = lines.optString(i);
			city = json.optString("city");
			state = json.optString("state");
			zip = json.optString("zip");
			failureCount = json.optInt("failure_count");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("label", label)
				.put("street", new JSONArray().put(street[0]).put(street[1]))
				.put("city", city)
				.put("state", state)
				.put("zip", zip)
				.put("failure_count", failureCount);
	}

	/** The address on one line: "12 MAIN ST, APT 2, SPRINGFIELD, IL 62701". */
	public String getLocationString() {
		return street[0] + (street[1].isEmpty() ? "" : ", " + street[1]) + ", " + city + ", " + state + " " + zip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(toJSON().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<Location> CREATOR = new Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel source) {
			return new Location(source.readString());
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
