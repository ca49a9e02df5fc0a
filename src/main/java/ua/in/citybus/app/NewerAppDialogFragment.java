package ua.in.citybus.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.dialog.BroadcastMessageDialogFragment;
import ua.in.citybus.h0.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppConfig;

/**
 * Tells that a newer app version is out ("message" overrides the text) and opens the store page.
 */
public class NewerAppDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_info)
                .setTitle(R.string.newer_app_title)
                .setMessage(message != null ? message : getString(R.string.newer_app_text, AppConfig.getNewestVersionName()))
                .setPositiveButton(R.string.dialog_button_update,
                        (dialog, which) -> BroadcastMessageDialogFragment.openStorePage(requireContext()))
                .setNegativeButton(R.string.dialog_button_close, null)
                .create();
    }
}
