// Stand-in for the Google Maps SDK's Polyline: keeps its state, draws nothing. It lives in the
// list of its GoogleMap stand-in, which remove() takes it out of.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> owner;
    private List<LatLng> points;
    private final float width;
    private int color;
    private final List<PatternItem> pattern;
    private float zIndex;
    private boolean visible;

    /** Made by GoogleMap.addPolyline, which adds it to owner. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        pattern = options.getPattern();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public void remove() {
        owner.remove(this);
    }

    /** A copy of the points, as in the SDK. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
