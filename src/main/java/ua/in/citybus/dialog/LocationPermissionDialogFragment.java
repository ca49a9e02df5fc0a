package ua.in.citybus.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.BaseDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells that the location permission is denied and opens the app's settings to grant it.
 * "resource_title" and "message" override the title and text.
 */
public class LocationPermissionDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", R.string.location_permission_title))
                .setMessage(message != null ? message : getString(R.string.location_permission_text))
                .setPositiveButton(R.string.location_open_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireContext().getPackageName(), null))))
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }
}
