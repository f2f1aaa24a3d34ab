/*
 * Shows a map with a place search and lets the user call a place it finds. initiateSearch sizes
 * the query to the visible map, MapUtility runs the search, and onSearchResultsReceived keeps only
 * the results inside the searched circle. Places accumulate across searches in places,
 * deduplicated by place ID, while newPlaces holds just those added by the latest search. Both
 * lists go to the map fragment and the full list goes to the search fragment. initiateCall starts
 * CallActivity and dials the place's digits, and placeClicked blocks repeat launches until the
 * activity resumes.
 */
package com.mellera.z4mobile.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.VisibleRegion;
import com.mellera.z4mobile.Map.MapSearchFragment;
import com.mellera.z4mobile.Map.MapUtility;
import com.mellera.z4mobile.Map.PlacesApiResult;
import com.mellera.z4mobile.Map.Z5MapFragment;
import com.mellera.z4mobile.R;
import com.cyveza.libzfive.ZCoreManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class Z5MapActivity extends FragmentActivity {
	
	/**
	 * Callback for the places search; success carries the center and radius the query used
	 * together with the parsed response.
	 */
	public interface MapSearchResultCallback {
		public void success(double lat, double lon, float radius, JSONObject place);
		public void failure(RetrofitError retrofitError);
	}

	private ArrayList<PlacesApiResult> places = new ArrayList<PlacesApiResult>();
	/**
	 * Rebuilt for each result set and holding only places first added by that search, so the map
	 * fragment can tell them apart from earlier ones.
	 */
	private ArrayList<PlacesApiResult> newPlaces = new ArrayList<PlacesApiResult>();

	private MapSearchFragment mapSearchFragment;
	private Z5MapFragment mapFragment;
	/**
	 * Set when a call is launched and cleared in onResume, so further taps while the call screen
	 * opens don't place more calls.
	 */
	private boolean placeClicked = false;
	private boolean phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		places = new ArrayList<PlacesApiResult>();
		
        // Read from a resource boolean, so the value can differ by device configuration.
        phone = getResources().getBoolean(R.bool.portrait_only);
        
        if(phone)   //  only lock orientation on a phone device
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.map_activity);
        
        mapFragment = (Z5MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        mapSearchFragment = (MapSearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);
	}
	
	public void initiateSearch(String query)
	{
		VisibleRegion vr = mapFragment.getMap().getProjection().getVisibleRegion();
		
		double left = vr.latLngBounds.southwest.longitude;
		Location middleLeftCornerLocation = new Location("middle_left");
		middleLeftCornerLocation.setLatitude(vr.latLngBounds.getCenter().latitude);
		middleLeftCornerLocation.setLongitude(left);
		Location center = new Location("center");
		center.setLatitude(vr.latLngBounds.getCenter().latitude);
		center.setLongitude(vr.latLngBounds.getCenter().longitude);
		// The radius is the distance from the center of the visible region to the midpoint of its
		// west edge, which is half the visible width; a view about 10 km wide gives a radius of
		// about 5000 m.
		float lastRadius = center.distanceTo(middleLeftCornerLocation);
		
		MapUtility.getPlacesSearchResult(this, vr.latLngBounds.getCenter().latitude, vr.latLngBounds.getCenter().longitude, query, lastRadius, new MapSearchResultCallback() {
			@Override
			public void success(double centerLat, double centerLon, float radius, JSONObject jsonObject) {
				// The center and radius echoed back by the search become the circle used to filter
				// the results.
				Location queryCenter = new Location("queryCenter");
				queryCenter.setLatitude(centerLat);
				queryCenter.setLongitude(centerLon);
				try {
					onSearchResultsReceived(queryCenter, radius, jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void failure(RetrofitError retrofitError) {

			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		placeClicked = false;
	}

	private void onSearchResultsReceived(Location queryCenter, float radius, JSONObject jsonObject) throws JSONException 
	{
		// A response without a "results" key sends null to the search fragment and leaves both
		// place lists and the map unchanged.
		if(!jsonObject.has("results")) {
			mapSearchFragment.onSearchResultsReceived(null);
		} else {
			JSONArray array = jsonObject.getJSONArray("results");

			newPlaces = new ArrayList<PlacesApiResult>();

			for(int i=0; i<array.length(); i++) {
                PlacesApiResult place = null;
                try {
                    // A result that fails to parse is logged and skipped, so one bad entry does
                    // not drop the rest.
                    place = new PlacesApiResult(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(place != null) {
					Location placeLocation = new Location("placeLocation");
					placeLocation.setLatitude(place.getLat());
					placeLocation.setLongitude(place.getLon());
					// Results farther than the radius from the query center are dropped; with a
					// 5000 m radius, a place 5200 m away is skipped.
					if(queryCenter.distanceTo(placeLocation) <= radius) {
						addPlace(place);
					}
				}
			}

			mapFragment.onSearchResultsReceived(places, newPlaces);
			mapSearchFragment.onSearchResultsReceived(places);
		}
	}

	private void addPlace(PlacesApiResult place)
	{
		if(!placeAlreadyExists(place)) { // skip places already in the list
			places.add(place);
			newPlaces.add(place);
		}
	}

	/**
	 * Linear scan comparing place IDs with equals, so its cost grows with the number of places
	 * kept across searches.
	 */
	private boolean placeAlreadyExists(PlacesApiResult place)
	{
		boolean result = false;
		for(PlacesApiResult apiResult: places) {
			if(apiResult.getPlaceId().equals(place.getPlaceId())) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean isPhoneLayout() {
		return phone;
	}

	public void clearPlaces() {
		// Clears the map markers and both lists before the search fragment updates its bottom
		// button.
		mapFragment.clearPlaces();
		places.clear();
		newPlaces.clear();
		mapSearchFragment.updateBottomButtonVisibility();
	}

	public boolean searchResultsExist() {
		return !places.isEmpty();
	}

	public void initiateCall(PlacesApiResult place) {
		// The details check comes first, so getPhoneNumber is only read for places whose details
		// were fetched; either failure just shows a toast.
		if(!place.hasDetails() || place.getPhoneNumber().isEmpty()) {
			Toast.makeText(this, "This place has no phone number", Toast.LENGTH_SHORT).show();
		} else if(!placeClicked) {
			placeClicked = true;

			Intent i = new Intent(Z5MapActivity.this, CallActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			// The call is placed after CallActivity has been started, using the number reduced to
			// digits by MapUtility.
			String onlyDigitPhone = MapUtility.getOnlyDigitPhoneNumber(place);
			Log.i("Z5MapActivity", "initiateCall onlyDigitPhone = " + onlyDigitPhone);
			ZCoreManager.placeCall(onlyDigitPhone, null);
		}
	}

	public boolean onListItemClicked(int position) {
		// position indexes places, in the same order that was handed to the search fragment; the
		// return value tells whether the tapped place has details.
		PlacesApiResult place = places.get(position);
		mapFragment.onListItemClicked(place);
		mapSearchFragment.toggleListState();
		return place.hasDetails();
	}
	
	public MapSearchFragment getMapSearchFragment() {
		return mapSearchFragment;
	}
}
