package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import c.a.h_2;
import c.a.k;

import com.google.firebase.analytics.FirebaseAnalytics;

import g.u;

import h.d_2;
import h.l;

import j.m;
import j.s.f_2;
import j.s.i_2;
import j.s.s;
import j.s.t;
import j.s.w;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.c_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.events.DbUpdateEvent;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.CityRepository;
import ua.in.citybus.util.MapUtils;

/**
 * Runs full city downloads, incremental upgrades and city-list checks. Each of the first two has a
 * flag that ignores a new request while one is running.
 */
public class DatabaseUpdater {
    private ApiClient apiFactory;
    private boolean upgrading;
    private boolean cityUpdating;
    private c.a.p.a_2 downloadSubscriptions = new c.a.p.a_2();
    private c.a.p.a_2 upgradeSubscriptions = new c.a.p.a_2();

    public DatabaseUpdater() {
        c_2.c().p(this);
    }

    private ApiClient getApiFactory() {
        if (apiFactory == null) {
            apiFactory = new ApiClient(AppConfig.getSecondaryApiUrl());
        }
        return apiFactory;
    }

    public void downloadCity(City city, long delay, final ProgressResponseBody.ProgressListener listener,
                             final UpdateCallback callback) {
        // A second call while a download runs returns without calling the callback. The flag is
        // cleared by success, error or cancelCityDownload.
        if (cityUpdating) {
            return;
        }
        cityUpdating = true;
        final CityApi api = getApiFactory().createServiceWith(CityApi.class,
                new AuthInterceptor() {
                    @Override
                    public g.c0 a(u.a_2 chain) throws IOException {
                        // Intercept the request
                        g.c0 originalResponse = super.a(chain);
                        // Update the response with the progress
                        g.c0.a_2 builder = originalResponse.G();
                        builder.b(new ProgressResponseBody(originalResponse.a(), listener));
                        return builder.c();
                    }
                });

        downloadSubscriptions.b(h_2.U(delay, TimeUnit.MILLISECONDS)
                .R(c.a.v.a_2.b()).F(c.a.v.a_2.b())
                .v(integer -> api.fetchCityDatabase(city.getUrl()))
                .K(this::withRetry)
                .O(response ->
                                onCityDownloaded(city, callback, response),
                        error -> onDownloadError(callback, error)));
    }

