/*
 * Base for loaders that fetch data for a map area and report start, loaded vehicles, failures and
 * HTTP error codes through a StopsCallback. Subclasses implement loadInBounds and setRouteIds,
 * keep their subscriptions in disposables and use apiClient. start and stop toggle the active
 * flag, and stop also cancels pending subscriptions.
 */
package ua.in.citybus.networking;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Vehicle;

public abstract class StopsLoader {

    /**
     * Read through isActive; only start and stop change it.
     */
    private boolean active = false;
    CompositeDisposable disposables = new CompositeDisposable();
    StopsCallback listener;
    ApiClient apiClient;

    public interface StopsCallback {
        void onLoadingFailed();
        void onVehiclesLoaded(List<Vehicle> vehicles);
        void onLoadingStarted();
        void onHttpError(int code);
    }

    static class StopInfo {
        String north, east, south, west;

        StopInfo(String north, String east, String south, String west) {
            this.north = north;
            this.east = east;
            this.south = south;
            this.west = west;
        }
    }

    StopsLoader(StopsCallback callback) {
        listener = callback;
    }

    public boolean isActive() {
        return active;
    }

    public abstract void loadInBounds(
            LatLngBounds bounds, boolean show, boolean forceUpdate);

    public void setListener(StopsCallback callback) {
        listener = callback;
    }

    public abstract void setRouteIds(ArrayList<Long> routeIds);

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
        // clear() leaves the container open, so the loader can be started again and add new
        // subscriptions.
        disposables.clear();
    }
}
