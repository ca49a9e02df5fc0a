// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker icon, which draws nothing here; each
// is its own value, so that tests can tell icons apart.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
