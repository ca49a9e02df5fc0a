/*
 * Process-wide holder for the current city, the city repository, the route cache, remote config
 * and the database updater. The static accessors work once onCreate has stored the instance.
 * onCreate sets up settings, night mode, analytics, remote config defaults, the repository and the
 * route cache, then restores the saved city. setCurrentCity fans a city change out: it persists
 * the id, opens the city's store, resets the route cache, re-filters the saved routes and tunes
 * the BusMarker motion constants. After each remote config fetch a sticky ConfigChangedEvent is
 * posted. When requested, checkCityDataUpdate then leads to startDataSync, which compares stored,
 * required and major database versions to decide between a full download and an incremental
 * upgrade.
 */
package ua.in.citybus;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import io.reactivex.plugins.RxJavaPlugins;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.events.RoutesSelectedEvent;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.BusMarker;
import ua.in.citybus.model.City;
import ua.in.citybus.networking.DatabaseUpdater;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.CityRepository;
import ua.in.citybus.util.RouteCache;

public class CityBusApplication extends Application
{
    /**
     * These statics are assigned in onCreate (instance, dataManager) or by the city setters. Until
     * then the getters return null.
     */
    private static CityBusApplication instance;
    private static City currentCity;
    private static CityRepository dataManager;
    /**
     * A single updater instance is shared by the version check, the downloads and the upgrades,
     * and callers can reach it through getDatabaseUpdater.
     */
    private final DatabaseUpdater databaseUpdater = new DatabaseUpdater();
    private FirebaseRemoteConfig remoteConfig;
    /**
     * saveSelectedRoutes replaces this list with a new one; getSelectedRoutes returns it directly
     * rather than a copy.
     */
    private ArrayList<Long> selectedRoutes = new ArrayList<>();
    private RouteCache routeCache;

    private void checkCityDataUpdate() {
        // Empty city is not supported
        if (currentCity == null) return;

        long citiesVersion = AppSettings.getCitiesVersion();
        // Minimal known cities version
        final long defaultCitiesVersion = 1627900000;
        // A stored cities version below the floor, e.g. 0 on a fresh install, is raised to the
        // floor and saved, so later comparisons never use the lower value.
        if (citiesVersion < defaultCitiesVersion) {
            AppSettings.setCitiesVersion(defaultCitiesVersion);
            citiesVersion = defaultCitiesVersion;
        }
        long configDbVersion = AppConfig.getDbVersion();
        // When city selection is off, or the stored cities version already reaches the config's
        // database version, sync starts after 5000 ms. Otherwise the Mariupol update check runs
        // first, and its callback starts the same sync whatever it reports.
        if (!AppConfig.isCitySelectionEnabled() || citiesVersion >= configDbVersion) {
            startDataSync(5000, false);
        } else {
            databaseUpdater.checkMariupolUpdate(this::onUpdateChecked);
        }
    }

    public static City getCurrentCity()
    {
        return currentCity;
    }

    public static CityRepository getDataManager()
    {
        return dataManager;
    }

    public static CityBusApplication getInstance()
    {
        return instance;
    }

    private void onUpdateChecked(boolean hasSysUpdate, long sysVersion) {
        startDataSync(5000, false);
    }

    /**
     * The event is posted sticky so EventBus keeps it for later lookups. startTasks is true only
     * for callers that want the city data check to follow.
     */
    private void onRemoteConfigFetched(boolean startTasks, Boolean result) {
        // Notify listeners about the new config
        EventBus.getDefault().postSticky(new ConfigChangedEvent());

        if (startTasks) {
            checkCityDataUpdate();
        }
    }

    public static void reloadCurrentCity()
    {
        if (currentCity == null) return;
        // Replaces the cached city object with the repository's current copy for the same id, so
        // changes written through putCity become visible.
        currentCity = getDataManager().getCity(currentCity.getId());
    }

    public static void clearCurrentCity()
    {
        // Saving 0 clears the stored choice. A null current city makes startDataSync and
        // checkCityDataUpdate return early.
        AppSettings.setCityId(0);
        currentCity = null;
    }

    public static void setCurrentCityById(long cityId)
    {
        // If the repository yields null for the id, setCurrentCity ignores it and the current city
        // stays unchanged.
        City newCity = dataManager.getCity(cityId);
        CityBusApplication.setCurrentCity(newCity);
    }

    public static void setCurrentCity(City newCity)
    {
        if (newCity == null) return;
        // The heavy setup runs only when switching to a different id, or when the same city's
        // store is not open. Reselecting the active city with an open store does nothing.
        boolean notSelected = currentCity == null || (newCity.getId() != currentCity.getId());
        if (notSelected || !getDataManager().isStoreOpen(newCity.getId()))
        {
            AppConfig.logCityView(newCity);
            currentCity = newCity;
            // Save city id to preferences
            AppSettings.setCityId(newCity);
            getDataManager().selectCity(newCity.getId());
            // Setup routes manager
            getInstance().getRouteCache().clear();
            // Saved route ids are reloaded after the cache is cleared; saveSelectedRoutes then
            // drops any id the cache cannot resolve.
            ArrayList<Long> routeIds = AppSettings.getSelectedRouteIds();
            getInstance().saveSelectedRoutes(routeIds);

            // Bus movement parameters depend on the city
            int quality = newCity.getQuality() > 0 ? newCity.getQuality() : 150;
            BusMarker.smallOffset = quality;
            BusMarker.maxPositionError = quality * 2;
            BusMarker.fadeWindowMs = quality * 1000F;
        }
    }

