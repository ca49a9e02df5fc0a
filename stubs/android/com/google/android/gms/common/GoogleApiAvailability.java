// Stand-in for Google Play services' GoogleApiAvailability: the stand-ins need no Play services,
// so they always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog that names the error code; requestCode is unused as no fix can be started. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Always builds a dialog, even for SUCCESS, where the SDK returns null.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
