/*
 * Describes one transit route as an ObjectBox entity whose Gson-exposed fields hold the raw route
 * data, including the encoded path in points and the stop lists in stopsForward and stopsBackward.
 * Heavier views are built on first use and cached. getPath parses points into a RoutePath,
 * getStops builds a RouteCatalog from the two stop strings, and getPolylineOptions draws that path
 * for the map. The midpoint index splits the path into a forward part and a backward part, and
 * getDirectionForIndex reports which part an index is in. A Parcel copy carries the stored fields,
 * and the cached views are rebuilt after it is read back.
 */
package ua.in.citybus.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PolylineOptions;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.MapUtils;

@Entity
public class Route implements Parcelable {

    /**
     * Direction codes used by getStopIds, getStopsByDirection and VehicleTracker;
     * DIRECTION_UNKNOWN is what getDirectionForIndex returns for an index outside the path.
     */
    public static final byte DIRECTION_UNKNOWN  = 0;
    public static final byte DIRECTION_FORWARD  = 1;
    public static final byte DIRECTION_BACKWARD = 2;

    private static final int POLYLINE_WIDTH = 5;

    /**
     * Rebuilds a Route through the protected Parcel constructor, so the read order there decides
     * which field receives each value.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @com.google.gson.annotations.Expose private long   id;
    @com.google.gson.annotations.Expose private int    trackerId;
    @com.google.gson.annotations.Expose private String name;
    @com.google.gson.annotations.Expose private int    nameNumeric;
    @com.google.gson.annotations.Expose private int    type;
    @com.google.gson.annotations.Expose private float  price;
    /**
     * A value of zero or less means a single fare; formatPriceRange uses the range string only
     * when priceMin is positive.
     */
    @com.google.gson.annotations.Expose private float priceMin = 0;

    @com.google.gson.annotations.Expose private int   intervalMin;
    @com.google.gson.annotations.Expose private int   intervalMax;
    @com.google.gson.annotations.Expose private int   midpoint;
    @com.google.gson.annotations.Expose private String points;
    @com.google.gson.annotations.Expose private String stopsForward;
    @com.google.gson.annotations.Expose private String stopsBackward;

    @com.google.gson.annotations.Expose private float lengthForward;
    @com.google.gson.annotations.Expose private float lengthBackward;

    @com.google.gson.annotations.Expose private String workStart;
    @com.google.gson.annotations.Expose private String workEnd;
    @com.google.gson.annotations.Expose private String description;

    @com.google.gson.annotations.Expose private float avgSpeed;
    /**
     * Only the value 1 marks a route as disabled, and isInactive also requires count to be zero.
     */
    @com.google.gson.annotations.Expose private int disabled = 0;
    @com.google.gson.annotations.Expose private String note = "";
    @com.google.gson.annotations.Expose private String zone = "";

    /**
     * These fields are not written by RouteCursor.put, so they start at their defaults after a load.
     * Only the Parcel copies color.
     */
    private int   color;
    private int   count;
    private boolean selected;

    /**
     * Lazily built caches that stay null until their getters run; they are not parcelled, so a
     * copy rebuilds them from points and the stop strings.
     */
    private RoutePath   path;
    private RouteCatalog stops;

    private PolylineOptions polylineOptions;

    public Route() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method but not the other shifts every later value.
     */
    protected Route(Parcel in) {
        id            = in.readLong();
        trackerId     = in.readInt();
        type          = in.readInt();
        name          = in.readString();
        nameNumeric   = in.readInt();
        price         = in.readFloat();
        priceMin      = in.readFloat();
        intervalMin   = in.readInt();
        intervalMax   = in.readInt();
        midpoint      = in.readInt();
        points        = in.readString();
        stopsForward  = in.readString();
        stopsBackward = in.readString();
        lengthForward = in.readFloat();
        lengthBackward= in.readFloat();
        workStart     = in.readString();
        workEnd       = in.readString();
        description   = in.readString();
        note          = in.readString();
        zone          = in.readString();
        disabled      = in.readInt();
        avgSpeed      = in.readFloat();
        color         = in.readInt();
    }


    /* Getters */

    public float getPriceMin() { return priceMin; }

    public String formatPriceRange(Locale locale, Context context) {
        // Both strings are formatted with price and priceMin, so a string with a single
        // placeholder simply ignores the second argument.
        String string = priceMin > 0 ? context.getString(R.string.route_info_price_range) : context.getString(R.string.route_info_price);
        // The regex drops a decimal separator followed only by zeros, so 12.00 or 12,00 becomes
        // 12, while 12.50 is left unchanged.
        return String.format(locale, string, price, priceMin).replaceAll("[,.]0+(?!\\d)", "");
    }

    /**
     * Any direction other than DIRECTION_FORWARD, including DIRECTION_UNKNOWN, selects the
     * backward list.
     */
    public androidx.collection.LongSparseArray<StopIndex> getStopsByDirection(byte direction) {
        return direction == DIRECTION_FORWARD ? getStops().getForward() : getStops().getBackward();
    }


    public RouteCatalog getStops() {
        // Built on the first call and reused afterwards; isOneDirection tells the catalog whether
        // one of the two directions has zero length.
        if (stops == null) {
            stops = new RouteCatalog(stopsForward, stopsBackward, isOneDirection());
        }
        return stops;
    }