    /**
     * The counter lives in the object created per call, so each subscription starts at 0. The
     * first three throwables take the h_2.D branch, and the fourth and later ones take the h_2.s
     * branch.
     */
    private k withRetry(h_2 errors) {
        return errors.v(new c.a.r.e_2<Throwable, k<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public k<? extends Throwable> apply(Throwable throwable) {
                if (attempts++ < 3)
                    return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
                .F(c.a.o.c.a_2.a());
    }

    private k withRetryUpgrade(h_2 errors) {
        return errors.v(new c.a.r.e_2<Throwable, k<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public k<? extends Throwable> apply(Throwable throwable) {
                if (attempts++ < 3)
                    return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
                .F(c.a.o.c.a_2.a());
    }

    private k withRetryCities(h_2 errors) {
        return errors.v(new c.a.r.e_2<Throwable, k<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public k<? extends Throwable> apply(Throwable throwable) {
                if (attempts++ < 3)
                    return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
                .F(c.a.o.c.a_2.a());
    }

    private void onCityDownloaded(City city, UpdateCallback callback, m<g.d0> response)
            throws FileNotFoundException {
        boolean result = false;
        long version = 0;
        // Without this header nothing is written and the callback gets (false, 0).
        String currentVersion = response.d().a("Current-Version");

        if (currentVersion != null) {
            long currentVersionLong = Long.parseLong(currentVersion);
            File filesDir = CityBusApplication.getInstance().getFilesDir();
            File tmpDir = new File(filesDir, city.getUrl());
            tmpDir.mkdirs();
            // For example, city url "kyiv" and version 42 give <filesDir>/kyiv/42.db.
            File sqliteFile = new File(filesDir, city.getUrl() + "/" + currentVersionLong + ".db");
            // This is set before the import, so the city object holds the new version even when
            // the import returns false.
            city.setDbVersion(currentVersionLong);
            d_2 sink = l.a(l.d(sqliteFile));
            sink.H(response.a().A());
            sink.close();

            result = CityBusApplication.getDataManager().importCityArchive(city, sqliteFile);
            tmpDir.delete();

            // Only a successful import stores the version, remaps favourites, posts events and
            // reports the version; otherwise the callback gets (false, 0).
            if (result) {
                AppSettings.setDbMajorVersion(currentVersionLong, city.getId());

                List<Long> routeIds = CityBusApplication.getDataManager().getRouteIds();
                CityBusApplication.getInstance().getFavouritesManager().updateRouteIds(routeIds);
                c_2.c().n(new ConfigChangedEvent());
                c_2.c().k(new DbUpdateEvent(routeIds));
                version = currentVersionLong;
            }
            callback.onResult(result, version);

            response.a().close();
        } else {
            callback.onResult(false, 0);
        }
        // The flag is cleared after the callback, so a downloadCity call made from inside the
        // callback is ignored.
        cityUpdating = false;
    }

    private void onDownloadError(UpdateCallback callback, Throwable e) {
        e.printStackTrace();
        callback.onResult(false, 0);
        cityUpdating = false;
    }

    public void cancelCityDownload() {
        cityUpdating = false;
        downloadSubscriptions.j();
        // A new container replaces the cleared one so later downloads can be added.
        downloadSubscriptions = new c.a.p.a_2();
    }

    public void cancelUpgrade() {
        upgradeSubscriptions.j();
        upgradeSubscriptions = new c.a.p.a_2();
        upgrading = false;
    }

    @org.greenrobot.eventbus.m
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        ApiClient apiFactory = getApiFactory();
        // The existing client is rebased only when the configured URL differs.
        if (!AppConfig.getSecondaryApiUrl().equals(apiFactory.getBaseUrl())) {
            apiFactory.setBaseUrl(AppConfig.getSecondaryApiUrl());
        }
    }

    @SuppressLint("CheckResult")
    public void upgradeCity(City city, long localVersion, long remoteVersion, long delay,
                            UpdateCallback callback) {
        // Equal versions, or an upgrade already running, return without calling the callback.
        if (upgrading || localVersion == remoteVersion) {
            return;
        }
        final CityApi api = getApiFactory().createService(CityApi.class);
        upgrading = true;

        upgradeSubscriptions.b(h_2.U(delay, TimeUnit.MILLISECONDS)
                .v(integer -> api.fetchUpgrade(city.getUrl(), localVersion, remoteVersion))
                .R(c.a.v.a_2.b()).F(c.a.o.c.a_2.a())
                .K(this::withRetryUpgrade)
                .O(response ->
                                onUpgradeResponse(city, remoteVersion, callback, response),
                        error -> onUpgradeError(callback, error)));
    }

    private void onUpgradeResponse(City city, long remoteVersion, UpdateCallback callback, m<UpdateResponse> response) {
        UpdateResponse data = response.a();
        if (response.e() && data != null) {
            CityRepository dataManager = CityBusApplication.getDataManager();
            // The city is selected first so the writes below apply to it. Deletions run before
            // insertions, so anything both deleted and re-added ends up stored.
            dataManager.selectCity(city.getId());
            dataManager.removeRoutes(data.routesDelete);
            dataManager.removeStops(data.stopsDelete);
            dataManager.putRoutes(data.routes);
            dataManager.putStops(data.stops);
            dataManager.updateFavoriteRoutes(data.routesDisabled);
            if (data.city != null) {
                dataManager.putCity(data.city);
                CityBusApplication.reloadCurrentCity();
            }

            // Deleted route ids plus ids of sent routes, with null lists counted as empty. For
            // example, delete [3] with routes 5 and 7 gives [3, 5, 7].
            List<Long> routeIds = data.routesDelete == null
                    ? new ArrayList<>()
                    : new ArrayList<>(data.routesDelete);
            if (data.routes != null) {
                for (Route route : data.routes) {
                    routeIds.add(route.getId());
                }
            }
            CityBusApplication.getInstance().getFavouritesManager().updateRouteIds(routeIds);
            AppSettings.setDbCurrentVersion(remoteVersion, city.getId());

            Bundle params = new Bundle();
            params.putLong("value", remoteVersion);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).a("db_update", params);
            c_2.c().n(new ConfigChangedEvent());
            c_2.c().k(new DbUpdateEvent(routeIds));
            callback.onResult(true, remoteVersion);
        } else {
            callback.onResult(false, 0);
        }
        // As with downloads, this is cleared only after the callback has run.
        upgrading = false;
    }

    private void onUpgradeError(UpdateCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onResult(false, 0);
        upgrading = false;
    }

    /**
     * Sends the saved cities version in the Current-Version header. A 304 counts as success with
     * the stored version; any other non-success code reports (false, 0) and leaves the
     * last-checked time unchanged.
     */
    @SuppressLint("CheckResult")
    public void checkMariupolUpdate(UpdateCallback callback) {
        getApiFactory().createService(CityApi.class)
                .fetchCities("mariupol", AppSettings.getCitiesVersion())
                .R(c.a.v.a_2.b()).F(c.a.o.c.a_2.a())
                .K(this::withRetryCities)
                .O(response -> {
                    long newVersion = 0;
                    if (response.e()) {
                        MapUtils.logResponse(response);
                        String currentVersion = response.d().a("Current-Version");
                        if (currentVersion != null) {
                            // If the header is missing, newVersion stays 0. Nothing is saved, yet
                            // success is reported with version 0.
                            newVersion = Long.parseLong(currentVersion);
                        }
                        if (newVersion > AppSettings.getCitiesVersion()) {
                            b.b.d.f_2 jsonFactory = new b.b.d.g_2().c()
                                    .e(b.b.d.d_2.LOWER_CASE_WITH_UNDERSCORES).b();

                            File filesDir = CityBusApplication.getInstance().getFilesDir();
                            File tmpDir = new File(filesDir, "mariupol");
                            tmpDir.mkdirs();

                            String relPath = "mariupol/" + currentVersion;
                            File jsonFile = new File(CityBusApplication.getInstance()
                                    .getFilesDir(), relPath);

                            d_2 sink = l.a(l.d(jsonFile));
                            sink.H(response.a().A());
                            sink.close();

                            List<City> cities = CityRepository.parseCities(jsonFile, relPath, jsonFactory);
                            // The cities version advances only when a non-empty list was parsed.
                            // The city is reloaded and the event posted either way.
                            if (cities != null && !cities.isEmpty()) {
                                CityBusApplication.getDataManager().putCities(cities);
                                AppSettings.setCitiesVersion(newVersion);
                            }
                            tmpDir.delete();

                            CityBusApplication.reloadCurrentCity();
                            c_2.c().n(new ConfigChangedEvent());
                        }
                        AppSettings.setCitiesLastChecked(System.currentTimeMillis());
                    } else if (response.b() != 304) {
                        callback.onResult(false, 0);
                        return;
                    } else {
                        AppSettings.setCitiesLastChecked(System.currentTimeMillis());
                        newVersion = AppSettings.getCitiesVersion();
                    }
                    callback.onResult(true, newVersion);
                },
                error -> {
                    error.printStackTrace();
                    callback.onResult(false, 0);
                });
    }

    interface CityApi {
        @f_2("{appUrl}/cities?v=2332")
        h_2<m<g.d0>> fetchCities(@s("appUrl") String appUrl,
                                         @i_2("Current-Version") long version);

        @f_2("{cityUrl}/db?v=2332")
        @w
        h_2<m<g.d0>> fetchCityDatabase(
                @s("cityUrl") String cityUrl);

        @f_2("{cityUrl}/upgrade?v=2332")
        h_2<m<UpdateResponse>> fetchUpgrade(
                @s("cityUrl") String cityUrl,
                @t("current") long current,
                @t("upgrade") long upgrade);
    }

    /**
     * Any field may be null. Only routesDelete, routes and city are checked before use.
     */
    private static class UpdateResponse {
        @b.b.d.x.a_2
        List<Stop> stops;
        @b.b.d.x.a_2
        List<Route> routes;
        @b.b.d.x.a_2
        List<Long> stopsDelete;
        @b.b.d.x.a_2
        List<Long> routesDelete;
        @b.b.d.x.a_2
        List<Long> routesDisabled;
        @b.b.d.x.a_2
        City city;
    }

    public interface UpdateCallback {
        void onResult(boolean success, long version);
    }
}
