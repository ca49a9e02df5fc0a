/*
 * Builds a multi-choice dialog whose ticks start from the saved AppSettings values, and applies
 * each tap at once rather than on OK. The MapStateViewModel is taken from the activity's scope, so
 * the page that owns the map sees the same instance the dialog writes to. The OK button has no
 * listener and only closes the dialog, since nothing waits for it.
 */
package ua.in.citybus.tracking;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;

import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

/**
 * Map settings of the tracking page (dialog id 60): satellite map type, traffic, compass and
 * rotation, scale bar and points of interest. Each switch is saved in AppSettings first and then
 * set in the activity's MapStateViewModel, whose observers apply it to the map.
 */
public class MapConfigDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MapStateViewModel model = new ViewModelProvider(requireActivity()).get(MapStateViewModel.class);
        // The order of these flags must match the items of map_config_items and the cases of the
        // switch below, since all three are matched by position.
        boolean[] checked = {
                AppSettings.getMapType() == GoogleMap.MAP_TYPE_HYBRID,
                AppSettings.isMapTrafficEnabled(),
                AppSettings.isMapRotationEnabled(),
                AppSettings.isMapScaleEnabled(),
                AppSettings.isMapPoiEnabled()
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.map_config_title)
                .setMultiChoiceItems(R.array.map_config_items, checked, (dialog, which, isChecked) -> {
                    switch (which) {
                        case 0:
                            int type = isChecked ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
                            AppSettings.setMapType(type);
                            model.mapType.setValue(type);
                            break;
                        case 1:
                            AppSettings.setMapTrafficEnabled(isChecked);
                            model.trafficEnabled.setValue(isChecked);
                            break;
                        case 2:
                            AppSettings.setMapRotationEnabled(isChecked);
                            // The rotation item drives compassEnabled in the model.
                            model.compassEnabled.setValue(isChecked);
                            break;
                        case 3:
                            AppSettings.setMapScaleEnabled(isChecked);
                            model.scaleEnabled.setValue(isChecked);
                            break;
                        // Handles item 4, the points of interest, and any later position.
                        default:
                            AppSettings.setMapPoiEnabled(isChecked);
                            model.poiEnabled.setValue(isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
