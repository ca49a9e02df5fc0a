package ua.in.citybus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.BaseDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells what the app uses the location for. "resource_title" and "message" override the title and
 * text.
 */
public class LocationDisclosureDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", R.string.location_disclosure_title))
                .setMessage(message != null ? message : getString(R.string.location_disclosure_text))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
