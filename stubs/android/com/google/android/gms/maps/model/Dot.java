// Stand-in for the Google Maps SDK's Dot: a dot as wide as the line.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {

    public Dot() {
        super(1, null);
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
