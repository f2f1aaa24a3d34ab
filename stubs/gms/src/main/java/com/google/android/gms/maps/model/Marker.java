// Stand-in (stubs/gms): a marker on the stand-in map. showInfoWindow asks the map to open the
// marker's info window.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final String id;
    private final MarkerOptions options;
    private final Consumer<Marker> infoWindowOpener;

    public Marker(String id, MarkerOptions options, Consumer<Marker> infoWindowOpener) {
        this.id = id;
        this.options = options;
        this.infoWindowOpener = infoWindowOpener;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void showInfoWindow() {
        infoWindowOpener.accept(this);
    }
}
