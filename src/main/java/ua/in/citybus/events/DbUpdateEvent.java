/*
 * Carries the changed route ids in a public final field; the list reference is stored as passed
 * in, not copied.
 */
package ua.in.citybus.events;

import java.util.List;

/**
 * Posted after a city's data was downloaded or upgraded, with the ids of the changed routes.
 */
public class DbUpdateEvent {
    public final List<Long> changedRoutes;

    public DbUpdateEvent(List<Long> changedRoutes) {
        this.changedRoutes = changedRoutes;
    }
}
