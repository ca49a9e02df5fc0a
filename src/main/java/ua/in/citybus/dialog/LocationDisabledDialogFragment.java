/*
 * Only chooses its own default title and text; everything else comes from AboutDialogFragment.
 */
package ua.in.citybus.dialog;

import ua.in.citybus.mariupol.R;

/**
 * Tells that location is switched off on the device. "resource_title" and "message" override the title and text.
 */
public class LocationDisabledDialogFragment extends AboutDialogFragment {

    public LocationDisabledDialogFragment() {
        super(R.string.location_disabled_title, R.string.location_disabled_text);
    }
}
