package ua.in.citybus.tracking;

import a.e.d_2;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.o;
import androidx.lifecycle.q;

import c.a.p.a_2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import ua.in.citybus.model.BusMarkerManager;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Obtained through ViewModelProvider on the fragment, so the card and the status controller share
 * this state.
 */
public class TrackingViewModel extends ViewModel {

    //region Public vars

    public boolean loading = false;
    public RefreshableLiveData<Boolean> enabled;
    public RefreshableLiveData<Boolean> refreshing;
    public RefreshableLiveData<Boolean> expanded;
    public q<VehicleTracker> selectedVehicle;
    public o<Boolean> mediator;
    public RefreshableLiveData<Boolean> visible;
    public RefreshableLiveData<Integer> iconState;
    public RefreshableLiveData<d_2<Integer>> routeFlags;
    public RefreshableLiveData<ArrayList<Long>> routeIds;

    //endregion

    private a_2 disposables = new a_2();
    BusMarkerManager registry = new BusMarkerManager();

    Boolean autoRefresh;
    RefreshableLiveData<Boolean> started;
    RefreshableLiveData<Integer> statusCode = new RefreshableLiveData<>(0);
    q<LatLng> location = new q<>();
    /**
     * Kept sorted so that the last element is the highest code, which StatusController treats as
     * the status to show.
     */
    TreeSet<Integer> activeStatuses = new TreeSet<>();

    public TrackingViewModel() {
        routeIds = new RefreshableLiveData<>(new ArrayList<>(0));
        routeFlags = new RefreshableLiveData<>(new d_2<>());
        started =  new RefreshableLiveData<>(false);
        enabled =  new RefreshableLiveData<>(true);
        autoRefresh =  AppSettings.isShowStops();
        refreshing = new RefreshableLiveData<>(false);
        expanded = new RefreshableLiveData<>(false);
        selectedVehicle = new q<>();
        mediator = new o<>();
        visible = new RefreshableLiveData<>(false);
        iconState = new RefreshableLiveData<>(0);
        mediator.n(refreshing, mediator::m);
        mediator.n(enabled, mediator::m);
    }

    //region Public methods

    // 4 is the warning status, 5 the error status
    public boolean hasWarningOrError() {
        return activeStatuses.contains(4)
                || activeStatuses.contains(5);
    }

    /**
     * Adding a code that is present, or removing one that is absent, changes nothing. Observers
     * are not told, so callers repost iconState.
     */
    public void setStatus(int status, boolean value) {
        if (value)
            activeStatuses.add(status);
        else
            activeStatuses.remove(status);
    }

    //endregion

    @Override
    protected void onCleared() {
        // Releases the subscriptions held here when the model is discarded.
        disposables.d();
        super.onCleared();
    }
}
