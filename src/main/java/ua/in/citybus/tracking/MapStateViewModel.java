/*
 * Holds the map's display options (type, traffic, compass, scale, points of interest) as
 * refreshable live data seeded from AppSettings, so observers start from the saved settings.
 */
package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;

import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Map state view model which holds map UI elements state.
 */
public class MapStateViewModel extends ViewModel {

    public RefreshableLiveData<Integer> mapType;

    public RefreshableLiveData<Boolean> trafficEnabled;

    public RefreshableLiveData<Boolean> compassEnabled;

    public RefreshableLiveData<Boolean> scaleEnabled;

    public RefreshableLiveData<Boolean> poiEnabled;

    {
        // The instance initializer runs before any constructor body, so every field holds a value
        // once the view model exists; compass state is taken from the map rotation setting.
        mapType = new RefreshableLiveData<>(AppSettings.getMapType());
        trafficEnabled = new RefreshableLiveData<>(AppSettings.isMapTrafficEnabled());

        compassEnabled = new RefreshableLiveData<>(AppSettings.isMapRotationEnabled());
        scaleEnabled = new RefreshableLiveData<>(AppSettings.isMapScaleEnabled());
        poiEnabled = new RefreshableLiveData<>(AppSettings.isMapPoiEnabled());
    }
}
