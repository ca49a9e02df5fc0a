/*
 * Only sets its own default title and text; the dialog and its argument overrides come from
 * AboutDialogFragment.
 */
package ua.in.citybus.contribution;

import ua.in.citybus.dialog.AboutDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Invites the user to contribute to the data sharing. "resource_title" and "message" override the title and text.
 */
public class AddToDataSharingDialogFragment extends AboutDialogFragment {

    public AddToDataSharingDialogFragment() {
        super(R.string.add_to_data_sharing_title, R.string.add_to_data_sharing_text);
    }
}
