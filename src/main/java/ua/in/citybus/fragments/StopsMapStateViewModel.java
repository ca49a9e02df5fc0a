/*
 * Keeps the stops map screen's LiveData across configuration changes: the selected stop, which has
 * no starting value, plus refreshable holders for sheet state, camera position and map visibility.
 */
package ua.in.citybus.fragments;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Holds the stops map screen's state, starting with the sheet hidden, the camera position from
 * settings and the map visible.
 */
public class StopsMapStateViewModel extends ViewModel {

    MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    RefreshableLiveData<Integer> sheetState = new RefreshableLiveData<>(BottomSheetBehavior.STATE_HIDDEN);
    /**
     * Read from AppSettings once, when the view model is created.
     */
    RefreshableLiveData<CameraPosition> cameraPosition = new RefreshableLiveData<>(
            AppSettings.getMapCameraPosition());
    RefreshableLiveData<Boolean> mapVisible = new RefreshableLiveData<>(true);
}
