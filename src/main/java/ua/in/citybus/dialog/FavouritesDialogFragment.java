/*
 * Reads the favourite sets once when the dialog is built and shows their names as a list, or an
 * empty-state message when there are none. A pick passes a copy of that set's route ids to the
 * application as the new selection.
 */
package ua.in.citybus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FavRoute;

/**
 * Lists the current city's saved favourite route sets; picking one selects its routes.
 */
public class FavouritesDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The click lambda captures this list, so a picked row index maps to this same snapshot
        // even if the stored favourites change meanwhile.
        final List<FavRoute> favRoutes = CityBusApplication.getDataManager().getFavRoutes();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_favourite)
                .setTitle(R.string.fav_title)
                .setNegativeButton(android.R.string.cancel, null);
        if (favRoutes.isEmpty()) {
            builder.setMessage(R.string.fav_empty);
        } else {
            String[] names = new String[favRoutes.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = favRoutes.get(i).getName();
            }
            // which is the row index and matches names[i], since both come from the same list; the
            // ids are copied into a new ArrayList before they are handed over.
            builder.setItems(names, (dialog, which) -> CityBusApplication.getInstance()
                    .saveSelectedRoutes(new ArrayList<>(favRoutes.get(which).getRouteIds())));
        }
        return builder.create();
    }
}
