package ua.in.citybus.dialog;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.AboutDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells that the location permission is denied and opens the app's settings to grant it.
 * "resource_title" and "message" override the title and text.
 */
public class LocationPermissionDialogFragment extends AboutDialogFragment {

    public LocationPermissionDialogFragment() {
        super(R.string.location_permission_title, R.string.location_permission_text);
    }

    @Override
    protected void setButtons(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.location_open_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireContext().getPackageName(), null))))
                .setNegativeButton(R.string.dialog_button_close, null);
    }
}
