/*
 * Opens the shared about dialog with the data sharing title and text, passed as string resources
 * to AboutDialogFragment.
 */
package ua.in.citybus.sharing;

import ua.in.citybus.dialog.AboutDialogFragment;
import ua.in.citybus.mariupol.R;

/**
 * Tells what data the app shares and why. "resource_title" and "message" override the title and text.
 */
public class DataSharingDialogFragment extends AboutDialogFragment {

    public DataSharingDialogFragment() {
        super(R.string.data_sharing_title, R.string.data_sharing_text);
    }
}
