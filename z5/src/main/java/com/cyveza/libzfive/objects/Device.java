package com.cyveza.libzfive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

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

	public Device(JSONObject json) {
		id = json.optInt("id");
		phoneNumber = json.optString("phone_number");
		friendlyName = json.optString("friendly_name");
		mcsAddressVerified = json.optBoolean("mcs_address_verified");
		z5Number = json.optBoolean("z5_number");
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("phone_number", phoneNumber)
				.put("friendly_name", friendlyName)
				.put("mcs_address_verified", mcsAddressVerified)
				.put("z5_number", z5Number);
	}

	/** A number that can log in to Z5 (others are the account's other phones). */
	public boolean isZ5Number() {
		return z5Number;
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
