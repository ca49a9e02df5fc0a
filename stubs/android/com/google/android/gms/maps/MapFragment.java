// Stand-in for the Google Maps SDK's MapFragment (a framework fragment): shows a plain view for
// the map and hands its GoogleMap stand-in to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final MapHost host = new MapHost();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        host.destroyView();
        super.onDestroyView();
    }

    /** The callback runs on the main thread once the map's view is laid out. */
    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}
