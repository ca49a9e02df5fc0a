/*
 * Builds a two-button rating prompt. Creating the dialog records the current time in AppSettings.
 * Rate logs an analytics event and opens the store page through BroadcastMessageDialogFragment.
 * Later only closes the dialog.
 */
package ua.in.citybus.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.dialog.BroadcastMessageDialogFragment;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

/**
 * Asks the user to rate the app. Showing it restarts the like dialog's interval.
 */
public class LikeAppDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The time is stored when the dialog is built, not when the user answers, so Later or a
        // dismissal also counts as a showing. DialogFragment builds the dialog again when it is
        // recreated, which stores the time again.
        AppSettings.setLikeDialogShownAt(System.currentTimeMillis());
        return new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.ic_favourite)
                .setTitle(R.string.like_dialog_title)
                .setMessage(R.string.like_dialog_text)
                .setPositiveButton(R.string.like_dialog_rate, (dialog, which) -> {
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("like_dialog_rate", null);
                    BroadcastMessageDialogFragment.openStorePage(requireContext());
                })
                .setNegativeButton(R.string.like_dialog_later, null)
                .create();
    }
}
