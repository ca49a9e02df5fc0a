/*
 * Wraps the selected route ids. The getter returns the same ArrayList it was given, so any change
 * to that list shows through every holder of the event.
 */
package ua.in.citybus.events;

import java.util.ArrayList;

/**
 * Posted sticky when the selected routes change.
 */
public class RoutesSelectedEvent {
    private final ArrayList<Long> selectedRouteIds;

    public RoutesSelectedEvent(ArrayList<Long> selectedRouteIds) {
        this.selectedRouteIds = selectedRouteIds;
    }

    public ArrayList<Long> getSelectedRouteIds() {
        return selectedRouteIds;
    }
}
