/*
 * Supplies only its own default title and text; AboutDialogFragment builds the dialog and applies
 * the argument overrides.
 */
package ua.in.citybus.app;

import ua.in.citybus.dialog.AboutDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells that a newer app version is out. "resource_title" and "message" override the title and text.
 */
public class NewerAppDialogFragment extends AboutDialogFragment {

    public NewerAppDialogFragment() {
        super(R.string.newer_app_title, R.string.newer_app_text);
    }
}
