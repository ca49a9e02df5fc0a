/*
 * Holds the state of the route selection screen: routes grouped by vehicle type, the selected
 * route ids as live data, and per-route vehicle counts fetched from the server once at
 * construction. The constructor loads the saved selection, registers with EventBus so that
 * RoutesSelectedEvent replaces selectedRoutes, and keeps only the vehicle types the data actually
 * has. It also starts the status request with retries. onCleared reverses this: it unregisters,
 * saves the selected tab index, and disposes the request.
 */
package ua.in.citybus.routes;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import retrofit2.Response;
import retrofit2.http.POST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.events.RoutesSelectedEvent;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.ApiClient;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RefreshableLiveData;

public class RoutesViewModel extends ViewModel {

    private interface StatusService {
        /**
         * Returns a map from route id to a count, which onRoutesLoaded writes into the matching
         * routes.
         */
        @POST("update/status/?v=2332")
        Observable<Response<HashMap<Long, Integer>>> fetchStatus();
    }

    private final SparseArray<List<Route>> routesByType;
    public final List<Integer> vehicleTypes;

    /**
     * Emits only after a successful, non-empty status response.
     */
    public MutableLiveData<HashMap<Long, Integer>> routeCounts = new MutableLiveData<>();
    public final RefreshableLiveData<ArrayList<Long>> selectedRoutes;
    /**
     * May be out of range for vehicleTypes; getVehicleType clamps it.
     */
    public int selectedIndex = AppSettings.getLatestRouteTypeIndex();

    private final CompositeDisposable disposables = new CompositeDisposable();

    public RoutesViewModel() {
        ArrayList<Long> selectedIds = AppSettings.getSelectedRouteIds();
        // A saved selection equal to the city's default routes is treated as no explicit selection
        // and exposed as an empty list.
        selectedRoutes = new RefreshableLiveData<>(
                selectedIds.equals(CityBusApplication.getCurrentCity().getDefaultRoutes())
                        ? new ArrayList<Long>() : selectedIds);
        EventBus.getDefault().register(this);

        int[] types = CityBusApplication.getInstance().getResources()
                .getIntArray(R.array.routes_vehicle_types);
        vehicleTypes = MapUtils.toIntegerList(types);
        // retainAll keeps the resource array's order and drops types with no routes; if none
        // remain, type 1 is added so the list is never empty.
        vehicleTypes.retainAll(CityBusApplication.getDataManager().getRouteTypes());
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }

        routesByType = CityBusApplication.getDataManager()
                .routesByType(null, vehicleTypes);

        disposables.add(new ApiClient(AppConfig.getApiUrl())
                .createService(StatusService.class)
                .fetchStatus()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(this::withRetry)
                .subscribe(this::onRoutesLoaded, error -> {}));
    }

    /**
     * The counter lives in the Function created here, so the first three failures are passed on
     * after 3 seconds and cause a resubscription. The fourth failure is emitted as an error and
     * ends the stream, giving at most four requests in total.
     */
    private ObservableSource withRetry(Observable<Throwable> errors) {
        return errors.flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
            int i = 0;
            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                return i++ < 3 ? Observable.just(throwable) : Observable.error(throwable);
            }}).delay(3, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void onRoutesLoaded(Response<HashMap<Long, Integer>> response) {
        if (response.isSuccessful()) {
            MapUtils.logResponse(response);
            HashMap<Long, Integer> statuses = response.body();
            if (statuses != null && !statuses.isEmpty()) {
                for (int t = 0; t < routesByType.size(); t++) {
                    // Updates the shared Route objects in place, so rows bound later show the new
                    // counts; routes missing from the response keep their previous count.
                    for (Route route : routesByType.valueAt(t)) {
                        if (statuses.containsKey(route.getId())) {
                            route.setCount(statuses.get(route.getId()));
                        }
                    }
                }
                // Set after the routes are updated, so observers that rebind already see the new
                // counts.
                routeCounts.setValue(statuses);
            }
        }
    }

    Integer getVehicleType() {
        // Clamping keeps the index valid, e.g. a saved index of 5 with three types selects index
        // 2.
        return vehicleTypes.get(androidx.core.math.MathUtils.clamp(selectedIndex, 0, vehicleTypes.size() - 1));
    }

    public List<Route> getRoutes(int vehicleType) {
        // SparseArray.get returns null for a type with no entry.
        return routesByType.get(vehicleType);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        // Saved so the next instance starts on the same tab through selectedIndex's initializer.
        AppSettings.setLatestRouteTypeIndex(selectedIndex);
        disposables.clear();
        super.onCleared();
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        selectedRoutes.setValue(event.getSelectedRouteIds());
    }
}
