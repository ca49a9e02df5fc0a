/*
 * Downloads and applies city data from the secondary API: a full SQLite database per city,
 * incremental upgrades between two versions, and the city list under "mariupol". Each operation
 * runs on RxJava, retries through withRetry and reports once through
 * UpdateCallback.onResult(success, version). The cityUpdating and upgrading flags ignore a second
 * download or upgrade while one is running. The result and error handlers clear them, and so do
 * the cancel methods. The constructor registers on the default EventBus so config changes can
 * repoint the lazily built ApiClient. After a successful update it posts a sticky
 * ConfigChangedEvent and a DbUpdateEvent with the affected route ids.
 */
package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.Interceptor;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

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

public class DatabaseUpdater {
    /**
     * Built on first use by getApiFactory; onConfigChangedEvent keeps its base URL in step with
     * AppConfig.getSecondaryApiUrl.
     */
    private ApiClient apiFactory;
    private boolean upgrading;
    private boolean cityUpdating;
    /**
     * Downloads and upgrades use separate composites so cancelling one kind leaves the other
     * running. A disposed CompositeDisposable disposes anything added to it later, so each cancel
     * method puts a fresh one in its place.
     */
    private io.reactivex.disposables.CompositeDisposable downloadSubscriptions = new io.reactivex.disposables.CompositeDisposable();
    private io.reactivex.disposables.CompositeDisposable upgradeSubscriptions = new io.reactivex.disposables.CompositeDisposable();

    public DatabaseUpdater() {
        // Without this registration onConfigChangedEvent would never be called.
        EventBus.getDefault().register(this);
    }

    private ApiClient getApiFactory() {
        if (apiFactory == null) {
            apiFactory = new ApiClient(AppConfig.getSecondaryApiUrl());
        }
        return apiFactory;
    }

