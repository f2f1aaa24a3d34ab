// Stand-in (stubs/gms): the area of the map that the view shows (the map is never rotated or tilted,
// so its bounds are the whole region).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
