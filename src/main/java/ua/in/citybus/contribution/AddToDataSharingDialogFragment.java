package ua.in.citybus.contribution;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.h0.BaseDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Invites the user to contribute to the data sharing. "resource_title" and "message" override the
 * title and text.
 */
public class AddToDataSharingDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", R.string.add_to_data_sharing_title))
                .setMessage(message != null ? message : getString(R.string.add_to_data_sharing_text))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