    public void downloadCity(City city, long delay, final ProgressResponseBody.ProgressListener listener,
                             final UpdateCallback callback) {
        // A call made during a running download returns without ever invoking its callback.
        if (cityUpdating) {
            return;
        }
        cityUpdating = true;
        // The interceptor keeps AuthInterceptor's handling by calling super.intercept. It then
        // wraps the body in ProgressResponseBody, so the listener is told about bytes as
        // onCityDownloaded streams the body to disk.
        final CityApi api = getApiFactory().createServiceWith(CityApi.class,
                new AuthInterceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        // Intercept the request
                        okhttp3.Response originalResponse = super.intercept(chain);
                        // Update the response with the progress
                        okhttp3.Response.Builder builder = originalResponse.newBuilder();
                        builder.body(new ProgressResponseBody(originalResponse.body(), listener));
                        return builder.build();
                    }
                });

        // The timer delays the request by delay ms. retryWhen resubscribes the whole chain, timer
        // included, so each retry waits delay plus 5 s. Both scheduler calls use io, so
        // onCityDownloaded and the callback run on a background thread.
        downloadSubscriptions.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(tick -> api.fetchCityDatabase(city.getUrl()))
                .retryWhen(this::withRetry)
                .subscribe(response ->
                                onCityDownloaded(city, callback, response),
                        error -> onDownloadError(callback, error)));
    }

    /**
     * The counter lives in the object created per call, so each subscription starts at 0. The
     * first three errors are retried after 5 s, and the fourth and later ones end the stream.
     */
    private ObservableSource withRetry(Observable errors) {
        // Each throwable passed on becomes a resubscription signal 5 s later. Observable.error is
        // not held by delay and ends the stream at once.
        return errors.flatMap(new io.reactivex.functions.Function<Throwable, ObservableSource<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                if (attempts++ < 3)
                    return Observable.just(throwable);
                return Observable.error(throwable);
            }
        }).delay(5, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Needs the Current-Version header. Without it the body is closed and failure is reported.
     * With it the body is written to <filesDir>/<cityUrl>/<version>.db and then imported.
     */
    private void onCityDownloaded(City city, UpdateCallback callback, Response<okhttp3.ResponseBody> response)
            throws IOException {
        boolean result = false;
        long version = 0;
        String currentVersion = response.headers().get("Current-Version");

        if (currentVersion != null) {
            // A non-numeric header, or an IOException while writing, is thrown out of the
            // subscriber's onNext and reaches onDownloadError, which resets cityUpdating.
            long currentVersionLong = Long.parseLong(currentVersion);
            File filesDir = CityBusApplication.getInstance().getFilesDir();
            File tmpDir = new File(filesDir, city.getUrl());
            tmpDir.mkdirs();
            File sqliteFile = new File(filesDir, city.getUrl() + "/" + currentVersionLong + ".db");
            // The version is set on the passed City before the import, whether or not the import
            // then succeeds.
            city.setDbVersion(currentVersionLong);
            BufferedSink sink = Okio.buffer(Okio.sink(sqliteFile));
            // The finally block closes the sink and the body even when writing fails partway.
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
                response.body().close();
            }

            result = CityBusApplication.getDataManager().importCityArchive(city, sqliteFile);
            tmpDir.delete();

            if (result) {
                // The major version is stored per city id only after a successful import.
                AppSettings.setDbMajorVersion(currentVersionLong, city.getId());

                // The selected-route cache is synced against every route id in the newly imported
                // database.
                List<Long> routeIds = CityBusApplication.getDataManager().getRouteIds();
                CityBusApplication.getInstance().getRouteCache().syncSelectedRoutes(routeIds);
                EventBus.getDefault().postSticky(new ConfigChangedEvent());
                EventBus.getDefault().post(new DbUpdateEvent(routeIds));
                version = currentVersionLong;
            }
            // A failed import reports success false with version 0.
            callback.onResult(result, version);
        } else {
            if (response.body() != null) response.body().close();
            callback.onResult(false, 0);
        }
        cityUpdating = false;
    }

    /**
     * Reached after withRetry gives up, or when onCityDownloaded throws; it frees the flag for the
     * next download.
     */
    private void onDownloadError(UpdateCallback callback, Throwable e) {
        e.printStackTrace();
        callback.onResult(false, 0);
        cityUpdating = false;
    }

    public void cancelCityDownload() {
        cityUpdating = false;
        // Disposing stops a pending timer, request or retry, and the callback is not invoked.
        downloadSubscriptions.dispose();
        downloadSubscriptions = new io.reactivex.disposables.CompositeDisposable();
    }

    public void cancelUpgrade() {
        // As with downloads, a cancelled upgrade never calls its callback.
        upgradeSubscriptions.dispose();
        upgradeSubscriptions = new io.reactivex.disposables.CompositeDisposable();
        upgrading = false;
    }

    /**
     * This instance also receives the ConfigChangedEvent it posts itself after an update. The URL
     * is only reset when it actually differs.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        ApiClient apiFactory = getApiFactory();
        if (!AppConfig.getSecondaryApiUrl().equals(apiFactory.getBaseUrl())) {
            apiFactory.setBaseUrl(AppConfig.getSecondaryApiUrl());
        }
    }

    @SuppressLint("CheckResult")
    public void upgradeCity(City city, long localVersion, long remoteVersion, long delay,
                            UpdateCallback callback) {
        // Equal versions, or an upgrade already running, return without calling back.
        if (upgrading || localVersion == remoteVersion) {
            return;
        }
        final CityApi api = getApiFactory().createService(CityApi.class);
        upgrading = true;

        // Here the result is observed on the main thread, so onUpgradeResponse and the callback
        // run there. A retry again repeats the initial delay.
        upgradeSubscriptions.add(Observable.timer(delay, TimeUnit.MILLISECONDS)
                .flatMap(tick -> api.fetchUpgrade(city.getUrl(), localVersion, remoteVersion))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(this::withRetry)
                .subscribe(response ->
                                onUpgradeResponse(city, remoteVersion, callback, response),
                        error -> onUpgradeError(callback, error)));
    }

    /**
     * The city is selected first, so the deletions, insertions and disabled-route update that
     * follow go to that city's data. Deletions run before puts.
     */
    private void onUpgradeResponse(City city, long remoteVersion, UpdateCallback callback, Response<UpdateResponse> response) {
        UpdateResponse data = response.body();
        if (response.isSuccessful() && data != null) {
            CityRepository dataManager = CityBusApplication.getDataManager();
            dataManager.selectCity(city.getId());
            dataManager.removeRoutes(data.routesDelete);
            dataManager.removeStops(data.stopsDelete);
            dataManager.putRoutes(data.routes);
            dataManager.putStops(data.stops);
            dataManager.updateDisabledRoutes(data.routesDisabled);
            if (data.city != null) {
                dataManager.putCity(data.city);
                CityBusApplication.reloadCurrentCity();
            }

            // Synced ids are the deleted ones plus every sent route. With routesDelete [4] and
            // routes with ids 7 and 9 this gives [4, 7, 9]. The copy keeps data.routesDelete from
            // being changed.
            List<Long> routeIds = data.routesDelete == null
                    ? new ArrayList<>()
                    : new ArrayList<>(data.routesDelete);
            if (data.routes != null) {
                for (Route route : data.routes) {
                    routeIds.add(route.getId());
                }
            }
            CityBusApplication.getInstance().getRouteCache().syncSelectedRoutes(routeIds);
            // An upgrade advances the current version, not the major version set by a full
            // download.
            AppSettings.setDbCurrentVersion(remoteVersion, city.getId());

            Bundle params = new Bundle();
            params.putLong("value", remoteVersion);
            // Logs a "db_update" analytics event with the new version as its value.
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", params);
            EventBus.getDefault().postSticky(new ConfigChangedEvent());
            EventBus.getDefault().post(new DbUpdateEvent(routeIds));
            callback.onResult(true, remoteVersion);
        } else {
            // Both non-2xx responses and an empty body count as failure.
            callback.onResult(false, 0);
        }
        upgrading = false;
    }

    private void onUpgradeError(UpdateCallback callback, Throwable throwable) {
        throwable.printStackTrace();
        callback.onResult(false, 0);
        upgrading = false;
    }

    /**
     * The stored cities version is sent as the Current-Version header. A 304 counts as success
     * with the stored version. Any other non-2xx fails. This subscription is kept in neither
     * composite, so neither cancel method stops it.
     */
    @SuppressLint("CheckResult")
    public void checkMariupolUpdate(UpdateCallback callback) {
        getApiFactory().createService(CityApi.class)
                .fetchCities("mariupol", AppSettings.getCitiesVersion())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(this::withRetry)
                .subscribe(response -> {
                    // If the header is missing, newVersion stays 0 and no update is applied, yet
                    // the callback still reports success with version 0.
                    long newVersion = 0;
                    if (response.isSuccessful()) {
                        MapUtils.logResponse(response);
                        String currentVersion = response.headers().get("Current-Version");
                        if (currentVersion != null) {
                            newVersion = Long.parseLong(currentVersion);
                        }
                        if (newVersion > AppSettings.getCitiesVersion()) {
                            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                                    .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                            File filesDir = CityBusApplication.getInstance().getFilesDir();
                            File tmpDir = new File(filesDir, "mariupol");
                            tmpDir.mkdirs();

                            // The file is named after the raw header text, e.g.
                            // <filesDir>/mariupol/42.
                            String relPath = "mariupol/" + currentVersion;
                            File jsonFile = new File(CityBusApplication.getInstance()
                                    .getFilesDir(), relPath);

                            BufferedSink sink = Okio.buffer(Okio.sink(jsonFile));
                            sink.writeAll(response.body().source());
                            sink.close();

                            List<City> cities = CityRepository.parseCities(jsonFile, relPath, gson);
                            // The stored version advances only when parsing gives a non-empty
                            // list, so the next check sends the old version again.
                            if (cities != null && !cities.isEmpty()) {
                                CityBusApplication.getDataManager().putCities(cities);
                                AppSettings.setCitiesVersion(newVersion);
                            }
                            tmpDir.delete();

                            // The city reload and the sticky event happen even when no cities were
                            // stored.
                            CityBusApplication.reloadCurrentCity();
                            EventBus.getDefault().postSticky(new ConfigChangedEvent());
                        }
                        // Every 2xx response records the time of the check.
                        AppSettings.setCitiesLastChecked(System.currentTimeMillis());
                    } else if (response.code() != 304) {
                        callback.onResult(false, 0);
                        return;
                    } else {
                        AppSettings.setCitiesLastChecked(System.currentTimeMillis());
                        newVersion = AppSettings.getCitiesVersion();
                    }
                    callback.onResult(true, newVersion);
                },
                error -> {
                    // Reached once withRetry gives up after three retries.
                    error.printStackTrace();
                    callback.onResult(false, 0);
                });
    }

    /**
     * Every path is relative to the client's base URL and carries the fixed query v=2332.
     */
    interface CityApi {
        @GET("{appUrl}/cities?v=2332")
        Observable<Response<okhttp3.ResponseBody>> fetchCities(@Path("appUrl") String appUrl,
                                         @Header("Current-Version") long version);

        @GET("{cityUrl}/db?v=2332")
        @Streaming
        Observable<Response<okhttp3.ResponseBody>> fetchCityDatabase(
                @Path("cityUrl") String cityUrl);

        @GET("{cityUrl}/upgrade?v=2332")
        Observable<Response<UpdateResponse>> fetchUpgrade(
                @Path("cityUrl") String cityUrl,
                @Query("current") long current,
                @Query("upgrade") long upgrade);
    }

    /**
     * Body of the upgrade endpoint. onUpgradeResponse null-checks only routesDelete, routes and
     * city; it passes the other lists to the repository as they are.
     */
    private static class UpdateResponse {
        @com.google.gson.annotations.Expose
        List<Stop> stops;
        @com.google.gson.annotations.Expose
        List<Route> routes;
        @com.google.gson.annotations.Expose
        List<Long> stopsDelete;
        @com.google.gson.annotations.Expose
        List<Long> routesDelete;
        @com.google.gson.annotations.Expose
        List<Long> routesDisabled;
        @com.google.gson.annotations.Expose
        City city;
    }

    /**
     * A failure always reports version 0. On success the version is the applied one: the
     * downloaded database version, the upgrade target or the cities version.
     */
    public interface UpdateCallback {
        void onResult(boolean success, long version);
    }
}
