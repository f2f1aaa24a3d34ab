// Stand-in (stubs/gms): turns places into points of the map's view and back, for one camera and view
// size, with the Web Mercator projection: at zoom z the whole world is 256 * 2^z dp wide.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double world;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.world = 256 * density * Math.pow(2, camera.zoom);
    }

    /** The area within the view's bounds; the whole globe's width at most. */
    public VisibleRegion getVisibleRegion() {
        double halfSpan = width / 2.0 / world * 360;
        double west = camera.target.longitude - halfSpan, east = camera.target.longitude + halfSpan;
        if (halfSpan >= 180) {
            west = -180;
            east = 180;
        }
        double centerY = y(camera.target.latitude);
        return new VisibleRegion(new LatLngBounds(new LatLng(latitude(centerY + height / 2.0), west),
                new LatLng(latitude(centerY - height / 2.0), east)));
    }

    /** The point of the view where the place is drawn, on the side of the globe that the camera faces. */
    PointF toScreen(LatLng place) {
        double dx = (place.longitude - camera.target.longitude) / 360 * world;
        dx -= Math.round(dx / world) * world;
        return new PointF((float) (width / 2.0 + dx),
                (float) (height / 2.0 + y(place.latitude) - y(camera.target.latitude)));
    }

    LatLng fromScreen(float x, float y) {
        return new LatLng(latitude(y(camera.target.latitude) + y - height / 2.0),
                camera.target.longitude + (x - width / 2.0) / world * 360);
    }

    private double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private double latitude(double y) {
        double clamped = Math.max(0, Math.min(world, y));
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((clamped / world - 0.5) * 2 * Math.PI)));
    }
}
