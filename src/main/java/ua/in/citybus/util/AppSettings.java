/*
 * Wraps the app's SharedPreferences in static typed getters and setters with defaults, per-city
 * keys of the form "city_<id><suffix>", map camera save and restore, and time checks for dialogs,
 * broadcasts and city-list updates. init must run first, because every other method reads the
 * static field it sets. On first use with no city, init selects city 7 and migrates old flat keys,
 * then fills a few absent defaults. Scoped methods resolve the city through getCityId at call
 * time, so changing city_id redirects later reads and writes.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.net.ConnectivityManagerCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.model.TimeConverter;

public abstract class AppSettings {

    /**
     * Set only by init; shared by every method.
     */
    private static SharedPreferences preferences;

    private static boolean isSmartViewEnabled() {
        return preferences.getBoolean("smart_view_enabled", true);
    }

    /**
     * Clamped to the map zoom range 14–21, so a stored 12.5 reads as 14 and 22 reads as 21.
     */
    private static float getTrackingZoomThreshold() {
        float threshold = preferences.getFloat("tracking_zoom_threshold", 16.0f);
        if (threshold < 14.0f) {
            threshold = 14.0f;
        } else if (threshold > 21.0f) {
            threshold = 21.0f;
        }
        return threshold;
    }

    public static boolean shouldTrackAtZoom(float zoom) {
        // Both the smart-view switch and the threshold must pass; with the default threshold of
        // 16, zoom 15.9 returns false.
        return (isSmartViewEnabled() && zoom >= getTrackingZoomThreshold());
    }

    public static boolean isMarkerPointerEnabled() {
        return preferences.getBoolean("marker_pointer_enabled", false);
    }

    public static int getMarkerColoringScheme() {
        // The value is stored as a string and parsed; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(preferences.getString("marker_coloring_scheme", "0"));
    }

    public static float getMarkerSpeedMultiplier() {
        return preferences.getFloat("marker_speed_multiplier", 2f);
    }

    public static int getMarkerZeroSpeedAngle() {
        return preferences.getInt("marker_zero_speed_angle", 5);
    }

    public static int getMarkerSize() {
        return preferences.getInt("marker_size", 28);
    }

    public static float getMarkerRingWidth() {
        return preferences.getFloat("marker_ring_width", 2.5f);
    }

    public static boolean isSmoothAnimationEnabled() {
        return preferences.getBoolean("smooth_animation_enabled", true);
    }

    public static boolean isFastInitEnabled() {
        return preferences.getBoolean("fast_init_enabled", true);
    }

    public static void setFastInitEnabled(boolean value) {
        preferences.edit().putBoolean("fast_init_enabled", value).apply();
    }

    public static int getDrawMode() {
        return Integer.parseInt(preferences.getString("draw_mode", "2"));
    }

    public static int getAnimationFramerate() {
        return Integer.parseInt(preferences.getString("animation_framerate", "1"));
    }

    /**
     * Method 1 allows updates only on an unmetered active network, method 2 always allows them,
     * and any other value refuses. A missing ConnectivityManager counts as not allowed.
     */
    public static boolean isUpdateAllowed(Context context) {
        switch (getDbUpdateMethod()) {
            case 1:
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return (cm != null) && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);

            case 2:
                return true;

            default:
                return false;
        }
    }

    public static int getDbUpdateMethod() {
        String value = preferences.getString("db_update_method", null);
        // An absent key means method 2, so updates are allowed by default.
        return value == null ? 2 : Integer.parseInt(value);
    }

    public static void setToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public static String getToken() {
        return preferences.getString("token", "");
    }

    public static long getCitiesVersion() {
        return preferences.getLong("cities_version", 0L);
    }

    public static void setCitiesVersion(long v) {
        preferences.edit().putLong("cities_version", v).apply();
    }

    public static long getCityId() {
        return preferences.getLong("city_id", 0L);
    }

    public static void setCityId(long id) {
        preferences.edit().putLong("city_id", id).apply();
    }

    public static boolean hasSelectedCity() {
        // Ids of zero or below mean no city is selected; init relies on this to detect a first
        // run.
        return getCityId() > 0L;
    }

    public static boolean isTutorialEnabled() {
        return preferences.getBoolean("tutorial", false);
    }

    public static void setTutorialEnabled(boolean enabled) {
        preferences.edit().putBoolean("tutorial", enabled).apply();
    }

    /**
     * Returns the shared instance itself, so writes through it skip the typed setters.
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static boolean isKeepScreenOn() {
        return preferences.getBoolean("keep_screen_on", false);
    }

    public static String getUserName() {
        return preferences.getString("user_name", "");
    }

    public static void setUserName(String name) {
        preferences.edit().putString("user_name", name).apply();
    }

    public static String getAppLanguage() {
        return preferences.getString("app_language", "default");
    }

    public static boolean isMultiplePathsEnabled() {
        return preferences.getBoolean("multiple_paths_enabled", true);
    }

    public static boolean isShowVehiclesCount() {
        return preferences.getBoolean("show_vehicles_count", false);
    }

    public static boolean isShowFavStops() {
        return preferences.getBoolean("show_fav_stops", true);
    }

    public static boolean isShowStops() {
        return preferences.getBoolean("show_stops", true);
    }

    public static boolean isShowAllStops() {
        return preferences.getBoolean("show_all_stops", true);
    }

    public static boolean isPathsAutoShow() {
        return preferences.getBoolean("paths_auto_show", false);
    }

    public static boolean isQuickFiltersEnabled() {
        return preferences.getBoolean("quick_filters_enabled", false);
    }

    public static boolean isMapPoiEnabled() {
        return preferences.getBoolean("map_poi_enabled", true);
    }

    public static void setMapPoiEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_poi_enabled", enabled).apply();
    }

    public static boolean isMapRotationEnabled() {
        return preferences.getBoolean("map_rotation_enabled", true);
    }

    public static void setMapRotationEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_rotation_enabled", enabled).apply();
    }

    public static boolean isMapAutoFocusEnabled() {
        return preferences.getBoolean("map_auto_focus_enabled", false);
    }

    public static boolean isMapAutoRotateEnabled() {
        return preferences.getBoolean("map_auto_rotate_enabled", false);
    }

    public static boolean isMapScaleEnabled() {
        return preferences.getBoolean("map_scale_enabled", true);
    }

    public static void setMapScaleEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_scale_enabled", enabled).apply();
    }

    public static boolean isMapTrafficEnabled() {
        return preferences.getBoolean("map_traffic_enabled", false);
    }

    public static void setMapTrafficEnabled(boolean enabled) {
        preferences.edit().putBoolean("map_traffic_enabled", enabled).apply();
    }

    public static int getMapType() {
        return Integer.parseInt(preferences.getString("map_type", String.valueOf(GoogleMap.MAP_TYPE_NORMAL)));
    }

    public static void setMapType(int type) {
        preferences.edit().putString("map_type", String.valueOf(type)).apply();
    }

    public static int getTimeFilterThresholdMs() {
        // The default of 300000 ms is five minutes.
        return Integer.parseInt(preferences.getString("time_filter_threshold_ms", "300000"));
    }

    static long getRouteTimeValue(long timestamp, String routeId) {
        // Creates a fresh TimeConverter for the route on every call.
        TimeConverter timeCalc = new TimeConverter(routeId);
        return timeCalc.convert(timestamp);
    }

    public static boolean isZoomToFit() {
        return preferences.getBoolean("zoom_to_fit", false);
    }

    public static boolean isStopsSmartHintEnabled() {
        return preferences.getBoolean("stops_smart_hint_enabled", true);
    }

    public static void setStopsSmartHintEnabled(boolean enabled) {
        preferences.edit().putBoolean("stops_smart_hint_enabled", enabled).apply();
    }

    /**
     * Without a current city, a fixed point at zoom 11 is the fallback. The saved camera parts for
     * the current city default to the city's own values. The saved target and zoom are used only
     * if MapUtils.isClose accepts both saved coordinates against the city's with tolerance 2;
     * otherwise the city center and zoom are used, while the saved bearing is still applied. A NaN
     * zoom or bearing is replaced by the default.
     */
    public static CameraPosition getMapCameraPosition() {
        City city = CityBusApplication.getCurrentCity();
        boolean cityRecognized = (city != null);

        final float CITY_UNKNOWN_LAT = 50.45f,
                    CITY_UNKNOWN_LNG = 30.523f,
                    CITY_UNKNOWN_ZOOM = 11f;

        float latitude = cityRecognized ? city.getLat() : CITY_UNKNOWN_LAT,
              longitude = cityRecognized ? city.getLng() : CITY_UNKNOWN_LNG,
              zoom = cityRecognized ? city.getZoom() : CITY_UNKNOWN_ZOOM;

        float mapLatitude = getPreferences().getFloat(getCityScopedKey("_map_camera_lat"), latitude),
              mapLongitude = getPreferences().getFloat(getCityScopedKey("_map_camera_lng"), longitude),
              mapZoom = getPreferences().getFloat(getCityScopedKey("_map_camera_zoom"), zoom),
              mapBearing = getPreferences().getFloat(getCityScopedKey("_map_camera_bearing"), 0f);

        // cityRecognized is reused here to mean that the saved point lies near the city.
        cityRecognized = MapUtils.isClose(mapLatitude, latitude, 2f)
            && MapUtils.isClose(mapLongitude, longitude, 2f);

        LatLng cameraTarget = new LatLng(cityRecognized ? mapLatitude : latitude, cityRecognized ? mapLongitude : longitude);
        float cameraZoom = cityRecognized ? mapZoom : zoom;
        float cameraBearing = mapBearing;

        return CameraPosition.builder()
            .target(cameraTarget)
            .zoom(Float.isNaN(cameraZoom) ? zoom : cameraZoom)
            .bearing(Float.isNaN(cameraBearing) ? 0f : cameraBearing)
            .build();
    }

    /**
     * Writes only when the target passes the same nearness check against the current city, so a
     * camera moved far away does not replace the city's saved view.
     */
    public static void saveMapCamera(CameraPosition cameraPosition) {
        City city = CityBusApplication.getCurrentCity();
        boolean cityRecognized = (city != null);

        final float CITY_UNKNOWN_LAT = 50.45f,
                CITY_UNKNOWN_LNG = 30.523f;

        float latitude = cityRecognized ? city.getLat() : CITY_UNKNOWN_LAT,
                longitude = cityRecognized ? city.getLng() : CITY_UNKNOWN_LNG;

        boolean coordsBelongToCity = MapUtils.isClose(cameraPosition.target.latitude, latitude, 2.0D)
            && MapUtils.isClose(cameraPosition.target.longitude, longitude, 2.0D);

        if (coordsBelongToCity) {
            getPreferences().edit().putFloat(getCityScopedKey("_map_camera_lat"), (float) cameraPosition.target.latitude)
                    .putFloat(getCityScopedKey("_map_camera_lng"), (float) cameraPosition.target.longitude)
                    .putFloat(getCityScopedKey("_map_camera_zoom"), cameraPosition.zoom)
                    .putFloat(getCityScopedKey("_map_camera_bearing"), cameraPosition.bearing)
                    .apply();
        }
    }

    public static String getMapCameraString() {
        // Produces "lat,lng,zoom;bearing;type;traffic" using the US locale so decimals keep dots,
        // for example "47.09700,37.54300,14.0;0;1;0". Missing parts read as 0.
        return String.format(Locale.US, "%.5f,%.5f,%.1f;%.0f;%d;%d",
            getPreferences().getFloat(getCityScopedKey("_map_camera_lat"), 0f),
            getPreferences().getFloat(getCityScopedKey("_map_camera_lng"), 0f),
            getPreferences().getFloat(getCityScopedKey("_map_camera_zoom"), 0f),
            getPreferences().getFloat(getCityScopedKey("_map_camera_bearing"), 0f),
            getMapType(), isMapTrafficEnabled() ? 1 : 0);
    }

    public static ArrayList<Long> getSelectedRouteIds() {
        // Without a saved selection the default is ids 1 through 20. A stored empty string splits
        // to no entries and gives an empty list; a non-numeric entry throws.
        String[] s = TextUtils.split(getPreferences().getString(getCityScopedKey("_routes_ids_selected"), "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20"), ",");
        ArrayList<Long> out = new ArrayList<>(s.length);
        for (String r : s) {
            out.add(Long.valueOf(r));
        }

        return out;
    }

    public static void setSelectedRouteIds(List<Long> ids) {
        getPreferences().edit().putString(getCityScopedKey("_routes_ids_selected"), TextUtils.join(",", ids)).apply();
    }

    public static int getSearchRadius() {
        return preferences.getInt("search_radius_value", 250);
    }

    public static void setSearchRadius(int radius) {
        preferences.edit().putInt("search_radius_value", radius).apply();
    }

    /**
     * Returns only timestamps from the last 24 hours. Older entries stay stored until
     * setRecentSearchTimestamps writes a list back. An empty string yields an empty list.
     */
    public static ArrayList<Long> getRecentSearchTimestamps() {
        String[] s = TextUtils.split(preferences.getString("search_timestamps", ""), ",");
        ArrayList<Long> out = new ArrayList<>(s.length);
        for (String r : s) {
            Long v = Long.parseLong(r);
            if (v > System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                out.add(v);
            }
        }

        return out;
    }

    public static void setRecentSearchTimestamps(List<Long> timestamps) {
        preferences.edit().putString("search_timestamps", TextUtils.join(",", timestamps)).apply();
    }

    public static Set<String> getSearchVehicleTypes() {
        String[] defaultTypes = CityBusApplication.getInstance().getResources().getStringArray(R.array.search_vehicle_type_values);
        // The default is every vehicle type in the resource array.
        return preferences.getStringSet("search_vehicle_types", new HashSet<>(Arrays.asList(defaultTypes)));
    }

    public static void setSearchVehicleTypes(Set<String> types) {
        preferences.edit().putStringSet("search_vehicle_types", types).apply();
    }

    public static long getCityDbVersion() {
        return getDbCurrentVersion(getCityId());
    }

    public static long getDbCurrentVersion(long cityId) {
        return preferences.getLong(buildCityKey("_db_current_version", cityId), 0L);
    }

    public static long getDbMajorVersion(long cityId) {
        return preferences.getLong(buildCityKey("_db_major_version", cityId), 0L);
    }

    public static void setDbCurrentVersion(long version, long cityId) {
        preferences.edit().putLong(buildCityKey("_db_current_version", cityId), version).apply();
    }

    public static void setDbMajorVersion(long version, long cityId) {
        // Setting the major version resets the current version to the same value, so both start
        // equal.
        preferences.edit()
            .putLong(buildCityKey("_db_major_version", cityId), version)
            .putLong(buildCityKey("_db_current_version", cityId), version)
            .apply();
    }

    /**
     * Always writes city_id. The camera and route selection are seeded from the City only when
     * this city has no saved route selection yet, so a user's earlier view survives later
     * switches. The bearing is not seeded.
     */
    public static void setCityId(City city) {
        long cityId = city.getId();

        SharedPreferences.Editor editor = getPreferences().edit().putLong("city_id", cityId);
        if (!getPreferences().contains(buildCityKey("_routes_ids_selected", cityId))) {
            editor.putFloat(buildCityKey("_map_camera_lat", cityId), city.getLat())
                  .putFloat(buildCityKey("_map_camera_lng", cityId), city.getLng())
                  .putFloat(buildCityKey("_map_camera_zoom", cityId), city.getZoom())
                  .putString(buildCityKey("_routes_ids_selected", cityId), city.getRoutes());
        }

        editor.apply();
    }

    public static boolean shouldShowLikeDialog(long showEveryMs) {
        // A zero interval disables the dialog entirely.
        if (showEveryMs == 0L) {
            return false;
        }

        final String LIKE_DIALOG_KEY = getCityScopedKey("_like_dialog_shown_at");

        long shownAt = preferences.getLong(LIKE_DIALOG_KEY, 0L);
        // The first call only starts the clock and returns false, so the dialog appears one
        // interval later: shownAt 1000 with interval 500 gives true once now exceeds 1500.
        if (shownAt == 0L) {
            setLikeDialogShownAt(System.currentTimeMillis());
            return false;
        }

        return (shownAt + showEveryMs) < System.currentTimeMillis();
    }

    public static void setLikeDialogShownAt(long value) {
        preferences.edit().putLong(getCityScopedKey("_like_dialog_shown_at"), value).apply();
    }

    public static void setCitiesLastChecked(long value) {
        preferences.edit().putLong("cities_last_checked", value).apply();
    }

    public static boolean isCitiesUpdateDue() {
        long DAY_MS = 24 * 60 * 60 * 1000;
        long lastChecked = preferences.getLong("cities_last_checked", 0L);

        return (lastChecked + DAY_MS) < System.currentTimeMillis();
    }

    /**
     * A new non-zero broadcast id is shown at once. The same id repeats only after showEverySec
     * seconds have passed since saveBroadcastShown. The 1000L makes the multiplication long, so
     * large intervals do not overflow int.
     */
    public static boolean shouldShowBroadcast(int broadcastId, int showEverySec, long cityId) {
        if (broadcastId == 0) {
            return false;
        }

        int savedBroadcastId = preferences.getInt(buildCityKey("_broadcast_last_id", cityId), 0);
        if (broadcastId != savedBroadcastId) {
            return true;
        }

        long shownAt = preferences.getLong(buildCityKey("_broadcast_shown_at", cityId), 0L);
        return (shownAt + showEverySec * 1000L) < System.currentTimeMillis();
    }

    public static void saveBroadcastShown(int broadcastId, long cityId) {
        preferences.edit()
            .putInt(buildCityKey("_broadcast_last_id", cityId), broadcastId)
            .putLong(buildCityKey("_broadcast_shown_at", cityId), System.currentTimeMillis())
            .apply();
    }

    /**
     * Records and returns true only for a code above the stored one, so each higher version
     * triggers the what's-new screen once.
     */
    public static boolean updateWhatsNewVersion(int versionCode) {
        int last = preferences.getInt("whats_new_version", 0);

        if (versionCode > last) {
            preferences.edit().putInt("whats_new_version", versionCode).apply();
            return true;
        }

        return false;
    }

    public static int getLatestFavTypeIndex() {
        return preferences.getInt("latest_fav_type_index", 0);
    }

    public static void setLatestFavTypeIndex(int value) {
        preferences.edit().putInt("latest_fav_type_index", value).apply();
    }

    public static int getLatestRouteTypeIndex() {
        return preferences.getInt("latest_route_type_index", 0);
    }

    public static void setLatestRouteTypeIndex(int value) {
        preferences.edit().putInt("latest_route_type_index", value).apply();
    }

    public static String getCityScopedKey(String key) {
        return buildCityKey(key, getCityId());
    }

    /**
     * For example, key "_map_camera_lat" with city 7 gives "city_7_map_camera_lat".
     */
    public static String buildCityKey(String key, long cityId) {
        return "city_" + cityId + key;
    }

    /**
     * Triggered by the old camera key, which is removed at the end, so the migration runs once.
     * Old flat values are copied into the current city's scoped keys, so city_id must already be
     * set.
     */
    private static void migrateLegacyPreferences() {
        if (!preferences.contains("buses_map_camera_lat")) {
            return;
        }

        preferences.edit()
            .putFloat(getCityScopedKey("_map_camera_lat"), preferences.getFloat("buses_map_camera_lat", 50.45f))
            .putFloat(getCityScopedKey("_map_camera_lng"), preferences.getFloat("buses_map_camera_lng", 30.523f))
            .putFloat(getCityScopedKey("_map_camera_zoom"), preferences.getFloat("buses_map_camera_zoom", 11f))
            .putFloat(getCityScopedKey("_map_camera_bearing"), preferences.getFloat("buses_map_camera_bearing", 0f))
            .putString(getCityScopedKey("_routes_ids_selected"), preferences.getString("routes_ids_selected", ""))
            .putLong(getCityScopedKey("_like_dialog_shown_at"), preferences.getLong("like_dialog_show_at", 0L))
            .putBoolean("show_vehicles_count", preferences.getBoolean("show_buses_count", false))
            .remove("show_buses_count")
            .remove("buses_map_camera_lat")
            .remove("buses_map_camera_lng")
            .remove("buses_map_camera_zoom")
            .remove("buses_map_camera_bearing")
            .remove("routes_ids_selected")
            .remove("like_dialog_show_at")
            .remove("data_box_version")
            .remove("db_version")
            .remove("db_mapping")
            .remove("broadcast_last_id")
            .remove("broadcast_show_at")
            .apply();
    }

    /**
     * "1" forces light and "2" forces dark. Any other value follows the system on Android Q and
     * newer, and follows battery saver before that.
     */
    public static int getAppTheme() {
        String theme = preferences.getString("app_theme", "0");

        switch (theme) {
            case "1":
                return AppCompatDelegate.MODE_NIGHT_NO;

            case "2":
                return AppCompatDelegate.MODE_NIGHT_YES;

            default:
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM :
                    AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }
    }

    public static void init(SharedPreferences pref) {
        preferences = pref;

        // The city is set before migrating so that the migrated values land under the city_7 keys.
        if (!hasSelectedCity()) {
            AppSettings.setCityId(7L);
            AppSettings.migrateLegacyPreferences();
        }

        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;

        // Users on method 1 with no recorded city check are moved to method 2. The check time is
        // back-dated by 100000000 ms (about 27.8 hours), more than a day, so isCitiesUpdateDue
        // returns true at once.
        if (!preferences.contains("cities_last_checked") &&
                preferences.contains("db_update_method") && preferences.getString("db_update_method", "2").equals("1")) {

            editor.putString("db_update_method", "2").putLong("cities_last_checked", System.currentTimeMillis() - 100000000L);

            changed = true;
        }

        if (!preferences.contains("smooth_animation_enabled")) {
            // Smooth animation defaults to on only for display densities of 2 or more.
            editor.putBoolean("smooth_animation_enabled", (MapUtils.getDisplayDensity(null) >= 2f));
            changed = true;
        }

        if (!preferences.contains("whats_new_version")) {
            // When tutorial is already stored, 0 is written, so the next updateWhatsNewVersion
            // call with a positive code returns true. Otherwise the resource version is written,
            // and that version's call returns false.
            int version = preferences.contains("tutorial") ?
                0 : CityBusApplication.getInstance().getResources().getInteger(R.integer.whats_new_version);

            editor.putInt("whats_new_version", version);
            changed = true;
        }

        // All defaults go out in a single apply, and none is issued when nothing changed.
        if (changed) {
            editor.apply();
        }
    }

    // Map buttons without borders: the map's compass moves below them and a followed vehicle turns the map (TrackingMapFragment).
    public static boolean useBorderlessMapControls() {
        return preferences.getBoolean("borderless_map_controls", false);
    }
}
