package ua.in.citybus.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.BaseDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells that location is switched off on the device and opens its location settings.
 * "resource_title" and "message" override the title and text.
 */
public class LocationDisabledDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", R.string.location_disabled_title))
                .setMessage(message != null ? message : getString(R.string.location_disabled_text))
                .setPositiveButton(R.string.location_open_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }
}