    private void initRemoteConfig()
    {
        // Kick off app defaults
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config fetches reach the network at most once per 3600 s; the XML defaults apply
        // until a fetch activates.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public void startDataSync(int delay, boolean soft) {
        if (currentCity == null) return;

        long dbCurrentVersion = AppSettings.getDbCurrentVersion(currentCity.getId());
        // With city selection on, the required version is the larger of the city's own version and
        // the config's per-city value, e.g. max(100, 120) = 120. With selection off, the global
        // config version is used.
        long dbRequiredVersion = AppConfig.isCitySelectionEnabled() ? Math.max(currentCity.getDbVersion(), AppConfig.getDbVersionFor(currentCity.getId(), true)): AppConfig.getDbVersion();
        long dbCurrentMajorVersion = AppSettings.getDbMajorVersion(currentCity.getId());
        long dbConfigMajorVersion = AppConfig.getDbVersionFor(currentCity.getId(), false);

        // Raise the city's DB version to the newest known one
        long potentialDbVersion = Math.max(dbRequiredVersion, dbConfigMajorVersion);
        if (currentCity.getDbVersion() < potentialDbVersion) {
            currentCity.setDbVersion(potentialDbVersion);
            getDataManager().putCity(currentCity);

            // Notify listeners about the changed city
            EventBus.getDefault().postSticky(new ConfigChangedEvent());
        }

        // Download when allowed by settings or when forced
        boolean canDownloadData = AppSettings.isUpdateAllowed(this) || soft;
        if (canDownloadData)
        {
            // A major version gap takes priority and triggers a full city download, e.g. stored
            // major 1 < config 2. Only without that gap is an incremental upgrade run, e.g. from
            // 110 to 120.
            if (dbCurrentMajorVersion < dbConfigMajorVersion) {
                databaseUpdater.downloadCity(currentCity, delay, (downloaded, total, updated) -> {
                }, (success, version) -> {
                    // Only a successful download is logged, with the new version sent as "value".
                    if (success) {
                        Bundle params = new Bundle();
                        params.putLong("value", version);
                        FirebaseAnalytics
                                .getInstance(getInstance())
                                .logEvent("db_update_major", params);
                    }
                });
            }
            else if (dbCurrentVersion < dbRequiredVersion) {
                databaseUpdater.upgradeCity(currentCity, dbCurrentVersion, dbRequiredVersion, delay, (success, version) -> {

                });
            }
        }
    }

    public DatabaseUpdater getDatabaseUpdater()
    {
        return databaseUpdater;
    }

    public FirebaseRemoteConfig getRemoteConfig()
    {
        return remoteConfig;
    }

    public ArrayList<Long> getSelectedRoutes()
    {
        return selectedRoutes;
    }

    public RouteCache getRouteCache()
    {
        return routeCache;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The instance is stored first so the static getInstance works for everything initialised
        // below, including setCurrentCity.
        instance = this;

        // Ensure settings initialization
        AppSettings.init(PreferenceManager.getDefaultSharedPreferences(this));

        // Apply saved night mode
        AppCompatDelegate.setDefaultNightMode(AppSettings.getAppTheme());

        FirebaseAnalytics
                .getInstance(this)
                .logEvent(FirebaseAnalytics.Event.APP_OPEN, null);

        // Load default values into remote config
        initRemoteConfig();

        // Subscribe for broadcast topic messages
        FirebaseMessaging.getInstance().subscribeToTopic("broadcast");

        // The repository must exist before the route cache and before the city restore, because
        // both use it.
        dataManager = new CityRepository(this);

        // Saved routes cache
        routeCache = new RouteCache(dataManager);

        // Undeliverable RxJava errors go to this handler instead of the library default, which
        // would rethrow them.
        RxJavaPlugins.setErrorHandler(throwable -> {
            String errorMessage = "Default RX error handler: " + throwable;
        });

        // Restore current city if selected
        if (AppSettings.hasSelectedCity())
        {
            // The saved city is restored here, which also reloads its selected routes into the
            // fresh route cache.
            setCurrentCityById(AppSettings.getCityId());
        }
    }

    public void saveSelectedRoutes(ArrayList<Long> routes)
    {
        // Exclude deleted / not cached routes first
        ArrayList<Long> routesToRemove = new ArrayList<>();
        // Example: for routes [3, 7, 9] with only 3 and 9 cached, 7 is removed. The caller's list
        // itself is modified in place.
        for (int i = 0; i < routes.size(); i++) {
            Long id = routes.get(i);
            if (routeCache.getRoute(id) == null) {
                routesToRemove.add(id);
            }
        }
        routes.removeAll(routesToRemove);

        // A copy is kept, so later changes to the caller's list do not alter the stored selection.
        this.selectedRoutes = new ArrayList<Long>(routes);
        // Save ids to preferences
        AppSettings.setSelectedRouteIds(selectedRoutes);
        // Notify map tab
        EventBus.getDefault().postSticky(new RoutesSelectedEvent(selectedRoutes));
        // Send Analytics data
        Bundle params = new Bundle();
        // Ids are sent as one comma-joined string, e.g. "3,9".
        params.putString(
                FirebaseAnalytics.Param.ITEM_ID,
                TextUtils.join(",", selectedRoutes));
        FirebaseAnalytics
                .getInstance(getBaseContext())
                .logEvent("routes_select_changed", params);
    }

    public void fetchRemoteConfig(boolean startTasks) {
        // Only a successful fetch reaches onRemoteConfigFetched. MainActivity passes true to run
        // the city data check, and CitiesActivity passes false so only the event is posted.
        remoteConfig.fetchAndActivate().addOnSuccessListener(r -> onRemoteConfigFetched(startTasks, r));
    }
}
