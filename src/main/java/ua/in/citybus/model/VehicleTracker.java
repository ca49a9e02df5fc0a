/*
 * Holds the live state of one vehicle, refreshed from each Vehicle report through update, and
 * places the vehicle on its route's path through matchStop. matchStop gathers path segments within
 * 50 meters of the reported position and collapses runs of neighbouring segments. It scores the
 * rest by distance, speed, heading and forward progress since the last match. It then records the
 * winning index, the distance past it, the time and the direction. setRoute must be called before
 * matchStop or getPath, since both read the route.
 */
package ua.in.citybus.model;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import ua.in.citybus.util.MapUtils;

public class VehicleTracker {

    protected Route route;
    private final long vehicleId;
    private final String name;

    private LatLng position;
    private int speed;
    private int heading;
    private String schedule;
    /**
     * A known direction is kept only while each new match is clearly best or agrees with it.
     */
    private int currentDirection = Route.DIRECTION_UNKNOWN;
    /**
     * Index of the last matched path point, -1 before any match; lastTime and lastDistance are set
     * together with it.
     */
    int lastStopIndex = -1;
    private int delay;
    private boolean lowFloor;
    long lastTime = 0;
    double lastDistance = 0;
    private long adjustedTime;
    /**
     * Whole seconds by which the vehicle clock has run ahead of the device; update subtracts it to
     * get adjustedTime.
     */
    private long timeOffset = 0;

    public VehicleTracker(Vehicle vehicle) {
        this.vehicleId = vehicle.getId();
        this.name = vehicle.getPlates();
        this.adjustedTime -= 1;
        this.position = vehicle.getPosition();
        this.speed    = vehicle.getSpeed();
        this.heading  = vehicle.getHeading();
        this.schedule = vehicle.getSchedule();
        this.delay = vehicle.getDelay();
        this.lowFloor = vehicle.isLowFloor();
    }

    /**
     * Keys are path indexes in ascending order, and within a run of consecutive indexes only the
     * smallest distance survives. step grows while the kept entry absorbs later neighbours, so its
     * key plus step still reaches the next key. With indexes 4, 5, 6 and distances 10, 20, 5,
     * index 5 is dropped, then 4, leaving 6.
     */
    private void removeOverlaps(SparseArray<Double> candidates) {
        int step = 1;
        for (int i = 0; i < candidates.size() - 1;) {
            if (candidates.keyAt(i) + step == candidates.keyAt(i + 1)) {
                if (candidates.valueAt(i) < candidates.valueAt(i + 1)) {
                    candidates.removeAt(i + 1);
                    step++;
                } else {
                    candidates.removeAt(i);
                    step = 1;
                }
                i--;
            } else {
                step = 1;
            }
            i++;
        }
    }

    /**
     * Searches only the half of the path that matches the vehicle's reported direction, or the
     * whole path when the direction is unknown, and maps each segment's start index to the
     * vehicle's distance from that segment.
     */
    private SparseArray<Double> findCandidates(Vehicle vehicle) {
        SparseArray<Double> candidates = new SparseArray<>();
        if (getPath().size() > 0) {
            int start = vehicle.getDirection() == Route.DIRECTION_BACKWARD ? route.getMidpoint() : 0;
            final int end = (vehicle.getDirection() == Route.DIRECTION_FORWARD ? route.getMidpoint() : getPath().size());
            double start_vehicle_distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(vehicle.getPosition(), getPath().getPoint(start).getPosition());
            for (int j = start; j < end; j++) {
                PathPoint pathPoint = getPath().getPoint(j);
                PathPoint nextPathPoint = getPath().getNextPoint(j);
                double end_vehicle_distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(vehicle.getPosition(), nextPathPoint.getPosition());
                final double points_distance = pathPoint.getSegmentLength();
                // How much longer the detour through the vehicle is than the segment. Zero or less
                // puts the vehicle on the segment, and more than 50 meters rules the segment out.
                double diff = start_vehicle_distance + end_vehicle_distance - points_distance;
                if (!(diff > 50)) {
                    double vehicle_distance = diff <= 0 ? 0 : triangleHeight(start_vehicle_distance, end_vehicle_distance, points_distance);
                    if (vehicle_distance < 50) {
                        candidates.put(j, vehicle_distance);
                    }
                }
                // This segment's end distance is the next segment's start distance, so each point
                // is measured only once.
                start_vehicle_distance = end_vehicle_distance;
            }
        }
        return candidates;
    }

