/*
 * Holds the state shared by the tracking map fragment's helpers, which each obtain it through a
 * ViewModelProvider scoped to the fragment. Most fields are observable LiveData values with
 * defaults set in the constructor. activeStatuses, by contrast, is a plain sorted set that is
 * changed through setStatus and read directly, so a change reaches the status icon only when
 * iconState is reposted afterwards.
 */
package ua.in.citybus.tracking;

import androidx.collection.LongSparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.disposables.CompositeDisposable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import ua.in.citybus.model.BusMarkerManager;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

public class TrackingViewModel extends ViewModel {

    //region Public vars

    public boolean tutorialRunning = false;
    public RefreshableLiveData<Boolean> enabled;
    public RefreshableLiveData<Boolean> refreshing;
    public RefreshableLiveData<Boolean> expanded;
    public MutableLiveData<VehicleTracker> selectedVehicle;
    public MediatorLiveData<Boolean> mediator;
    public RefreshableLiveData<Boolean> visible;
    public RefreshableLiveData<Integer> iconState;
    public RefreshableLiveData<LongSparseArray<Integer>> vehicleCounts;
    public RefreshableLiveData<ArrayList<Long>> routeIds;

    //endregion

    private CompositeDisposable disposables = new CompositeDisposable();
    BusMarkerManager registry = new BusMarkerManager();

    Boolean showStops;
    RefreshableLiveData<Boolean> started;
    RefreshableLiveData<Integer> statusCode = new RefreshableLiveData<>(0);
    MutableLiveData<LatLng> location = new MutableLiveData<>();
    /**
     * Sorted ascending, so the last element is the highest active status, which the status icon
     * treats as the one to show.
     */
    TreeSet<Integer> activeStatuses = new TreeSet<>();

    public TrackingViewModel() {
        routeIds = new RefreshableLiveData<>(new ArrayList<>(0));
        vehicleCounts = new RefreshableLiveData<>(new LongSparseArray<>());
        started =  new RefreshableLiveData<>(false);
        enabled =  new RefreshableLiveData<>(true);
        // Read once when the model is created; later changes to the setting are not picked up
        // here.
        showStops =  AppSettings.isShowStops();
        refreshing = new RefreshableLiveData<>(false);
        expanded = new RefreshableLiveData<>(false);
        selectedVehicle = new MutableLiveData<>();
        mediator = new MediatorLiveData<>();
        visible = new RefreshableLiveData<>(false);
        iconState = new RefreshableLiveData<>(0);
        // The mediator takes whichever of refreshing and enabled changed last: setting refreshing
        // to true after enabled to false leaves the mediator true.
        mediator.addSource(refreshing, mediator::setValue);
        mediator.addSource(enabled, mediator::setValue);
    }

    //region Public methods

    // 4 is the warning status, 5 the error status
    public boolean hasWarningOrError() {
        return activeStatuses.contains(4)
                || activeStatuses.contains(5);
    }

    public void setStatus(int status, boolean value) {
        // Adding an active status or removing an absent one changes nothing, since the set holds
        // each number once.
        if (value)
            activeStatuses.add(status);
        else
            activeStatuses.remove(status);
    }

    //endregion

    @Override
    protected void onCleared() {
        disposables.clear();
        super.onCleared();
    }
}
