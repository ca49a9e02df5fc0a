/*
 * Polls a server for vehicles on the routes serving one stop and keeps a tracker for each vehicle
 * whose route passes that stop. setStop records the stop's route ids and builds a map from route
 * id to the stop's index on that route. It then starts a polling chain that refetches 10 seconds
 * after each reply and 2.5 seconds after each error. Each reply updates the estimates map on the
 * main thread. Progress is published through state: 1 when a request starts, 200 on success, 400
 * on an unsuccessful HTTP reply and 500 on an error.
 */
package ua.in.citybus.fragments;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopIndex;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.networking.ApiClient;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RefreshableLiveData;

public class StopsSmartViewModel extends ViewModel {

    private final EstimatesApi api;
    /**
     * Stops loadEstimates from starting a second polling chain. It is set on each request start
     * and reset by cancelUpdates, errors and each reply.
     */
    private boolean loading = false;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Keyed by vehicle id; new vehicles are added only when their route is in routeStops.
     */
    private ArrayMap<Long, VehicleTracker> estimates = new ArrayMap<>();
    /**
     * Maps route id to this stop's StopIndex on that route, rebuilt on every setStop.
     */
    private LongSparseArray<StopIndex> routeStops = new LongSparseArray<>();
    private MutableLiveData<Stop> currentStop = new MutableLiveData<>();
    public RefreshableLiveData<Integer> state = new RefreshableLiveData<>(0);
    private List<Long> stopRouteIds;

    public StopsSmartViewModel() {
        ApiClient client = new ApiClient(AppConfig.getApiUrl());
        api = client.createService(EstimatesApi.class);
    }

    // needs to be run from main thread
    private void onRequestStarted(Disposable disposable) {
        // Runs on each subscription, including every repeat and retry, so state returns to 1 at
        // the start of each poll.
        state.setValue(1);
        loading = true;
    }

    // needs to be run from main thread
    private void onRequestError(Throwable error) {
        // doOnError fires before retryWhen takes the error, so observers see 500, and a new
        // attempt follows 2.5 seconds later.
        state.setValue(500);
        loading = false;
    }

    /**
     * Retrofit delivers non-2xx replies as a Response rather than an error. Such replies only
     * report 400 and leave the estimates untouched.
     */
    private void onResponse(Response<List<Vehicle>> response) {
        if (response.isSuccessful()) {
            List<Vehicle> vehicles = response.body();

            MapUtils.logResponse(response);
            updateEstimates(vehicles);
            state.setValue(200);
        } else {
            state.setValue(400);
        }
        loading = false;
    }

    private interface EstimatesApi {
        @POST("update?v=2332")
        Observable<Response<List<Vehicle>>> fetchEstimates(
                @Query(value = "r[]", encoded = true) List<Long> routeIds);
    }

    /**
     * Routes missing from the cache, or whose two directions both lack this stop, get no entry, so
     * their vehicles are never tracked.
     */
    private void buildRouteStops(long stopId) {
        routeStops.clear();

        for (int i = 0; i < stopRouteIds.size(); i++) {
            Route route = CityBusApplication.getInstance().getRouteCache().getRoute(stopRouteIds.get(i));
            if (route == null)
                continue;

            StopIndex stopIndex = route.getStopsByDirection((byte) 1).get(stopId);
            ArrayList<Long> stopIds = route.getStopIds((byte) 1);

            // a stop that starts the forward direction is looked up in the backward one
            if (stopIndex == null || stopIds.size() > 0 && stopIds.get(0) == stopId)
                stopIndex = route.getStopsByDirection((byte) 2).get(stopId);

            if (stopIndex != null)
                routeStops.put(route.getId(), stopIndex);
        }
    }

    /**
     * A vehicle whose timestamp is 220 seconds old or more loses any tracker: 100_000 against a
     * current time of 330_000 is 230_000 ms old, so it is dropped. A zero timestamp skips this age
     * test. A known vehicle has its tracker matched and updated. An unknown one gets a tracker
     * only if its route is cached and listed in routeStops.
     */
    private void updateEstimates(List<Vehicle> vehicles) {

        long currentTime = MapUtils.currentTimeMillis();

        for (int i = 0; i < vehicles.size(); i++) {

            Vehicle vehicle = vehicles.get(i);
            long vehicleId = vehicle.getId();
            boolean hasEstimate = estimates.indexOfKey(vehicleId) >= 0;

            if (vehicle.getTimeMs() != 0 && currentTime - vehicle.getTimeMs() >= 220_000) {
                if (hasEstimate)
                    estimates.remove(vehicleId);
            } else if (hasEstimate) {
                VehicleTracker tracker = estimates.get(vehicleId);
                tracker.matchStop(vehicle);
                tracker.update(vehicle);
            } else {
                if (vehicle.getTimeMs() == 0) {
                    // vehicles without a timestamp get one slightly in the past
                    vehicle.setTimeMs(currentTime - 5_000);
                }

                Route route = CityBusApplication.getInstance().getRouteCache().getRoute(vehicle.getRouteId());

                if (route == null)
                    continue;

                if (routeStops.get(route.getId()) == null)
                    continue;

                VehicleTracker tracker = new VehicleTracker(vehicle);
                tracker.setRoute(route);
                tracker.matchStop(vehicle);

                estimates.put(vehicleId, tracker);
            }
        }
    }

    /**
     * Returns the live map, so callers see every later update.
     */
    public ArrayMap<Long, VehicleTracker> getEstimates() {
        return estimates;
    }

    LongSparseArray<StopIndex> getRouteStops() {
        return routeStops;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onCleared() {
        cancelUpdates();
        super.onCleared();
    }

    /**
     * Compares by reference: the same Stop object does not restart polling, but another instance
     * with the same id does. cancelUpdates runs first so loading is false and loadEstimates is not
     * blocked. stop must be non-null.
     */
    public void setStop(Stop stop) {
        if (stop == currentStop.getValue())
            return;

        cancelUpdates();
        currentStop.setValue(stop);
        stopRouteIds = stop.getRouteIds();
        estimates.clear();
        buildRouteStops(stop.getId());
        loadEstimates();
    }

    /**
     * With no route ids nothing is requested, yet loading stays true until cancelUpdates resets
     * it.
     */
    public void loadEstimates() {
        if (loading)
            return;

        loading = true;
        if (stopRouteIds.size() > 0) {
            // Requests run on an io thread and results return on the main thread. repeatWhen
            // resubscribes 10 seconds after each completed reply and retryWhen 2.5 seconds after
            // an error, so polling goes on until the disposables are cleared.
            disposables.add(
                    api.fetchEstimates(stopRouteIds)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(this::onRequestStarted)
                            .doOnError(this::onRequestError)
                            .repeatWhen(completions ->
                                    completions.delay(10_000, TimeUnit.MILLISECONDS)
                                            .observeOn(AndroidSchedulers.mainThread()))
                            .retryWhen(errors ->
                                    errors.delay(2_500, TimeUnit.MILLISECONDS)
                                            .observeOn(AndroidSchedulers.mainThread()))
                            .subscribe(this::onResponse));
        }
    }

    /**
     * clear disposes the running chain but, unlike dispose, leaves the container usable for the
     * next loadEstimates.
     */
    public void cancelUpdates() {
        loading = false;
        disposables.clear();
    }
}