    /**
     * Calculates the height of a triangle with Heron's formula
     * @return Height of triangle, or the distance to the nearer end of the base if the height falls outside it
     */
    private double triangleHeight(double a, double b, double c) {
        double p = (a + b + c) * .5;
        // Heron's area times two, divided by the base c, gives the height onto c.
        double s = Math.sqrt(p * (p - a) * (p - b) * (p - c)) * 2.0 / c;
        // If a is the longest side and the foot of the height lies past the end of c, the point is
        // nearest the end shared with b, so b is returned; the next check is the mirror case.
        if ((a > b && a > c) && (Math.sqrt(a * a - (s * s)) > c)) {
            return b;
        }
        if ((b > a && b > c) && (Math.sqrt(b * b - (s * s)) > c)) {
            return a;
        }
        return s;
    }

    /**
     * Distance from the path point to the vehicle, measured along the point's bearing. 100 meters
     * at 60 degrees off gives 50 meters, and 90 degrees or more gives 0 because the vehicle is not
     * ahead of the point.
     */
    private double projectedDistance(int index, LatLng vehiclePosition) {
        PathPoint point = getPath().getPoint(index);
        double deviation = RoutePath.angleDifference(point.getBearing(), com.google.maps.android.SphericalUtil.computeHeading(point.getPosition(), vehiclePosition));
        return deviation >= 90 ?
                0 : com.google.maps.android.SphericalUtil.computeDistanceBetween(vehiclePosition, point.getPosition()) * Math.cos(Math.toRadians(deviation));
    }

    /**
     * Works on the scores that matchStop writes into candidates. A lone candidate above 0.75
     * passes at once. Otherwise the best must beat the highest other score, or 0 if there is none,
     * by more than 0.6, so 0.9 against 0.2 passes.
     */
    private boolean isClearlyBest(SparseArray<Double> candidates, int index) {
        Double best = candidates.get(index);
        if (candidates.size() == 0 || best == null) {
            return false;
        }
        if (candidates.size() == 1 && best > .75) {
            return true;
        }
        double secondBest = 0;
        final int bestIndex = candidates.indexOfKey(index);
        for (int i = 0; i < candidates.size(); i++) {
            Double confidence = candidates.valueAt(i);
            if (i != bestIndex && confidence > secondBest) {
                secondBest = confidence;
            }
        }
        return best - secondBest > .6;
    }

