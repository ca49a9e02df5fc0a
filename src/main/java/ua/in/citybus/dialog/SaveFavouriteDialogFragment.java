/*
 * Takes a snapshot of the selected route ids when the dialog is built and looks each one up in the
 * route cache for its name. The input is prefilled with those names joined by commas. Saving
 * stores a FavRoute with the typed name or that default, all the ids and the grouped names of the
 * routes found, then shows a toast.
 */
package ua.in.citybus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.MapUtils;

/**
 * Saves the current route selection as a named favourite set. The name field starts with the
 * selected routes' names, which are also used when it is left empty.
 */
public class SaveFavouriteDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copied, so selection changes while the dialog is open do not change what gets saved.
        final ArrayList<Long> ids = new ArrayList<>(CityBusApplication.getInstance().getSelectedRoutes());
        final List<Route> routes = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (Long id : ids) {
            Route route = CityBusApplication.getInstance().getRouteCache().getRoute(id);
            // Ids that are not in the cache are left out of the names and the grouping but stay in
            // ids, so the saved set still contains them.
            if (route != null) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        // Example: routes named 5 and 12A give "5, 12A". If no routes are found, the default is
        // empty, and that empty name is what a blank input saves.
        final String defaultName = TextUtils.join(", ", names);
        final EditText nameInput = new EditText(requireContext());
        nameInput.setSingleLine(true);
        nameInput.setHint(R.string.fav_name_hint);
        nameInput.setText(defaultName);

        return new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_favourite)
                .setTitle(R.string.fav_save_title)
                .setView(nameInput)
                .setPositiveButton(R.string.fav_save, (dialog, which) -> {
                    // Trimmed, so an input of only spaces also falls back to the default name.
                    String name = nameInput.getText().toString().trim();
                    CityBusApplication.getDataManager().addFavRoute(new FavRoute(
                            name.isEmpty() ? defaultName : name, ids, FavRoute.groupRouteNames(routes)));
                    MapUtils.showToast(requireContext(), getString(R.string.fav_saved), Toast.LENGTH_SHORT);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
