/*
 * Only chooses its own default title and text; everything else comes from AboutDialogFragment.
 */
package ua.in.citybus.dialog;

import ua.in.citybus.mariupol.R;

/**
 * Tells what the app uses the location for. "resource_title" and "message" override the title and text.
 */
public class LocationDisclosureDialogFragment extends AboutDialogFragment {

    public LocationDisclosureDialogFragment() {
        super(R.string.location_disclosure_title, R.string.location_disclosure_text);
    }
}
