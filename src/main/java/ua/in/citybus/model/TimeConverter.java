/*
 * convert returns its argument unchanged for every route.
 */
package ua.in.citybus.model;

/**
 * Converts a report time for a route. The route data holds no clock offset or time zone of its
 * own, so times pass unchanged.
 */
public class TimeConverter {

    public TimeConverter(String routeId) {
    }

    public long convert(long timestamp) {
        return timestamp;
    }
}
