/*
 * Lets the user change the search radius and choose which vehicle types a route search includes,
 * saving both to AppSettings when Apply is pressed. onCreateView builds the form from the stored
 * settings and keeps only the vehicle types the data manager lists for the city. List clicks
 * toggle entries in the shared selectedVehicleTypes set. Apply writes the radius and that set to
 * settings and pushes the radius into the target fragment's SearchMapViewModel. onDismiss passes
 * the dismissal on to the target SearchMapFragment.
 */
package ua.in.citybus.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.views.CustomSeekBar;

public class SearchConfigDialog extends BaseDialogFragment implements View.OnClickListener {

    private CustomSeekBar radiusBar;
    /**
     * Holds vehicle type value strings, not display names; getView reads it to draw check marks
     * and the item click listener changes it.
     */
    private Set<String> selectedVehicleTypes;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_search_config, container, false);
        Button applyButton = rootView.findViewById(android.R.id.button1);
        Button cancelButton = rootView.findViewById(android.R.id.button2);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        radiusBar = rootView.findViewById(R.id.radius);
        radiusBar.setValue(AppSettings.getSearchRadius());

        // Names and values are parallel lists matched by index, so every removal below must drop
        // the same index from both.
        ArrayList<String> vehicleTypeNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_names)));
        final ArrayList<String> vehicleTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.search_vehicle_type_values)));

        // drop the vehicle types that are not available in this city
        List<Integer> vehicleTypesEnabled = CityBusApplication.getDataManager().getRouteTypes();
        // After a removal the next element moves into index i, so i-- makes the loop check that
        // index again: with values [0,1,2] and enabled types [0,2], removing "1" at i=1 resets i
        // to 0, and the next pass checks "2" at index 1.
        for (int i = 0; i < vehicleTypes.size(); i++) {
            String type = vehicleTypes.get(i);
            // Each value string is parsed as an Integer, so every entry in the values array must
            // be numeric or Integer.valueOf throws.
            if (!vehicleTypesEnabled.contains(Integer.valueOf(type))) {
                vehicleTypes.remove(i);
                vehicleTypeNames.remove(i);
                i--;
            }
        }

        selectedVehicleTypes = AppSettings.getSearchVehicleTypes();

        ListView vehicleTypesList = rootView.findViewById(R.id.search_vehicle_types);
        vehicleTypesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return vehicleTypeNames.size();
            }

            @Override
            public String getItem(int position) {
                return vehicleTypeNames.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.simple_list_item, parent, false);
                }
                CheckedTextView textView = convertView.findViewById(android.R.id.text1);
                textView.setText(getItem(position));
                // The check state comes from the set on every bind, so recycled rows never keep a
                // stale mark from another position.
                textView.setChecked(selectedVehicleTypes.contains(vehicleTypes.get(position)));
                return convertView;
            }
        };

        vehicleTypesList.setAdapter(adapter);
        // The position indexes the filtered vehicleTypes list, which stays aligned with the
        // adapter's names; both the set and the row's mark flip together.
        vehicleTypesList.setOnItemClickListener((parent, v, position, id) -> {
            CheckedTextView textView = v.findViewById(android.R.id.text1);
            String vehicleType = vehicleTypes.get(position);
            boolean isSelected = selectedVehicleTypes.contains(vehicleType);
            if (isSelected) {
                selectedVehicleTypes.remove(vehicleType);
            } else {
                selectedVehicleTypes.add(vehicleType);
            }
            textView.setChecked(!isSelected);
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            // The int cast drops any fractional part of the normalized value.
            int radius = (int) radiusBar.getNormalizedValue();
            AppSettings.setSearchRadius(radius);
            AppSettings.setSearchVehicleTypes(selectedVehicleTypes);

            // pass the new radius to the target fragment
            Fragment target = getTargetFragment();
            // Without a target the new settings are still saved; only the live radius update is
            // skipped.
            if (target == null) {
                dismiss();
                return;
            }

            // Scoping the provider to the target returns the same SearchMapViewModel instance that
            // fragment uses, so setting searchRadius reaches its observers.
            SearchMapViewModel vm = new ViewModelProvider(target).get(SearchMapViewModel.class);
            vm.searchRadius.setValue(radius);
        }
        // Runs for Cancel and for Apply with a target; the early return above dismisses first.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // notify the target fragment, if any
        SearchMapFragment parent = (SearchMapFragment) getTargetFragment();
        // Forwards the dismissal to the target fragment so it can react once the dialog closes.
        if (parent != null) {
            parent.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }
}
