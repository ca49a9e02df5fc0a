/*
 * The constructor parses both strings once into an ordered id list and a stop-to-StopIndex map for
 * each direction. getStopIds hands out copies of the lists, while the map getters return the maps
 * themselves. isReversed combines both to decide which direction passes a stop.
 */
package ua.in.citybus.model;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

/**
 * A route's stops in each direction, from Route's stops_forward and stops_backward strings:
 * "stopId:pointIndex" pairs in travel order separated by ",", where pointIndex is the RoutePath
 * point that starts the segment the stop lies on, for example "101:0,102:7,103:15,101:22".
 * A stop listed twice (a loop ending where it starts) is keyed at its last place; on a
 * one-direction route the first stop is also keyed 0, so its first place stays reachable.
 */
public class RouteCatalog {

    private final ArrayList<Long> forwardIds = new ArrayList<>();
    private final ArrayList<Long> backwardIds = new ArrayList<>();
    private final LongSparseArray<StopIndex> forward = new LongSparseArray<>();
    private final LongSparseArray<StopIndex> backward = new LongSparseArray<>();

    public RouteCatalog(String stopsForward, String stopsBackward, boolean oneDirection) {
        parse(stopsForward, forwardIds, forward, oneDirection);
        parse(stopsBackward, backwardIds, backward, oneDirection);
    }

    private static void parse(String stops, ArrayList<Long> ids, LongSparseArray<StopIndex> indices, boolean oneDirection) {
        if (stops == null) {
            return;
        }
        // Entries without exactly one ':' are skipped, and a non-numeric id or index throws
        // NumberFormatException. For "101:0,102:7,101:22", ids become [101, 102, 101] and 101 maps
        // to index 22.
        for (String entry : stops.split(",")) {
            String[] pair = entry.split(":");
            if (pair.length != 2) {
                continue;
            }
            long stopId = Long.parseLong(pair[0].trim());
            StopIndex index = new StopIndex(Integer.parseInt(pair[1].trim()));
            // ids.isEmpty() holds only for the first parsed entry, so key 0 keeps that stop's
            // first index even after a repeat overwrites the stop's own key.
            if (oneDirection && ids.isEmpty()) {
                indices.put(0, index);
            }
            ids.add(stopId);
            indices.put(stopId, index);
        }
    }

    public LongSparseArray<StopIndex> getForward() {
        return forward;
    }

    public LongSparseArray<StopIndex> getBackward() {
        return backward;
    }

    /**
     * Direction 1 is forward; any other value gives the backward stops. A new list each call.
     */
    public ArrayList<Long> getStopIds(int direction) {
        return new ArrayList<>(direction == Route.DIRECTION_FORWARD ? forwardIds : backwardIds);
    }

    /**
     * True when vehicles pass the stop in the given direction: forward, unless the stop is not in
     * the forward list or starts it and the backward list has it (as StopsSmartViewModel picks).
     */
    public boolean isReversed(long stopId, int direction) {
        // Example: with forward [101, 102] and a backward list holding 101, stop 101 starts the
        // forward list, so it counts as backward and only DIRECTION_BACKWARD returns true. Stop
        // 102 counts as forward.
        boolean forwardStop = forward.get(stopId) != null && !(forwardIds.size() > 0 && forwardIds.get(0) == stopId);
        int passing = forwardStop || backward.get(stopId) == null ? Route.DIRECTION_FORWARD : Route.DIRECTION_BACKWARD;
        return passing == direction;
    }
}
