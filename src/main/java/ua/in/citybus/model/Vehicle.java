/*
 * Holds one vehicle position report, read from JSON by Gson through the short keys below and
 * passed between Android components as a Parcelable. Sentinel defaults mark absent data: speed -1
 * means no speed, heading 0 means no heading, and timeMs -1 means it is derived lazily from the
 * seconds field time. Position is built from lat and lng on first use and cached.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Vehicle implements Parcelable
{
    @Expose
    private long id;
    @SerializedName("sn")
    @Expose
    private String plates;
    @SerializedName("lt")
    @Expose
    private double lat;
    @SerializedName("ln")
    @Expose
    private double lng;
    /**
     * -1 when absent. The unit is km/h, as getSpeedMetersPerSecond divides by 3.6.
     */
    @SerializedName("s")
    @Expose
    private int speed = -1;
    @SerializedName("c")
    @Expose
    private int heading;
    @SerializedName("rid")
    @Expose
    private long routeID;
    @SerializedName("g")
    @Expose
    private String schedule;
    /**
     * Milliseconds; -1 until getTimeMs derives it from time or setTimeMs sets it.
     */
    @SerializedName("t")
    @Expose
    private long timeMs = -1;
    @SerializedName("r")
    @Expose
    private String routeName = "";
    @SerializedName("dir")
    @Expose
    private int direction = 0;
    @SerializedName("td")
    @Expose
    private int delay;
    @SerializedName("lf")
    @Expose
    private boolean lowFloor;

    /**
     * Seconds; getTimeMs multiplies by 1000.
     */
    @SerializedName("d")
    @Expose
    private long time;
    private LatLng position;

    public Vehicle()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; routeID, schedule and delay are
     * not in the parcel and keep their defaults.
     */
    protected Vehicle(Parcel in)
    {
        id = in.readLong();
        plates = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        speed = in.readInt();
        heading = in.readInt();
        direction = in.readInt();
        lowFloor = in.readByte() != 0;
        time = in.readLong();
        timeMs = in.readLong();
        routeName = in.readString();
        position = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>()
    {
        @Override
        public Vehicle createFromParcel(Parcel in)
        {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size)
        {
            return new Vehicle[size];
        }
    };

    public int getDelay()
    {
        return delay;
    }

    public int getDirection()
    {
        return direction;
    }

    public int getHeading()
    {
        return heading;
    }

    public long getId()
    {
        return id;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getPlates()
    {
        return plates;
    }

    public LatLng getPosition()
    {
        if (position == null)
        {
            position = new LatLng(lat, lng);
        }
        return position;
    }

    public long getRouteId()
    {
        return routeID;
    }

    public String getSchedule()
    {
        return schedule;
    }

    public int getSpeed()
    {
        return speed;
    }

    public double getSpeedMetersPerSecond()
    {
        // 36 km/h gives 10 m/s. A heading without speed is given 6 m/s, and with neither the
        // result is 0.
        if(hasSpeed()) return speed / 3.6;
        else if(hasHeading()) return 6;
        else return 0;
    }

    public long getTimeMs()
    {
        // time 1000 gives 1000000. time 0 gives 0, which BusMarker.update and addMarker treat as
        // no time.
        if(timeMs == -1)
        {
            timeMs = time * 1000;
        }
        return timeMs;
    }

    public boolean hasHeading()
    {
        // A heading of exactly 0 counts as no heading.
        return heading != 0;
    }

    public boolean isLowFloor() { return lowFloor; }

    public boolean hasSpeed()
    {
        return speed != -1;
    }

    public void setHeading(int heading)
    {
        this.heading = heading;
    }

    public void setTimeMs(long timeMs)
    {
        this.timeMs = timeMs;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the decimal point fixed.
        return String.format(Locale.US, "route:%s, lat:%f, lng:%f, speed:%d, heading:%d, time:%d, plates:%s", routeName, lat, lng, speed, heading, time, plates);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(plates);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(speed);
        dest.writeInt(heading);
        dest.writeInt(direction);
        dest.writeByte((byte) (lowFloor ? 1 : 0));
        dest.writeLong(time);
        dest.writeLong(timeMs);
        dest.writeString(routeName);
        // Writes null if getPosition was never called; the copy then rebuilds the position from
        // lat and lng.
        dest.writeParcelable(position, flags);
    }
}