    public int matchStop(Vehicle vehicle) {
        synchronized (this) {
            SparseArray<Double> candidates = findCandidates(vehicle);
            // No segment is near enough, so the method returns -1 and leaves the stored state as
            // it was.
            if (candidates.size() == 0) {
                return -1;
            }
            removeOverlaps(candidates);
            // calculate weights
            double speed_discount = 1;
            if (vehicle.hasSpeed()) {
                // Speed plus one is clamped to 1..12, so speed 5 gives 0.5 and speed 11 or more
                // gives 1. Every candidate gets the same factor, which lowers scores against the
                // isClearlyBest thresholds without changing their order.
                int speedFactor = androidx.core.math.MathUtils.clamp(vehicle.getSpeed() + 1, 1, 12);
                speed_discount = speedFactor / 12.0;
            }
            int matchHeading = vehicle.hasHeading() ? vehicle.getHeading() : this.heading;
            int bestMatchIndex = -1;
            double bestMatchConfidence = 0;
            for (int i = 0; i < candidates.size(); i++) {
                int index = candidates.keyAt(i);
                Double distance = candidates.valueAt(i);
                // A distance of 30 gives (55 - 30) / 50 = 0.5 before the clamp call.
                double score = androidx.core.math.MathUtils.clamp((50.0 + 5 - Math.max(0, distance)) / 50.0, 0, 1) * speed_discount; // distances up to 5 meters get the full score

                // Without a heading, or while stopped, every candidate gets 0.75. Otherwise the
                // factor falls linearly with the angle to the segment bearing: 1 at 0 degrees, 0.5
                // at 90 and 0 at 180.
                double heading_discount = .75;
                if (matchHeading != 0 && vehicle.getSpeed() != 0) {
                    double deviation = RoutePath.angleDifference(matchHeading, getPath().getPoint(index).getBearing());
                    heading_discount = (180.0 - deviation) / 180.0;
                }
                score *= heading_discount;

                long tick = vehicle.getTimeMs() - adjustedTime;
                // The progress factor applies only within three minutes of the last update and
                // while the direction is known.
                if (tick < 3 * 60 * 1000 && currentDirection != Route.DIRECTION_UNKNOWN) {
                    double lengthTotal = getPath().getLength();
                    // Adding the path length keeps the difference positive before the modulo, and
                    // the extra 50 meters tolerates small backward jitter. With length 10000, a
                    // last position of 2000 and zero projected offset, a candidate at 2100 gives
                    // 12150 minus 2000, mod 10000, which is 150, so the factor is 0.985. A
                    // candidate at 1500 gives 9550, so the factor is 0.045.
                    double vehicleProjectedDistance = 50 + lengthTotal + (getPath().getPoint(index).getCumulativeDistance() + projectedDistance(index, vehicle.getPosition()));
                    double vehicleDistance = getPath().getPoint(lastStopIndex).getCumulativeDistance() + lastDistance;
                    double diff = lengthTotal - (vehicleProjectedDistance - vehicleDistance) % lengthTotal;
                    score *= diff / lengthTotal;
                }

                if (score > bestMatchConfidence) {
                    bestMatchIndex      = index;
                    bestMatchConfidence = score;
                }
                // Replaces the distance with the score so that isClearlyBest compares scores.
                candidates.put(index, score);
            }
            if (bestMatchIndex > -1) {
                int direction = route.getDirectionForIndex(bestMatchIndex);
                // A new direction is accepted only when the match is clearly best or equals the
                // current direction; otherwise the direction becomes unknown until matches agree
                // again.
                currentDirection = isClearlyBest(candidates, bestMatchIndex) || direction == currentDirection ? direction : Route.DIRECTION_UNKNOWN;
                lastStopIndex = bestMatchIndex;
                lastDistance = projectedDistance(bestMatchIndex, vehicle.getPosition());
                lastTime = vehicle.getTimeMs();
                // A vehicle that reports a direction but no heading takes the bearing of the
                // matched path point.
                if (vehicle.getDirection() != Route.DIRECTION_UNKNOWN && !vehicle.hasHeading()) {
                    vehicle.setHeading((int) getPath().getPoint(bestMatchIndex).getBearing());
                }
            }
            return bestMatchIndex;
        }
    }

    /* Getters */

    public int getDelay() {
        return delay;
    }

    public int getHeading() {
        return heading;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public double getLastDistance() {
        return lastDistance;
    }

    public int getLastStopIndex() {
        return lastStopIndex;
    }

    public long getLastTime() {
        return lastTime;
    }

    public RoutePath getPath() {
        return route.getPath();
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    public Route getRoute() {
        return route;
    }

    public String getSchedule() {
        return schedule;
    }

    public int getSpeed() {
        return speed;
    }

    public long getAdjustedTime() {
        return adjustedTime;
    }

    public boolean hasHeading() {
        return heading != 0;
    }

    public boolean isLowFloor() {
        return lowFloor;
    }

    public boolean hasSpeed() {
        return speed != -1;
    }


    /* Setters */

    public void setRoute(Route route) {
        this.route = route;
    }

    public void update(Vehicle vehicle) {
        this.position = vehicle.getPosition();
        this.speed  = vehicle.getSpeed();
        // A stopped vehicle without a heading keeps its previous heading.
        if (vehicle.getSpeed() != 0 || vehicle.hasHeading()) {
            this.heading = vehicle.getHeading();
        }
        // The offset changes only when the vehicle clock is ahead of the device, truncated to
        // whole seconds, so 2750 ms ahead gives 2000. Otherwise the earlier offset stays.
        if (vehicle.getTimeMs() - MapUtils.currentTimeMillis() > 0) {
            timeOffset = (vehicle.getTimeMs() - MapUtils.currentTimeMillis()) / 1000 * 1000;
        }
        // matchStop subtracts this from the vehicle time to decide whether the progress factor
        // still applies.
        adjustedTime = vehicle.getTimeMs() - timeOffset;
    }
}
