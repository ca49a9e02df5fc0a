/*
 * Leg data lives in five parallel two-slot arrays indexed by leg. The direct constructor fills
 * slot 0, and the transfer constructor also fills slot 1. On a direct trip slot 1 stays null or 0,
 * and hasSecondRoute tests routes[1] to tell the two cases apart. The object travels between
 * screens as a Parcelable, with checked carried as one byte.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trip found by the search: one leg on a direct route, or two legs with a transfer. Leg 0 rides
 * the first route from its board stop (near A) to its alight stop; leg 1, when present, rides the
 * second route on to the alight stop near B. A board or alight stop near A or B holds its walking
 * distance to that point in getDistance(); ride distances are metres along the route's path.
 */
public class FoundRoute implements Parcelable {

    /**
     * Android calls this to rebuild FoundRoute objects and arrays from a Parcel.
     */
    public static final Creator<FoundRoute> CREATOR = new Creator<FoundRoute>() {
        @Override
        public FoundRoute createFromParcel(Parcel source) {
            return new FoundRoute(source);
        }

        @Override
        public FoundRoute[] newArray(int size) {
            return new FoundRoute[size];
        }
    };

    /**
     * Index 0 is leg 0 and index 1 is leg 1. The leg getters throw ArrayIndexOutOfBoundsException
     * for any leg other than 0 or 1.
     */
    private final Route[] routes = new Route[2];
    private final byte[] directions = new byte[2];
    private final Stop[] stopsFrom = new Stop[2];
    private final Stop[] stopsTo = new Stop[2];
    private final int[] rideDistances = new int[2];
    private boolean checked;

    /** A direct trip. */
    public FoundRoute(Route route, byte direction, Stop from, Stop to, int rideDistance) {
        routes[0] = route;
        directions[0] = direction;
        stopsFrom[0] = from;
        stopsTo[0] = to;
        rideDistances[0] = rideDistance;
    }

    /** A trip with a transfer from the first route's alight stop to the second's board stop. */
    public FoundRoute(FoundRoute first, FoundRoute second) {
        // Only leg 0 of each argument is copied, so a second leg already present in first or
        // second is dropped.
        this(first.routes[0], first.directions[0], first.stopsFrom[0], first.stopsTo[0], first.rideDistances[0]);
        routes[1] = second.routes[0];
        directions[1] = second.directions[0];
        stopsFrom[1] = second.stopsFrom[0];
        stopsTo[1] = second.stopsTo[0];
        rideDistances[1] = second.rideDistances[0];
    }

    protected FoundRoute(Parcel in) {
        // Fields are read in the same order writeToParcel writes them. The empty slot 1 of a
        // direct trip was written as null parcelables and zeros, and it reads back the same way.
        for (int i = 0; i < 2; i++) {
            routes[i] = in.readParcelable(Route.class.getClassLoader());
            directions[i] = in.readByte();
            stopsFrom[i] = in.readParcelable(Stop.class.getClassLoader());
            stopsTo[i] = in.readParcelable(Stop.class.getClassLoader());
            rideDistances[i] = in.readInt();
        }
        checked = in.readByte() != 0;
        // a transfer at one stop stays one object, as callers compare the two by reference
        if (stopsFrom[1] != null && stopsFrom[1].getId() == stopsTo[0].getId()) {
            stopsFrom[1] = stopsTo[0];
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (int i = 0; i < 2; i++) {
            dest.writeParcelable(routes[i], flags);
            dest.writeByte(directions[i]);
            dest.writeParcelable(stopsFrom[i], flags);
            dest.writeParcelable(stopsTo[i], flags);
            dest.writeInt(rideDistances[i]);
        }
        dest.writeByte(checked ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Route getRoute(int leg) {
        return routes[leg];
    }

    public byte getDirection(int leg) {
        return directions[leg];
    }

    public Stop getStopFrom(int leg) {
        return stopsFrom[leg];
    }

    public Stop getStopTo(int leg) {
        return stopsTo[leg];
    }

    public Route getFirstRoute() {
        return routes[0];
    }

    public Route getSecondRoute() {
        return routes[1];
    }

    public boolean hasSecondRoute() {
        return routes[1] != null;
    }

    /** True for a direct trip, whose first leg ends near B. */
    public boolean isFirstLegLast() {
        return !hasSecondRoute();
    }

    public Stop getFirstBoardStop() {
        return stopsFrom[0];
    }

    public Stop getFirstAlightStop() {
        return stopsTo[0];
    }

    public Stop getSecondBoardStop() {
        return stopsFrom[1];
    }

    public Stop getSecondAlightStop() {
        return stopsTo[1];
    }

    /**
     * Metres ridden on leg 0; getRideDistanceB is 0 on a direct trip.
     */
    public int getRideDistanceA() {
        return rideDistances[0];
    }

    public int getRideDistanceB() {
        return rideDistances[1];
    }

    /** Walking metres: to the first board stop, between the transfer stops and from the last stop. */
    public double getWalkDistance() {
        // Example: a board stop 120 m from A, a last stop 80 m from B and transfer stops 50 m
        // apart give 250. The same trip without the transfer gives 200.
        Stop last = hasSecondRoute() ? stopsTo[1] : stopsTo[0];
        double walk = stopsFrom[0].getDistance() + last.getDistance();
        return hasSecondRoute() ? walk + stopsTo[0].distanceTo(stopsFrom[1]) : walk;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** 1 for a direct trip, 2 for a trip with a transfer. */
    public int getViewType() {
        // Example: a trip built by the transfer constructor gives 2, and one built by the direct
        // constructor gives 1.
        return hasSecondRoute() ? 2 : 1;
    }
}
