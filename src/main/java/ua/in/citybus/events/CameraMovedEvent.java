/*
 * Immutable bus event carrying the visible bounds and two flags about how the camera got there.
 */
package ua.in.citybus.events;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Posted when the map camera settles, with the visible bounds.
 */
public class CameraMovedEvent {
    private final LatLngBounds bounds;
    private final boolean animated;
    private final boolean gesture;

    /**
     * The values are stored as given, without checks; the code that posts the event decides what
     * animated and gesture mean.
     */
    public CameraMovedEvent(LatLngBounds bounds, boolean animated, boolean gesture) {
        this.bounds = bounds;
        this.animated = animated;
        this.gesture = gesture;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isGesture() {
        return gesture;
    }
}
