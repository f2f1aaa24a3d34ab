package com.cyveza.libzfive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone line of the account, as ZDial sends it. Built from the server's JSON and written back
 * as JSON (also its Parcel form): a new field is read in the constructor and written in toJSON.
 */
public class Device implements Parcelable {

	public int id;
	public String phoneNumber;
	public String friendlyName;
	public boolean mcsAddressVerified;
	private boolean z5Number;
	// The line's settings (EditDeviceActivity); vcoType and languagePreference count from 1.
	public boolean smsEnabled;
	public String answeringGreeting;
	public String vcoCallback;
	public int vcoType;
	public int languagePreference;
	public int locationId;
	public String zConnectIpAddress;
	public List<String> zalertContacts;
	public List<String> myMailContacts;
	private boolean editable;
	private boolean oneNumber;

	public Device(JSONObject json) {
		id = json.optInt("id");
		phoneNumber = json.optString("phone_number");
		friendlyName = json.optString("friendly_name");
		mcsAddressVerified = json.optBoolean("mcs_address_verified");
		z5Number = json.optBoolean("z5_number");
		smsEnabled = json.optBoolean("sms_enabled");
		answeringGreeting = json.optString("answering_greeting");
		vcoCallback = json.optString("vco_callback");
		vcoType = json.optInt("vco_type", 1);
		languagePreference = json.optInt("language_preference", 1);
		locationId = json.optInt("location_id");
		zConnectIpAddress = json.optString("zconnect_ip_address");
		zalertContacts = strings(json.optJSONArray("zalert_contacts"));
		myMailContacts = strings(json.optJSONArray("mymail_contacts"));
		// A Z5 number is the user's own line unless the server says otherwise.
		editable = json.optBoolean("editable", z5Number);
		oneNumber = json.optBoolean("one_number", z5Number);
	}

	private static List<String> strings(JSONArray list) {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; list != null && i < list.length(); i++)
			strings.add(list.optString(i));
		return strings;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("phone_number", phoneNumber)
				.put("friendly_name", friendlyName)
				.put("mcs_address_verified", mcsAddressVerified)
				.put("z5_number", z5Number)
				.put("sms_enabled", smsEnabled)
				.put("answering_greeting", answeringGreeting)
				.put("vco_callback", vcoCallback)
				.put("vco_type", vcoType)
				.put("language_preference", languagePreference)
				.put("location_id", locationId)
				.put("zconnect_ip_address", zConnectIpAddress)
				.put("zalert_contacts", new JSONArray(zalertContacts))
				.put("mymail_contacts", new JSONArray(myMailContacts))
				.put("editable", editable)
				.put("one_number", oneNumber);
	}

	/** A number that can log in to Z5 (others are the account's other phones). */
	public boolean isZ5Number() {
		return z5Number;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	/** A line whose settings the user may change (Settings, Phones). */
	public boolean isEditableNumber() {
		return editable;
	}

	/** A line that may join the account's 1Number. */
	public boolean isOneNumber() {
		return oneNumber;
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

	public static final Creator<Device> CREATOR = new Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel source) {
			try {
				return new Device(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
