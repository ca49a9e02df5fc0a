// Stand-in for the Google Maps SDK's PatternItem: one element of a dashed line's pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    private final int type;
    private final Float length;

    /**
     * Unlike the SDK, accepts a null or negative length for non-dot types.
     */
    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public int hashCode() {
        return type * 31 + (length == null ? 0 : length.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternItem)) return false;
        PatternItem other = (PatternItem) o;
        return type == other.type && (length == null ? other.length == null : length.equals(other.length));
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
