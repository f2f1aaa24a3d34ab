package com.cyveza.libzfive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address book entry, as ZDial sends it, or one of the phone's own contacts (isPhoneContact).
 * Built from the server's JSON and written back as JSON; its Parcel form adds isPhoneContact.
 * avatarUrl is the avatar's path on the server (ZCoreService.getRemoteServer()), or null (the
 * text "null" when the server has none).
 */
public class Contact implements Parcelable {

	public int id;
	public String label = "";
	public String address = "";
	public String avatarUrl;
	public boolean favorite;
	public boolean readOnly;
	/** 1: a number; 3: a number called through Spanish relay (SRS). */
	public int addressTypeId = 1;
	public boolean isPhoneContact;

	public Contact() {
	}

	public Contact(JSONObject json) {
		id = json.optInt("id");
		label = json.optString("label");
		address = json.optString("address");
		avatarUrl = json.optString("avatar_url", null);
		favorite = json.optBoolean("favorite");
		readOnly = json.optBoolean("read_only");
		addressTypeId = json.optInt("address_type_id", 1);
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject()
				.put("id", id)
				.put("label", label)
				.put("address", address)
				.put("avatar_url", avatarUrl == null ? JSONObject.NULL : avatarUrl)
				.put("favorite", favorite)
				.put("read_only", readOnly)
				.put("address_type_id", addressTypeId);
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
		dest.writeInt(isPhoneContact ? 1 : 0);
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			try {
				Contact c = new Contact(new JSONObject(source.readString()));
				c.isPhoneContact = source.readInt() == 1;
				return c;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
