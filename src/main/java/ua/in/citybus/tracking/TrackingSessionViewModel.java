/*
 * Runs the vehicle loader for the tracking map and turns its callbacks into BusesUpdateEvent posts
 * on the default event bus: 1 when loading starts, 200 with the vehicles, 204 for a null or empty
 * result, 408 on failure and 503 for any HTTP error. Camera moves, city configuration changes and
 * route selections reach the loader through event bus subscriptions, which stay registered until
 * onCleared.
 */
package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import ua.in.citybus.events.BusesUpdateEvent;
import ua.in.citybus.events.CameraMovedEvent;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.events.RoutesSelectedEvent;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.networking.DetailedViewUpdater;
import ua.in.citybus.networking.StopsLoader;

public class TrackingSessionViewModel extends ViewModel implements StopsLoader.StopsCallback {

    private StopsLoader loader;

    public TrackingSessionViewModel() {
        loader = new DetailedViewUpdater(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onLoadingFailed() {
        EventBus.getDefault().post(new BusesUpdateEvent(408));
    }

    @Override
    public void onVehiclesLoaded(List<Vehicle> vehicles) {
        if (vehicles == null || vehicles.size() == 0) {
            EventBus.getDefault().post(new BusesUpdateEvent(204));
        } else {
            EventBus.getDefault().post(new BusesUpdateEvent(200, vehicles));
        }
    }

    @Override
    public void onLoadingStarted() {
        EventBus.getDefault().post(new BusesUpdateEvent(1));
    }

    @Override
    public void onHttpError(int code) {
        // The HTTP code is not passed on; every HTTP error becomes 503.
        EventBus.getDefault().post(new BusesUpdateEvent(503));
    }

    //region Public methods

    void start() {
        loader.start();
    }

    public void stop() {
        loader.stop();
    }

    //endregion

    //region Subscriptions

    @Subscribe
    public void onBoundsChangedEvent(CameraMovedEvent event) {
        loader.loadInBounds(event.getBounds(), event.isAnimated(), event.isGesture());
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        loader.stop();
        loader.setListener(null);
        super.onCleared();
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        ((DetailedViewUpdater) loader).onCityChanged();
    }

    /**
     * Sticky, so the last posted selection is delivered right at registration in the constructor
     * and the loader starts with the current routes.
     */
    @Subscribe(sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        // The loader is stopped, given the new ids and started again, so each selection restarts
        // loading.
        loader.stop();
        loader.setRouteIds(event.getSelectedRouteIds());
        loader.start();
    }

    //endregion
}
