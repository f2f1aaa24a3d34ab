// Stand-in (stubs/gms): a fragment that shows the stand-in map (MapSurface) and hands out its
// GoogleMap once the view is made.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(getActivity());
        map = surface.map;
        return surface;
    }

    /** Null until the fragment's view has been made. */
    public final GoogleMap getMap() {
        return map;
    }
}
