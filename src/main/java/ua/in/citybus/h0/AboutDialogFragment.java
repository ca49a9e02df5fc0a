package ua.in.citybus.h0;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.mariupol.R;

/**
 * Shows an icon, a title and a message from its arguments; without arguments, the app's about
 * text.
 */
public class AboutDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", R.string.about_title))
                .setMessage(message != null ? message : getString(R.string.about_text))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
