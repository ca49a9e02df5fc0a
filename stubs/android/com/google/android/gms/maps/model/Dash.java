// Stand-in for the Google Maps SDK's Dash: a dash of the given length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        super(0, Math.max(length, 0f));
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
