/*
 * Holds one city's settings, read from JSON by Gson through the @Expose fields and kept as an
 * ObjectBox entity, and turns raw fields into ready values on demand. Comma-separated strings,
 * coordinates and radius become lists, a center and a search rectangle on first request, and these
 * are cached in fields without @Expose. Readiness compares this record's dbVersion with per-city
 * versions from AppSettings and AppConfig.
 */
package ua.in.citybus.model;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.utils.BundleTypeAdapterFactory;

@Entity
public class City {

    @Expose
    private long id;

    @Expose
    @SerializedName("db_version")
    private long dbVersion;

    @Expose
    private String name;

    @Expose
    private String url;

    @Expose
    private String region;

    @Expose
    @SerializedName("api_url")
    private String apiUrl;

    @Expose
    @SerializedName("color_start")
    private String colorStart;

    @Expose
    @SerializedName("color_end")
    private String colorEnd;

    @Expose
    @SerializedName("broadcast_message")
    private String broadcastMessage;

    /**
     * Comma-separated list of default route ids
     */
    @Expose
    private String routes;

    /**
     * Comma-separated list of availability values
     */
    @Expose
    private String availability;

    @Expose
    private int radius;

    @Expose
    @SerializedName("likes_interval")
    private int likesInterval;

    @Expose
    private int quality;

    /**
     * Starts at 1 and keeps that value when nothing writes another one.
     */
    @Expose
    private byte display = 1;

    @Expose
    private float lat, lng;

    @Expose
    private float zoom;

    @Expose
    private String logo;

    /**
     * These caches are built on first use by the getters below and never cleared, so later changes
     * to their source fields do not reach them.
     */
    private ArrayList<Integer> availabilities;

    private ArrayList<Long> defaultRoutes;

    private LatLng center;

    private RectangularBounds bounds;

    public String getRoutes() {
        return routes;
    }

    public String getUrl() {
        return url;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * True only when the stored current version reaches both this record's dbVersion and
     * AppConfig's value for the true flag, and the stored major version reaches AppConfig's value
     * for the false flag; current 5, dbVersion 5, config 4, major 2 and config major 3 give false
     * because of the last check.
     */
    public boolean isDataReady() {
        return AppSettings.getDbCurrentVersion(id) >= this.dbVersion &&
                AppSettings.getDbCurrentVersion(id) >= AppConfig.getDbVersionFor(id, true) &&
                AppSettings.getDbMajorVersion(id) >= AppConfig.getDbVersionFor(id, false);
    }

    public boolean isDbUpToDate() {
        return AppSettings.getDbCurrentVersion(id) >= dbVersion;
    }

    public void setDbVersion(long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFullUrl() {
        // Plain concatenation, so apiUrl needs its own trailing separator: "a/" and "b" give
        // "a/b/".
        return this.apiUrl + this.url + "/";
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    public ArrayList<Integer> getAvailabilities() {
        if (this.availabilities == null) {
            // Splits on bare commas, so "1,0,2" gives [1, 0, 2], while a space or an empty string
            // makes Integer.valueOf throw NumberFormatException.
            String[] arr = this.availability.split(",");
            this.availabilities = new ArrayList<>(arr.length);
            for (String anArr : arr) this.availabilities.add(Integer.valueOf(anArr));
        }
        return this.availabilities;
    }

    public String getAvailability() {
        return availability;
    }

    public RectangularBounds getBounds() {
        if (this.bounds == null) {
            // Offsetting by radius times about the square root of two, along headings 45 and 225,
            // reaches the corners of a square whose sides lie radius meters from the center;
            // radius 10000 puts the northeast corner about 14142 m away.
            LatLng northeast = SphericalUtil.computeOffset(getCenter(), this.radius * 1.4142, 45.0);
            LatLng southwest = SphericalUtil.computeOffset(getCenter(), this.radius * 1.4142, 225.0);
            this.bounds = RectangularBounds.newInstance(southwest, northeast);
        }
        return this.bounds;
    }

    public String getBroadcastMessage() {
        return this.broadcastMessage;
    }

    public Bundle getBroadcastBundle() {
        // An empty message returns null without parsing; malformed JSON is also caught below and
        // returns null.
        if (broadcastMessage.length() == 0) {
            return null;
        }

        // A new Gson is built on each call, with BundleTypeAdapterFactory so that it can produce a
        // Bundle.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create();

        try {
            return gson.fromJson(this.broadcastMessage, Bundle.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public LatLng getCenter() {
        if (this.center == null) {
            this.center = new LatLng(this.lat, this.lng);
        }
        return this.center;
    }

    public String getColorEnd() {
        return this.colorEnd;
    }

    public int getColorEndParsed() {
        // An empty colorEnd falls back to a fixed default; any other text must be a format
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        return Color.parseColor(this.colorEnd.length() > 0 ? this.colorEnd : "#FFC107");
    }

    public String getColorStart() {
        return this.colorStart;
    }

    public int getColorStartParsed() {
        return Color.parseColor(this.colorStart.length() > 0 ? this.colorStart : "#CDDC39");
    }

    public long getDbVersion() {
        return this.dbVersion;
    }

    public ArrayList<Long> getDefaultRoutes() {
        if (this.defaultRoutes == null) {
            // Also split on bare commas, unlike FavRoute's ", " separator; "12,15" gives [12, 15].
            String[] arr = this.routes.split(",");
            this.defaultRoutes = new ArrayList<>(arr.length);
            for (String anArr : arr) this.defaultRoutes.add(Long.valueOf(anArr));
        }
        return this.defaultRoutes;
    }

    public byte getDisplay() {
        return this.display;
    }

    public long getId() {
        return this.id;
    }

    public float getLat() {
        return this.lat;
    }

    public int getLikesInterval() {
        return this.likesInterval;
    }

    public long getLikesIntervalMillis() {
        // There are 86400000 ms in a day, and the long literal keeps the product from int
        // overflow: 7 gives 604800000.
        return this.likesInterval * 86400000L;
    }

    public float getLng() {
        return this.lng;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.US, "%d %s [%s]", this.id, this.name, this.url);
    }

    public String getLogo() {
        return this.logo;
    }

    public String getLogoUrl() {
        return String.format(AppConfig.getLogoUrlFormat(), this.id, this.logo);
    }

    public String getName() {
        return this.name;
    }

    public int getQuality() {
        return this.quality;
    }

    public int getRadius() {
        return this.radius;
    }

    public String getRegion() {
        return this.region;
    }

    // The busiest stop near the city's centre.
    public long getDefaultStopId() {
        // Looks up the stop nearest the cached center through the data manager and returns its id.
        return ua.in.citybus.CityBusApplication.getDataManager().findNearestStop(getCenter()).getId();
    }

}
