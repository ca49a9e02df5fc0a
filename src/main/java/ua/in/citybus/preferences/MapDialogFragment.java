/*
 * Shows a map in a dialog so the user can pick a zoom level. onCreateView inflates two buttons and
 * adds a child MapFragment, whose async callback configures the map. The starting center comes
 * from AppSettings.getMapCameraPosition, and the starting zoom comes from the "zoom" argument. The
 * map is limited to zoom 14–21. The positive button hands the current camera zoom to the
 * registered MapZoomListener before dismissing.
 */
package ua.in.citybus.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Null until onMapReady runs; pressing the positive button earlier just dismisses without
     * reporting.
     */
    private GoogleMap mapView;

    MapZoomListener listener;

    public void setListener(MapZoomListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Bundle args = getArguments();

        // Relies on the view returned by onCreateView still being attached when the async map
        // callback arrives.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getView().getContext(), R.raw.map_style_default));
        mapView = googleMap;
        mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapView.getUiSettings().setZoomControlsEnabled(true);
        mapView.setMaxZoomPreference(21f);
        mapView.setMinZoomPreference(14f);

        CameraPosition cameraPosition = AppSettings.getMapCameraPosition();
        // Only the saved target is used; the zoom comes from the argument, and the bearing stays
        // at the map default. A missing argument reads as 0, which the minimum zoom preference of
        // 14 lifts.
        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, args.getFloat("zoom")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // button1 reports the zoom and closes; button2 closes without reporting.
            case android.R.id.button1:
                if (listener != null && mapView != null) {
                    listener.onZoomSelected(mapView.getCameraPosition().zoom);
                }

                dismiss();
                break;

            case android.R.id.button2:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which DialogFragment does after
        // this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(getActivity());

        View view = i.inflate(R.layout.dialog_map, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);

        // The map lives as a child fragment inside map_container, and getMapAsync delivers
        // onMapReady once it is loaded.
        MapFragment mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        mapFragment.getMapAsync(this);
        mapFragment.setRetainInstance(true);
        fragmentTransaction.add(R.id.map_container, mapFragment).commit();

        return view;
    }

    @Override
    public void onDestroy() {
        // Dropping the listener keeps the destroyed dialog from holding on to the preference.
        listener = null;

        super.onDestroy();
    }

    public interface MapZoomListener {
        void onZoomSelected(float zoom);
    }
}
