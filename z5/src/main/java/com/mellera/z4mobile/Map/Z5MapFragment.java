/*
 * Shows search results as markers on a Google map and keeps the camera placed for the hosting
 * Z5MapActivity. Startup centres the camera on the network provider's last known location, or on
 * the position saved in onPause, and one later location update re-centres it. The activity passes
 * results to onSearchResultsReceived, which stores the full list in currentPlaces and adds markers
 * for the new places, linking each place to its marker by id. Opening a marker's info window
 * fetches phone details through MapUtility and reports back to the search fragment. Camera moves
 * made while no finger is on the map rerun the search.
 */
package com.mellera.z4mobile.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.Z5MapActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Z5MapFragment extends MapFragment {

    private static final String TAG = "Z5MapFragment";
    private LayoutInflater layoutInflater;
    private Z5MapActivity activity;
    /**
     * Holds every place of the current search, and markers are matched back to places through the
     * marker id each place stores.
     */
    private ArrayList<PlacesApiResult> currentPlaces;
    private LatLng centerLatLng;
    /**
     * TouchableWrapper sets this on touch down and clears it on touch up, and the camera listener
     * reads it to skip re-searching while a finger is down.
     */
    private boolean touched = false;
    private LocationListener locationListener;
    private LocationManager locationManager;

    private View mOriginalContentView;
    private TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View locationButton = ((View) v.findViewById(1).getParent()).findViewById(2);

        // Move the my-location button to the bottom left corner
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.
                getLayoutParams();
        // Passing 0 as a rule's value removes that rule. Dropping the top and right anchors and
        // adding bottom and left ones moves the button to the bottom left.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        // The margins are in pixels: 30 from the left edge and 30 from the bottom.
        rlp.setMargins(30, 0, 0, 30);

        mOriginalContentView = v;

        // The map view is wrapped in a FrameLayout that watches touches, and the wrapper is the
        // view handed back to the framework.
        mTouchView = new TouchableWrapper(this.getActivity());
        mTouchView.addView(mOriginalContentView);

        return mTouchView;
    }

    @Override
    public View getView() {
        // Returns the map's own view rather than the wrapper returned from onCreateView.
        return mOriginalContentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (Z5MapActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onLocationReceived falls back to this saved camera target and zoom when no location is
        // known.
        MapUtility.saveMapLocation(getActivity(), getMap().getCameraPosition().target,
                getMap().getCameraPosition().zoom);
        LocationManager manager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Drops the pending single update if it has not arrived yet.
        manager.removeUpdates(locationListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layoutInflater = LayoutInflater.from(getActivity());
        getMap().setMyLocationEnabled(true);
        getMap().getUiSettings().setZoomControlsEnabled(false);
        // The compass is switched off only on phone layouts, while the zoom buttons are off on
        // every layout.
        if (((Z5MapActivity) getActivity()).isPhoneLayout()) {
            getMap().getUiSettings().setCompassEnabled(false);
        }
        getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(final Marker marker) {
                // When getInfoWindow returns a view, the map does not call getInfoContents.
                PlacesApiResult place = findPlaceByMarkerId(marker.getId());
                if (place == null) {
                    // No place of this search has the marker: the map shows its default window.
                    Log.e("map fragment", "place is null");
                    return null;
                }
                // The window view is inflated afresh on each call, and onPlaceItemOpened fills in
                // the phone number or starts a lookup for it.
                View view = getInfoWindowView(marker);
                onPlaceItemOpened(place, view, marker);
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                PlacesApiResult place = findPlaceByMarkerId(marker.getId());
                if (place == null) {
                    return null;
                }
                View view = getInfoWindowView(marker);
                onPlaceItemOpened(place, view, marker);
                return view;
            }

        });

        getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                PlacesApiResult place = findPlaceByMarkerId(marker.getId());
                // Tapping the window of a known place asks the activity to start a call to it.
                if (place != null) {
                    ((Z5MapActivity) getActivity()).initiateCall(place);
                }
            }

        });

        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Only camera changes made while no finger is down rerun the query, such as the
                // moveCamera calls in this class, and only when results already exist.
                if (!touched) {
                    Log.e(TAG, "onCameraChange + !touched");
                    if (((Z5MapActivity) getActivity()).searchResultsExist()) {
                        ((Z5MapActivity) getActivity()).getMapSearchFragment().refreshSearch();
                    }
                }
            }
        });

        locationManager = (LocationManager)getActivity().
                getSystemService(Context.LOCATION_SERVICE);


        // Only the network provider is used. Its last known location may be null, and
        // onLocationReceived then falls back to the cached position.
        String provider = LocationManager.NETWORK_PROVIDER;
        Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                Log.d(TAG, "onLocationChanged");
                onLocationReceived(location);
                // Removing the listener here, and again in onPause, drops the registration once a
                // fix has been handled.
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // The update callback runs on the main looper, so it can move the camera directly.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());

        // Places the camera right away from the last known or cached location, and the pending
        // update re-centres it later.
        onLocationReceived(lastKnownLocation);
    }

    private void onLocationReceived(Location location) {
        CameraUpdate center, zoom;
        // A real fix zooms to 15. Without one, the saved zoom from preferences is restored along
        // with the saved target.
        if (location != null) {
            centerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            center = CameraUpdateFactory.newLatLng(centerLatLng);
            zoom = CameraUpdateFactory.zoomTo(15);
            Log.d(TAG, "lastKnownLocation is known");
        } else {
            // Previously saved location.
            LatLng knownLocation = MapUtility.getCachedMapLocation(getActivity());
            centerLatLng = new LatLng(knownLocation.latitude, knownLocation.longitude);
            center = CameraUpdateFactory.newLatLng(centerLatLng);
            zoom = CameraUpdateFactory.zoomTo(MapUtility.getCachedZoom(getActivity()));
            Log.d(TAG, "lastKnownLocation is not known");
        }
        // Both moves take effect immediately, so the visible region read in
        // getTabletAdjustedCenter already reflects the new zoom and centre.
        getMap().moveCamera(zoom);
        getMap().moveCamera(center);
        // On tablet layouts the target is shifted east by getTabletAdjustedCenter.
        if (!((Z5MapActivity)getActivity()).isPhoneLayout()) {
            getMap().moveCamera(CameraUpdateFactory.newLatLng(getTabletAdjustedCenter(centerLatLng)));
        }
    }

    /**
     * Looks the place up again by marker id and shows its name. The adapter calls this only after
     * it has found that place.
     */
    private View getInfoWindowView(Marker marker) {
        PlacesApiResult place = findPlaceByMarkerId(marker.getId());
        View view = layoutInflater.inflate(R.layout.map_info_window, null);
        TextView name = (TextView) view.findViewById(R.id.mp_info_window_title);
        name.setText(place.getName());
        return view;
    }

    private PlacesApiResult findPlaceByMarkerId(String markerId) {
        // A linear scan that returns the first place whose marker id matches, or null when none
        // does.
        for (PlacesApiResult place : currentPlaces) {
            if (place.getMarkerId().equals(markerId)) {
                return place;
            }
        }
        return null;
    }

    private void onPlaceItemOpened(final PlacesApiResult place, final View view,
                                   final Marker marker) {
        // Details were fetched before, so the spinner is hidden and the stored phone number,
        // possibly empty, is shown.
        if (place.hasDetails()) {
            // The place has already been retrieved. No need to lookup again.
            view.findViewById(R.id.map_info_window_progress).setVisibility(View.GONE);
            TextView phone = (TextView) view.findViewById(R.id.map_info_window_phone);
            phone.setText(place.getPhoneNumber());
        } else {
            MapUtility.getPlaceDetails(getActivity(), place.getPlaceId(),
                new Callback<JSONObject>() {

                    @Override
                    public void success(JSONObject jsonObject, Response response) {
                        try {
                            place.addDetailedData(jsonObject);
                            // The info window is a drawn snapshot, so showing it again runs the
                            // adapter once more. hasDetails is now true, and the phone number
                            // appears.
                            marker.showInfoWindow();
                            ((Z5MapActivity) getActivity()).getMapSearchFragment().onPlaceDetailsRetrieved(place);
                        } catch (JSONException e) {
                            // A parse error leaves the place without details, so the next opening
                            // fetches them again, and the spinner is still stopped.
                            e.printStackTrace();
                            ((Z5MapActivity) getActivity()).getMapSearchFragment().onPlaceDetailsRetrieved(place);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The spinner that a list click started ends, although no details came.
                        ((Z5MapActivity) getActivity()).getMapSearchFragment().onPlaceDetailsRetrieved(place);
                    }

                });
        }
    }

    public void onSearchResultsReceived(ArrayList<PlacesApiResult> places,
                                        ArrayList<PlacesApiResult> newPlaces) {
        // currentPlaces takes the whole list, but markers are added only for newPlaces, so markers
        // of earlier places stay on the map until clearPlaces runs.
        currentPlaces = places;
        addPlacesToMap(newPlaces);
    }

    private void addPlacesToMap(final ArrayList<PlacesApiResult> places) {
        for (int i = 0; i < places.size(); i++) {
            PlacesApiResult place = places.get(i);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(place.getLat(), place.getLon()));
            markerOptions.draggable(false);
            markerOptions.visible(true);
            markerOptions.title(place.getName());
            // Without a map the place gets no marker and keeps whatever marker id it had before.
            if (getMap() != null) {
                Marker marker = getMap().addMarker(markerOptions);
                place.setMarkerId(marker.getId());
            }
        }
    }

    public void clearPlaces() {
        // Removes every marker from the map but leaves currentPlaces as it was.
        getMap().clear();
    }

    // Find the center of the best estimated visible map area
    private LatLng getTabletAdjustedCenter(LatLng defaultCenter) {
        VisibleRegion vr = getMap().getProjection().getVisibleRegion();
        double left = vr.latLngBounds.southwest.longitude, top = vr.latLngBounds.northeast.latitude,
                right = vr.latLngBounds.northeast.longitude, bottom = vr.latLngBounds.southwest.latitude;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The display width stands in for the map width, and 300dp is converted to pixels. For
        // example, a 2000px screen at density 2 gives a fraction of 600/2000 = 0.3.
        float mapWidth = size.x;
        float searchSidebarWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300, getResources().getDisplayMetrics());
        Log.e("MapAdjustedCenter", "mapWidth = " + mapWidth);
        Log.e("MapAdjustedCenter", "searchWidth = " + searchSidebarWidth);

        float invisiblePercent = searchSidebarWidth / mapWidth;

        Log.e("MapAdjustedCenter", "invisiblePercent = " + invisiblePercent);
        Log.e("MapAdjustedCenter", "left = " + left);
        Log.e("MapAdjustedCenter", "right = " + right);
        Log.e("MapAdjustedCenter", "get difference = " + getDifference(left, right));
        // This is the part of the visible longitude span covered by the sidebar fraction. A
        // 40-degree span times 0.3 gives 12 degrees, so the centre moves east by 6.
        double longitudeDifference = getDifference(left, right) * (double) invisiblePercent;
        Log.e("MapAdjustedCenter", "longitude difference = " + longitudeDifference);

        // Moving the target east by half the hidden span leaves the original point in the middle
        // of the area to the left of a strip that is as wide as the sidebar at the right edge.
        return new LatLng(defaultCenter.latitude, defaultCenter.longitude
                + longitudeDifference / 2);
    }

    /**
     * Width in degrees between the two longitudes, always non-negative, e.g. -100 and -80 give 20,
     * and 10 and 30 give 20. Across the 180th meridian left is east of right: 170 and -170 give 20.
     */
    private double getDifference(double left, double right) {
        double returnValue;
        if (left < 0 && right < 0) {
            returnValue = left - right;
        } else if ((left > 0 && right < 0) || (right > 0 && left < 0)) {
            returnValue = left > right ? left - right - 360 : left - right;
        } else {
            // Also reached when either value is exactly 0, so 0 and 30 give 30 after the sign flip
            // below.
            returnValue = left - right;
        }
        if (returnValue < 0) {
            returnValue = 0 - returnValue;
        }
        return returnValue;
    }

    /**
     * Centres and zooms on the place the way onLocationReceived does for a fix. It then adds a new
     * marker, points the place's marker id at it and shows its info window, which runs the adapter
     * and starts a details lookup if there is none yet.
     */
    public void onListItemClicked(PlacesApiResult place) {
        Location location = new Location("");
        location.setLatitude(place.getLat());
        location.setLongitude(place.getLon());
        onLocationReceived(location);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(place.getLat(), place.getLon()));
        markerOptions.draggable(false);
        markerOptions.visible(true);
        markerOptions.title(place.getName());
        Marker marker = getMap().addMarker(markerOptions);
        place.setMarkerId(marker.getId());
        marker.showInfoWindow();
    }

    // Tracks whether the user is currently touching the map.
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only down and up change the flag, while moves and other actions leave it alone, and
            // every event is still passed on to the map.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touched = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touched = false;
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

    }

}
