/*
 * Confirms deletion of the city held in the activity-scoped CitiesViewModel. The name shown comes
 * from selectedCity. Yes deletes that city's data through the data manager, then sets
 * storedDbVersion to 0 so its observers receive the change.
 */
package ua.in.citybus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.cities.CitiesViewModel;
import ua.in.citybus.mariupol.R;

/**
 * Asks before the selected city's downloaded data is deleted.
 */
public class ClearCityDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoped to the activity so the dialog sees the selection made on the cities page.
        // selectedCity must be non-null when the dialog is built, because it is read at once.
        CitiesViewModel viewModel = new ViewModelProvider(requireActivity()).get(CitiesViewModel.class);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cities_clear_title)
                .setMessage(getString(R.string.cities_clear_text, viewModel.selectedCity.getName()))
                .setPositiveButton(R.string.cities_clear_yes, (dialog, which) -> {
                    CityBusApplication.getDataManager().deleteCityData(viewModel.selectedCity.getId(), true);
                    viewModel.storedDbVersion.setValue(0L);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
