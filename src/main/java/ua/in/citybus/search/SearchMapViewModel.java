/*
 * The map screen observes the LiveData fields for the two picked points, their address texts, the
 * search radius and the camera. Radius, camera and the recent timestamps start from AppSettings. A
 * search session begins with the first getSessionToken call and ends with resetSession or
 * onCleared, which record a timestamp. canSaveSearch compares the number of stored timestamps with
 * AppConfig's limit.
 */
package ua.in.citybus.search;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;
import java.util.Iterator;

import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Holds the search screen state. Recent search timestamps are kept both here and in AppSettings.
 */
public class SearchMapViewModel extends ViewModel {
    private CompositeDisposable disposables = new CompositeDisposable();
    private RefreshableLiveData<ArrayList<Long>> recentSearches;

    MutableLiveData<LatLng> originPosition;
    MutableLiveData<LatLng> destinationPosition;

    RefreshableLiveData<String> originText;
    RefreshableLiveData<String> destinationText;
    RefreshableLiveData<Integer> searchRadius;
    RefreshableLiveData<CameraPosition> cameraPosition;

    AutocompleteSessionToken sessionToken;

    public SearchMapViewModel() {
        recentSearches = new RefreshableLiveData<>(AppSettings.getRecentSearchTimestamps());
        searchRadius = new RefreshableLiveData<>(AppSettings.getSearchRadius());

        originPosition = new MutableLiveData<>();
        destinationPosition = new MutableLiveData<>();

        originText = new RefreshableLiveData<>("");
        destinationText = new RefreshableLiveData<>("");
        cameraPosition = new RefreshableLiveData<>(AppSettings.getMapCameraPosition());
    }

    /**
     * Tag 0 updates the origin text; any other tag updates the destination text.
     */
    private void setPlaceText(int tag, String text) {
        (tag == 0 ? originText : destinationText).setValue(text);
    }

    private void saveRecentSearch() {
        ArrayList<Long> timestamps = recentSearches.getValue();

        // Drop timestamps older than one day
        Iterator<Long> iterator = timestamps.iterator();
        while (iterator.hasNext()) {
            // 24 × 60 × 60 × 1000 is 86,400,000 ms, which still fits in an int.
            if (iterator.next() < System.currentTimeMillis() - 24 * 60 * 60 * 1000)   // 1 day
                iterator.remove();
        }

        timestamps.add(System.currentTimeMillis());
        // The same list object is changed and set back, so observers get the new entry. It is then
        // written to AppSettings, where the next ViewModel reads it at construction.
        recentSearches.setValue(timestamps);

        AppSettings.setRecentSearchTimestamps(timestamps);
    }

    /**
     * This counts the list as last pruned by saveRecentSearch. Old entries leave the list only
     * when a search is saved.
     */
    boolean canSaveSearch() {
        // Example: with a limit of 5 and 5 stored timestamps this returns false, even when some of
        // them are over a day old.
        return AppConfig.isSearchSuggestsEnabled() &&
            recentSearches.getValue().size() < AppConfig.getSearchSuggestsLimit();
    }

    /**
     * The subscription joins disposables, so onCleared disposes it and a late address no longer
     * reaches the text fields.
     */
    void loadPlaceName(LatLng position, int tag) {
        // Errors are ignored, and the place text then stays as it was.
        disposables.add(
            MapUtils.reverseGeocode(position).subscribe(
                address -> setPlaceText(tag, address),
                error -> {}
            )
        );
    }

    /**
     * One token per autocomplete session, created on first use and reused until resetSession.
     */
    AutocompleteSessionToken getSessionToken() {
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }

        return sessionToken;
    }

    void resetSession() {
        sessionToken = null;
        // A timestamp is saved on every reset, even if getSessionToken was never called.
        saveRecentSearch();
    }

    @Override
    protected void onCleared() {
        // A search is recorded only if a session was opened and not yet reset.
        if (sessionToken != null)
            saveRecentSearch();

        // clear disposes pending geocoding, so its callbacks stop updating this ViewModel.
        disposables.clear();
        super.onCleared();
    }
}
