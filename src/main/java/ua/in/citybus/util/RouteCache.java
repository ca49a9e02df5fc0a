/*
 * Caches routes by id, loading them lazily from a CityRepository and giving each fetched route the
 * marker color before storing it. syncSelectedRoutes evicts the given ids and saves the app's
 * selection again when any of them is selected.
 */
package ua.in.citybus.util;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;

public class RouteCache {

    private final CityRepository provider;

    private LongSparseArray<Route> routes;

    public RouteCache(CityRepository provider) {
        this.routes = new LongSparseArray<>();
        this.provider = provider;
    }

    public Route getRoute(Long id) {
        // A miss goes to the provider, and a null result is not cached, so the next call asks the
        // provider again.
        if (routes.indexOfKey(id) < 0) {
            Route route = provider.getRoute(id);

            if (route != null) {
                // Every fetched route gets the marker color, replacing whatever color the provider
                // set.
                route.setColor(ContextCompat.getColor(CityBusApplication.getInstance(), R.color.markerColor));
                routes.put(id, route);
            }

            return route;
        }

        return routes.get(id);
    }

    public void clear() {
        routes.clear();
    }

    /**
     * Evicted ids are reloaded on the next getRoute. The caller's list is modified: afterwards it
     * holds only ids that are also in the app's selection. The selection is saved only when at
     * least one given id remains.
     */
    public void syncSelectedRoutes(List<Long> list) {
        for (Long id : list) {
            routes.remove(id);
        }

        ArrayList<Long> selectedRoutes = CityBusApplication.getInstance().getSelectedRoutes();
        list.retainAll(selectedRoutes);

        if (!list.isEmpty()) {
            CityBusApplication.getInstance().saveSelectedRoutes(selectedRoutes);
        }
    }
}
