package ua.in.citybus.dialog;

import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.AboutDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells that location is switched off on the device and opens its location settings.
 * "resource_title" and "message" override the title and text.
 */
public class LocationDisabledDialogFragment extends AboutDialogFragment {

    public LocationDisabledDialogFragment() {
        super(R.string.location_disabled_title, R.string.location_disabled_text);
    }

    @Override
    protected void setButtons(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.location_open_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.dialog_button_close, null);
    }
}
