/*
 * Describes one stop as an ObjectBox entity filled from JSON through Gson. Its position and its
 * list of route ids are derived from the stored fields on first use and then cached. distance and
 * favourite are set by callers. They travel through a Parcel together with the caches, so a copied
 * stop keeps them.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity
public class Stop implements Parcelable {

    private static final String SPLITTER = ",";

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel source) {
            return new Stop(source);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * Maps the JSON key tracker_id; the empty default is what hasTrackerId reports as having no
     * tracker.
     */
    @com.google.gson.annotations.Expose @com.google.gson.annotations.SerializedName("tracker_id")
    private String trackerId = "";

    @com.google.gson.annotations.Expose private long   id;
    @com.google.gson.annotations.Expose private String name;
    @com.google.gson.annotations.Expose private float  lat;
    @com.google.gson.annotations.Expose private float  lng;
    @com.google.gson.annotations.Expose private String routes;

    /**
     * Derived or caller-set fields without Gson exposure; position and routeIDs stay null until
     * their getters run.
     */
    private LatLng position;
    private List<Long> routeIDs;
    private double distance;
    private boolean favourite;

    public Stop() {}

    /**
     * Reads in the same order as writeToParcel; a null position or route list written there comes
     * back as null.
     */
    protected Stop(Parcel in) {
        this.id = in.readLong();
        this.trackerId = in.readString();
        this.name = in.readString();
        this.lat = in.readFloat();
        this.lng = in.readFloat();
        this.routes = in.readString();
        this.position = in.readParcelable(LatLng.class.getClassLoader());
        this.routeIDs = in.readArrayList(Long.class.getClassLoader());
        this.distance = in.readDouble();
        this.favourite = in.readByte() != 0;
    }


    /* Getters */

    public double getDistance() {
        return distance;
    }

    /**
     * Great-circle distance in meters between the two cached positions.
     */
    public double distanceTo(Stop to) {
        return com.google.maps.android.SphericalUtil.computeDistanceBetween(getPosition(), to.getPosition());
    }

    public long getId() { return id; }

    public float getLat() { return lat; }

    @Override
    public int describeContents() { return 0; }

    public float getLng() { return lng; }

    public String getName() { return name; }

    public LatLng getPosition() {
        // Built once from the float coordinates and reused on later calls.
        if (position == null) {
            position = new LatLng(lat, lng);
        }
        return position;
    }

    public List<Long> getRouteIds() {
        // Parses the comma-separated routes string once: the text 3,17 gives 3 and 17, and an
        // empty string gives an empty list. An entry that is not a plain number makes Long.valueOf
        // throw.
        if (routeIDs == null) {
            String[] ids = TextUtils.split(routes, SPLITTER);
            routeIDs = new ArrayList<>(ids.length);
            for (String id : ids) {
                routeIDs.add(Long.valueOf(id));
            }
        }
        return routeIDs;
    }

    public String getRoutes() { return routes; }

    public String getTrackerId() {
        return trackerId;
    }

    public boolean isFavourite() { return favourite; }

    public boolean hasTrackerId() { return !trackerId.isEmpty(); }


    /* Setters */

    public void setDistance(double distance) { this.distance = distance; }

    public void setFavourite(boolean favourite) { this.favourite = favourite; }

    public void setId(long id) { this.id = id; }



    @Override
    public String toString() { return this.name; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.trackerId);
        dest.writeString(this.name);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lng);
        dest.writeString(this.routes);
        dest.writeParcelable(this.position, flags);
        dest.writeList(this.routeIDs);
        dest.writeDouble(this.distance);
        dest.writeByte(this.favourite ? (byte) 1 : (byte) 0);
    }
}
