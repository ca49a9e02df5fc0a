package ua.in.citybus.routes;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.q;

import c.a.h_2;
import c.a.k;
import c.a.p.a_2;
import c.a.r.e_2;

import j.m;
import j.s.o;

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

/**
 * Registers on the EventBus in the constructor and unregisters in onCleared. The two must stay
 * paired, or the bus keeps a reference to a cleared model.
 */
public class RoutesViewModel extends ViewModel {

    private interface StatusService {
        @o("update/status/?v=2332")
        h_2<m<HashMap<Long, Integer>>> fetchStatus();
    }

    private final SparseArray<List<Route>> routesByType;
    public final List<Integer> vehicleTypes;

    public q<HashMap<Long, Integer>> routeCounts = new q<>();
    public final RefreshableLiveData<ArrayList<Long>> selectedRoutes;
    public int selectedIndex = AppSettings.getLatestRouteTypeIndex();

    private final a_2 disposables = new a_2();

    public RoutesViewModel() {
        ArrayList<Long> selectedIds = AppSettings.getSelectedRouteIds();
        // A stored selection equal to the city's default selection is presented as an empty
        // selection.
        selectedRoutes = new RefreshableLiveData<>(
                selectedIds.equals(CityBusApplication.getCurrentCity().getDefaultSelectedRoutes())
                        ? new ArrayList<Long>() : selectedIds);
        EventBus.getDefault().register(this);

        int[] types = CityBusApplication.getInstance().getResources()
                .getIntArray(R.array.routes_vehicle_types);
        vehicleTypes = MapUtils.toIntegerList(types);
        // Keeps only the types listed in both the resource array and the data manager, in resource
        // order. If none match, type 1 is added, so the list is never empty and size() - 1 in
        // getVehicleType is never negative.
        vehicleTypes.retainAll(CityBusApplication.getDataManager().getVehicleTypes());
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }

        routesByType = CityBusApplication.getDataManager()
                .getRoutesByType(null, vehicleTypes);

        disposables.b(new ApiClient(AppConfig.getApiUrl())
                .createService(StatusService.class)
                .fetchStatus()
                .R(c.a.v.a_2.b())
                .F(c.a.o.c.a_2.a())
                .K(this::withRetry)
                .O(this::onRoutesLoaded, error -> {}));
    }

    private k withRetry(h_2<Throwable> errors) {
        // The counter belongs to this function object, so it counts errors across the whole
        // stream, not per attempt. The first three errors take the first branch, and every later
        // one takes the second.
        return errors.v(new e_2<Throwable, k<? extends Throwable>>() {
            int i = 0;
            @Override
            public k<? extends Throwable> apply(Throwable throwable) {
                return i++ < 3 ? h_2.D(throwable) : h_2.s(throwable);
            }}).k(3, TimeUnit.SECONDS).F(c.a.o.c.a_2.a());
    }

    private void onRoutesLoaded(m<HashMap<Long, Integer>> response) {
        if (response.e()) {
            MapUtils.logResponse(response);
            HashMap<Long, Integer> statuses = response.a();
            // A null or empty status map leaves all counts and routeCounts unchanged. Routes
            // missing from the map keep their previous count. Counts are written into the shared
            // Route objects that the adapter reads through getCount.
            if (statuses != null && !statuses.isEmpty()) {
                for (int t = 0; t < routesByType.size(); t++) {
                    for (Route route : routesByType.valueAt(t)) {
                        if (statuses.containsKey(route.getId())) {
                            route.setCount(statuses.get(route.getId()));
                        }
                    }
                }
                routeCounts.m(statuses);
            }
        }
    }

    Integer getVehicleType() {
        return vehicleTypes.get(a.h.h.a_2.c(selectedIndex, 0, vehicleTypes.size() - 1));
    }

    public List<Route> getRoutes(int index) {
        // Looks up by key; returns null when no list exists for that key.
        return routesByType.get(index);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        // Saved here and read back as the initial value of selectedIndex by the next instance.
        AppSettings.setLatestRouteTypeIndex(selectedIndex);
        disposables.d();
        super.onCleared();
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        selectedRoutes.m(event.getSelectedRouteIds());
    }
}
