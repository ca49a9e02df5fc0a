/*
 * An immutable value built by RoutePath.parse, one per path point. It holds where the point is and
 * the segment leaving it; with wrapping, the last point's segment runs back to point 0.
 */
package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point of a RoutePath and the segment that starts at it and runs to the next point.
 */
public class PathPoint {

    private final LatLng position;
    private final double bearing;
    private final double segmentLength;
    private final double cumulativeDistance;

    /**
     * Package-private, so only this package creates points. For consecutive points, the next
     * cumulativeDistance equals this one's plus segmentLength.
     */
    PathPoint(LatLng position, double bearing, double segmentLength, double cumulativeDistance) {
        this.position = position;
        this.bearing = bearing;
        this.segmentLength = segmentLength;
        this.cumulativeDistance = cumulativeDistance;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Degrees clockwise from north, 0 to 360, towards the next point.
     */
    public double getBearing() {
        return bearing;
    }

    /**
     * Metres to the next point.
     */
    public double getSegmentLength() {
        return segmentLength;
    }

    /**
     * Metres along the path from point 0 to this point.
     */
    public double getCumulativeDistance() {
        return cumulativeDistance;
    }
}
