/*
 * Holds one place from a Places text search, built from its JSON entry, plus details filled in
 * later. The constructor reads the position, place id and name, addDetailedData adds the phone
 * number from a details response, and the marker id links the place to its map marker.
 */
package com.mellera.z4mobile.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesApiResult {

    private double lat;
    private double lon;
    private String placeId;
    private String markerId;
    private String name;
    private String phoneNumber;

    /**
     * Throws JSONException when geometry.location.lat or lng, place_id or name is missing.
     */
    public PlacesApiResult(JSONObject jsonObject) throws JSONException {
        JSONObject jsonLocation = jsonObject.getJSONObject("geometry").getJSONObject("location");
        this.lat = jsonLocation.getDouble("lat");
        this.lon = jsonLocation.getDouble("lng");
        this.placeId = jsonObject.getString("place_id");
        this.name = jsonObject.getString("name");
        addSpacesToName();
    }

    public void addDetailedData(JSONObject jsonObject) throws JSONException {
        // Throws if the response has no result object, and phoneNumber then stays as it was.
        if (jsonObject.getJSONObject("result").has("formatted_phone_number")) {
            this.phoneNumber =
                    jsonObject.getJSONObject("result").getString("formatted_phone_number");
        } else {
            // No phone number
            this.phoneNumber = "";
        }
    }

    private void addSpacesToName() {
        // Pads short names with spaces to 18 characters, so "Cafe" gets 14 spaces, while names of
        // 18 or more characters are left unchanged.
        if (name.length() < 18) {
            StringBuilder sb = new StringBuilder(name);
            while (sb.length() < 18) {
                sb.append(" ");
            }
            name = sb.toString();
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean hasDetails() {
        // True once addDetailedData has stored a value, even an empty one, and false while
        // phoneNumber is still null.
        return phoneNumber != null;
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }
}
