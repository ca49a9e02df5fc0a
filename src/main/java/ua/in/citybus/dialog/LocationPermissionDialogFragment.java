/*
 * Only chooses its own default title and text; everything else comes from AboutDialogFragment.
 */
package ua.in.citybus.dialog;

import ua.in.citybus.mariupol.R;

/**
 * Tells that the location permission is denied. "resource_title" and "message" override the title and text.
 */
public class LocationPermissionDialogFragment extends AboutDialogFragment {

    public LocationPermissionDialogFragment() {
        super(R.string.location_permission_title, R.string.location_permission_text);
    }
}
