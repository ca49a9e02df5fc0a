/*
 * parse turns the points string into PathPoints, measuring each segment and its heading with
 * SphericalUtil and summing the lengths as it goes. Each point thus knows its distance from point
 * 0, and the loop length is computed once. The index helpers wrap modulo size, so callers can step
 * round the loop without bounds checks.
 */
package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A route's path, a closed loop: the last point links back to point 0, and indices wrap.
 * Route's points string holds "lat,lng" pairs in degrees, in travel order, separated by ";",
 * for example "47.0951,37.5413;47.0987,37.5502;47.1012,37.5436". Empty or null gives an empty path.
 */
public class RoutePath {

    private final List<PathPoint> points;
    private final double length;

    private RoutePath(List<PathPoint> points, double length) {
        this.points = points;
        this.length = length;
    }

    public static RoutePath parse(String points) {
        List<LatLng> positions = new ArrayList<>();
        if (points != null) {
            for (String pair : points.split(";")) {
                String[] latLng = pair.split(",");
                // Pairs without exactly one comma are skipped, and a non-numeric coordinate throws
                // NumberFormatException.
                if (latLng.length == 2) {
                    positions.add(new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
                }
            }
        }
        List<PathPoint> pathPoints = new ArrayList<>(positions.size());
        double distance = 0;
        for (int i = 0; i < positions.size(); i++) {
            LatLng start = positions.get(i);
            // The modulo makes the last point's segment end at point 0, which closes the loop; a
            // single point gets a zero-length segment to itself.
            LatLng end = positions.get((i + 1) % positions.size());
            double segmentLength = SphericalUtil.computeDistanceBetween(start, end);
            // computeHeading returns -180 to 180; adding 360 and taking the remainder maps -90 to
            // 270 and leaves 90 as 90.
            double bearing = (SphericalUtil.computeHeading(start, end) + 360) % 360;
            pathPoints.add(new PathPoint(start, bearing, segmentLength, distance));
            distance += segmentLength;
        }
        return new RoutePath(pathPoints, distance);
    }

    /**
     * The angle between two bearings in degrees, 0 to 180.
     */
    public static double angleDifference(double bearing1, double bearing2) {
        // Example: 350 and 10 give 340, which folds to 20.
        double difference = Math.abs(bearing1 - bearing2) % 360;
        return difference > 180 ? 360 - difference : difference;
    }

    public int size() {
        return points.size();
    }

    /**
     * The index wraps, so size() gives point 0 again.
     */
    public PathPoint getPoint(int index) {
        // On an empty path size() is 0, so this method and the other wrapping helpers throw
        // ArithmeticException.
        return points.get(index % points.size());
    }

    public PathPoint getNextPoint(int index) {
        return getPoint(index + 1);
    }

    public int nextIndex(int index) {
        return (index + 1) % points.size();
    }

    public int previousIndex(int index) {
        return (index - 1 + points.size()) % points.size();
    }

    /**
     * A new list each call, free to change.
     */
    public List<PathPoint> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Metres round the whole loop.
     */
    public double getLength() {
        return length;
    }
}
