// Stand-in (stubs/gms): a point in degrees, as the Z5 map code uses it. The latitude is kept within
// [-90, 90] and a longitude past +-180 is wrapped round the globe.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude < -180 || longitude > 180
                ? ((longitude + 180) % 360 + 360) % 360 - 180 : longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
