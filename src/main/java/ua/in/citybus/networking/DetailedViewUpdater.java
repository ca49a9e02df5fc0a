/*
 * Polls the vehicle update endpoint for vehicles on the chosen routes and/or inside the visible
 * map bounds, and hands results to the inherited StopsCallback listener. start posts the request,
 * repeats it 10 s after each response and retries 2.5 s after each error. It does nothing when
 * polling is already active, or when there are neither route ids nor bounds. loadInBounds stores
 * the bounds as five-decimal strings and restarts polling only when forced to or when bounds are
 * dropped. onCityChanged rebuilds the service when the API URL changes.
 */
package ua.in.citybus.networking;

import io.reactivex.Observable;

import com.google.android.gms.maps.model.LatLngBounds;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.model.Vehicle;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MapUtils;

public class DetailedViewUpdater extends StopsLoader {
    /**
     * Starts empty, so until ids or bounds are set, start sends no request.
     */
    private ArrayList<Long> routeIds = new ArrayList<>(0);
    /**
     * The visible bounds as strings, sent as n, e, s and w; null while no bounds are sent.
     */
    private StopInfo requestBounds = new StopInfo(null, null, null, null);
    /**
     * Bound to apiClient's base URL at creation, so onCityChanged recreates it after changing that
     * URL.
     */
    private DetailedViewApi api;

    public DetailedViewUpdater(StopsCallback listener) {
        super(listener);
        apiClient = new ApiClient(AppConfig.getApiUrl());
        api = apiClient.createService(DetailedViewApi.class);
    }

    private void onStart(io.reactivex.disposables.Disposable disposable) {
        listener.onLoadingStarted();
    }

    private void onError(Throwable throwable) {
        listener.onLoadingFailed();
    }

    /**
     * A non-2xx response is reported as its code and is not an error, so polling carries on.
     */
    private void onDetailsLoaded(Response<List<Vehicle>> response) {
        if (response.isSuccessful()) {
            MapUtils.logResponse(response);
            listener.onVehiclesLoaded(response.body());
        } else {
            listener.onHttpError(response.code());
        }
    }

    @Override
    public void loadInBounds(LatLngBounds bounds, boolean show, boolean forceUpdate) {
        // Bounds are dropped when bounds were being sent and show is now false. Polling restarts
        // when bounds are shown with forceUpdate, or when they are dropped. With show true and
        // forceUpdate false, the new bounds are only stored and take effect at the next start.
        boolean boundsDropped = requestBounds.north != null && !show;
        boolean needUpdate = (show && forceUpdate) || boundsDropped;
        if (needUpdate) {
            stop();
        }
        // Locale.US keeps a dot as the decimal separator, so a latitude of 47.0971234 becomes
        // "47.09712".
        requestBounds.north = show ? String.format(Locale.US, "%.5f", bounds.northeast.latitude) : null;
        requestBounds.east = show ? String.format(Locale.US, "%.5f", bounds.northeast.longitude) : null;
        requestBounds.south = show ? String.format(Locale.US, "%.5f", bounds.southwest.latitude) : null;
        requestBounds.west = show ? String.format(Locale.US, "%.5f", bounds.southwest.longitude) : null;
        if (needUpdate) {
            start();
        }
    }

    @Override
    public void setRouteIds(ArrayList<Long> routeIds) {
        // The list is stored as passed and running polling is not restarted.
        this.routeIds = routeIds;
    }

    @Override
    public void start() {
        // Returns early while the inherited isActive reports that polling runs.
        if (isActive()) {
            return;
        }
        super.start();

        if (routeIds.size() > 0 || requestBounds.north != null) {
            // The arguments are fixed when the call is built here, so new bounds reach the server
            // only after stop and start. The retry handler never ends, so each failed request goes
            // to onError through doOnError and the empty error consumer is not reached.
            disposables.add((api.fetchDetails(routeIds,
                    requestBounds.north, requestBounds.east, requestBounds.south, requestBounds.west)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(this::onStart)
                    .doOnError(this::onError)
                    .repeatWhen(upstream -> upstream
                            .delay(10000, TimeUnit.MILLISECONDS)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                    .retryWhen(upstream -> upstream
                            .delay(2500, TimeUnit.MILLISECONDS)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                    .subscribe(this::onDetailsLoaded,
                            error -> {
                            })));
        }
    }

    /**
     * Polling stops before the URL changes so no request uses the old service, and restarts once
     * the new service exists.
     */
    public void onCityChanged() {
        String apiUrl = AppConfig.getApiUrl();
        if (!apiUrl.equals(apiClient.getBaseUrl())) {
            stop();
            apiClient.setBaseUrl(apiUrl);
            api = apiClient.createService(DetailedViewApi.class);
            start();
        }
    }

    /**
     * Retrofit repeats the key for each id, as r[]=1&r[]=2, and encoded keeps the brackets as they
     * are. Retrofit leaves out null bounds parameters.
     */
    private interface DetailedViewApi {
        @POST("update?v=2332")
        Observable<Response<List<Vehicle>>> fetchDetails(
                @Query(value = "r[]", encoded = true) ArrayList<Long> routeIds,
                @Query("n") String north,
                @Query("e") String east,
                @Query("s") String south,
                @Query("w") String west);
    }
}
