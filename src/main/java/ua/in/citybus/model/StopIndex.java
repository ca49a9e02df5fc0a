/*
 * A value set once by RouteCatalog.parse and kept in its per-direction maps keyed by stop id.
 */
package ua.in.citybus.model;

/**
 * Where a stop lies on its route's path: the index of the path point that starts its segment.
 */
public class StopIndex {

    private final int index;

    StopIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