    public String getStopsBackward() { return stopsBackward; }

    public String getStopsForward() { return stopsForward; }

    public ArrayList<Long> getStopIds(byte direction) {
        return getStops().getStopIds(direction);
    }

    public int getTrackerId() { return trackerId; }

    public int getType() { return type; }

    public int getBackgroundResId() {
        // Names are formatted with Locale.US so the number is written in ASCII digits; an inactive
        // route uses the bg_rounded_0 resource instead of its type's background.
        return MapUtils.getResourceId(String.format(Locale.US, "bg_rounded_%d", isInactive() ? 0 : type), "drawable");
    }

    public int getIconResId() {
        return MapUtils.getResourceId(String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable");
    }

    public int getShortTypeResId() {
        return MapUtils.getResourceId(String.format(Locale.US, "vehicle_type_short_%d", type), "string");
    }

    public int getTypeResId() {
        return MapUtils.getResourceId(String.format(Locale.US, "vehicle_type_%d", type), "string");
    }

    public String getWorkEnd() { return workEnd; }

    public String getWorkStart() { return workStart; }

    public String getZone() { return zone; }


    /* Booleans */

    public boolean isOneDirection() { return lengthBackward == 0 || lengthForward == 0; }

    /**
     * Both conditions are needed, so a disabled route whose count was set above zero through
     * setCount still counts as active.
     */
    public boolean isInactive() { return disabled == 1 && count == 0; }

    public boolean isSelected() { return selected; }

    /**
     * A route counts as one-direction when either length is zero, and only such a route can start
     * with a stop. The direction with nonzero length is searched, so lengthBackward 0 checks the
     * forward list; an empty list gives false.
     */
    public boolean startsWithStop(long stopId) {
        if (!isOneDirection()) {
            return false;
        }
        byte direction = lengthBackward == 0 ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
        ArrayList<Long> ids = getStopIds(direction);
        if (ids.size() == 0) {
            return false;
        }
        return ids.get(0) == stopId;
    }


    /* Setters */

    public void setColor(int color) { this.color = color; }

    public void setCount(int count) { this.count = count; }

    public void setDisabled(int disabled) { this.disabled = disabled; }

    public void setId(long id) { this.id = id; }


    public float getAvgSpeed() { return avgSpeed; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public int getColor() { return color; }

    public void toggleSelected() { this.selected = !this.selected; }

    public int getCount() { return count; }

    public String getDescription() { return description; }

    @Override
    public int describeContents() { return 0; }

    /**
     * Valid indexes run from 0 to path size minus one and are split at midpoint. With midpoint 40
     * and 100 points, index 39 is forward, 40 is backward and 100 is unknown.
     */
    public int getDirectionForIndex(int index) {
        if (index < 0 || index >= getPath().size()) {
            return DIRECTION_UNKNOWN;
        }
        return index < midpoint ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
    }

    public int getDisabled() { return disabled; }

    public long getId() { return id; }

    public int getIntervalMax() { return intervalMax; }

    public int getIntervalMin() { return intervalMin; }

    public float getLengthBackward() { return lengthBackward; }

    public float getLengthForward() { return lengthForward; }

    public int getMidpoint() { return midpoint; }

    /**
     * Surrounding whitespace is trimmed on every call, while the stored name keeps it.
     */
    public String getName() { return name.trim(); }

    public int getNameNumeric() { return nameNumeric; }

    public String getNote() { return note; }

    public RoutePath getPath() {
        // Parsed from points once and cached; getPolylineOptions, getDirectionForIndex and
        // VehicleTracker all read this same path.
        if (path == null) {
            path = RoutePath.parse(points);
        }
        return path;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Route %s; id:%d; type:%d", name, id, type);
    }

    public String getPoints() {
        return points;
    }


    public PolylineOptions getPolylineOptions() {
        // Built once. Every path point is added, then the first point again so the line closes
        // into a loop, at z-index -2, below overlays at the default of 0.
        if (polylineOptions == null) {
            RoutePath path = getPath();
            polylineOptions = new PolylineOptions().width(POLYLINE_WIDTH).zIndex(-2).color(getColor());
            for (PathPoint point : path.getPoints()) {
                polylineOptions.add(point.getPosition());
            }
            if (path.size() > 0) {
                polylineOptions.add(path.getPoint(0).getPosition());
            }
        } else {
            // Later calls only refresh the color, so a new setColor value shows without rebuilding
            // the points.
            polylineOptions.color(getColor());
        }
        return polylineOptions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(trackerId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(nameNumeric);
        dest.writeFloat(price);
        dest.writeFloat(priceMin);
        dest.writeInt(intervalMin);
        dest.writeInt(intervalMax);
        dest.writeInt(midpoint);
        dest.writeString(points);
        dest.writeString(stopsForward);
        dest.writeString(stopsBackward);
        dest.writeFloat(lengthForward);
        dest.writeFloat(lengthBackward);
        dest.writeString(workStart);
        dest.writeString(workEnd);
        dest.writeString(description);
        dest.writeString(note);
        dest.writeString(zone);
        dest.writeInt(disabled);
        dest.writeFloat(avgSpeed);
        dest.writeInt(color);
    }

    public float getPrice() {
        return price;
    }

}
