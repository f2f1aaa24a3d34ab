// Stand-in (stubs/gms): which controls the stand-in map shows. It is never rotated, so it has no
// compass to show and that setting is only kept.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {

    private final MapSurface surface;
    private boolean compassEnabled = true;

    UiSettings(MapSurface surface) {
        this.surface = surface;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        surface.zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
