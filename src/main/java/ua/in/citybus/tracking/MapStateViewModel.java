package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;

import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Map state view model which holds map UI elements state.
 */
public class MapStateViewModel extends ViewModel {

    public RefreshableLiveData<Integer> zoomLevel;

    public RefreshableLiveData<Boolean> trafficEnabled;

    public RefreshableLiveData<Boolean> compassEnabled;

    public RefreshableLiveData<Boolean> showStops;

    public RefreshableLiveData<Boolean> showRoutes;

    {
        // Runs on every construction, before any constructor body, so each field starts from the
        // AppSettings value read at that moment.
        zoomLevel = new RefreshableLiveData<>(AppSettings.getMapType());
        trafficEnabled = new RefreshableLiveData<>(AppSettings.isMapTrafficEnabled());

        compassEnabled = new RefreshableLiveData<>(AppSettings.isMapRotationEnabled());
        showStops = new RefreshableLiveData<>(AppSettings.isMapScaleEnabled());
        showRoutes = new RefreshableLiveData<>(AppSettings.isMapPoiEnabled());
    }
}
