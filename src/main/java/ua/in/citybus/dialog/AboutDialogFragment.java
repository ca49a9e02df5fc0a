/*
 * Base of the one-button info dialogs. The no-argument constructor uses the about strings,
 * subclasses pass their defaults through the protected constructor, and onCreateDialog takes icon,
 * title and message from the arguments, falling back to those defaults.
 */
package ua.in.citybus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.mariupol.R;

/**
 * Shows an icon, a title and a message from its arguments; without them, the defaults (the app's
 * about text here; subclasses give their own).
 */
public class AboutDialogFragment extends BaseDialogFragment {
    /**
     * These are string resource ids. They are final, so a subclass can fix them only through the
     * constructor.
     */
    private final int defaultTitle, defaultText;

    public AboutDialogFragment() {
        this(R.string.about_title, R.string.about_text);
    }

    protected AboutDialogFragment(int defaultTitle, int defaultText) {
        this.defaultTitle = defaultTitle;
        this.defaultText = defaultText;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When there are no arguments, an empty bundle is used, so every value falls back to its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The message override is literal text, while the title and icon overrides are resource
        // ids.
        String message = args.getString("message");
        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resource_icon", R.drawable.ic_info))
                .setTitle(args.getInt("resource_title", defaultTitle))
                .setMessage(message != null ? message : getString(defaultText))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
