/*
 * Immutable carrier of a request's result code, plus the vehicle list only when the two-argument
 * constructor is used.
 */
package ua.in.citybus.events;

import java.util.List;

import ua.in.citybus.model.Vehicle;

/**
 * Posted with the result code of a vehicles request, and the vehicles when it is 200.
 */
public class BusesUpdateEvent {
    private final int code;
    private final List<Vehicle> vehicles;

    /**
     * Leaves vehicles null, so readers should check the code before using the list.
     */
    public BusesUpdateEvent(int code) {
        this(code, null);
    }

    public BusesUpdateEvent(int code, List<Vehicle> vehicles) {
        this.code = code;
        this.vehicles = vehicles;
    }

    public int getCode() {
        return code;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }
}
