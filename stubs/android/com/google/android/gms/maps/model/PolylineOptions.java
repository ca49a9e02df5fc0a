// Stand-in for the Google Maps SDK's PolylineOptions: the points and style a polyline is added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private List<PatternItem> pattern;
    private float zIndex;
    private boolean visible = true;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /** The options' own list, as in the SDK. */
    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public float getZIndex() {
        return zIndex;
    }

    /**
     * No visible(boolean) setter exists here, so this stays true; in the SDK it can be turned off.
     */
    public boolean isVisible() {
        return visible;
    }
}
