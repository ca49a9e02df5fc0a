/*
 * Runs the database download and upgrade work for the city the user picked, through the
 * application's database updater, and keeps its progress across configuration changes. The
 * constructor loads the sorted city list and, when a cities update is due, starts a reload whose
 * result is reported through dbUpdateResult. For the selected city, startDownload, checkForUpdates
 * and the cancel methods set downloadState or upgradeState and then post or refresh
 * storedDbVersion so the detail page redraws. Completion callbacks record success or 404 and, in
 * the auto flow, post cityOpenEvent to open the city.
 */
package ua.in.citybus.cities;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RefreshableLiveData;

/**
 * Activity-scoped state shared by the list and detail pages. storedDbVersion carries the stored
 * database version, which drives the detail page's redraws.
 */
public class CitiesViewModel extends ViewModel {

    public RefreshableLiveData<Integer> pageTitle;
    public RefreshableLiveData<Boolean> showBackButton;
    RefreshableLiveData<Boolean> permissionGranted;
    RefreshableLiveData<Boolean> permissionRequested;
    /**
     * Starts at 0. The constructor sets it to 1 only when it starts a reload.
     */
    RefreshableLiveData<Integer> dbUpdateResult;
    // 1 while running, 404 after a failure; downloadState is 200 after a successful download
    int upgradeState;
    /**
     * 0 idle, 1 running, 200 done, 404 failed. The detail page shows a toast for 404 and resets it
     * to 0.
     */
    int downloadState;
    /**
     * -1 means no percentage is known yet; the detail page shows an indeterminate bar for any
     * negative value.
     */
    RefreshableLiveData<Integer> downloadProgress;
    public RefreshableLiveData<Long> storedDbVersion;
    boolean autoDownload;
    boolean suggestionShown;
    public City selectedCity;
    /**
     * postValue works from any thread, so openCity can be called from the updater's completion
     * callbacks.
     */
    public MutableLiveData<City> cityOpenEvent;

    private final List<City> cities;
    private final io.reactivex.disposables.CompositeDisposable disposables;

    public CitiesViewModel() {
        pageTitle = new RefreshableLiveData<>(0);
        showBackButton = new RefreshableLiveData<>(false);
        permissionGranted = new RefreshableLiveData<>(false);
        permissionRequested = new RefreshableLiveData<>(false);
        dbUpdateResult = new RefreshableLiveData<>(0);
        upgradeState = 0;
        downloadState = 0;
        downloadProgress = new RefreshableLiveData<>(-1);
        storedDbVersion = new RefreshableLiveData<>(0L);
        autoDownload = false;
        suggestionShown = true;
        cityOpenEvent = new MutableLiveData<>();

        disposables = new io.reactivex.disposables.CompositeDisposable();

        // This list is only cleared and refilled in place, never replaced, so fragments holding it
        // see reloads.
        cities = CityBusApplication.getDataManager().getCitiesSorted();

        if (AppSettings.isCitiesUpdateDue()) {
            dbUpdateResult.setValue(1);
            CityBusApplication.getInstance().getDatabaseUpdater().checkMariupolUpdate(this::onCitiesReloaded);
        }
    }

    List<City> getCities() {
        return cities;
    }

    @Override
    protected void onCleared() {
        disposables.dispose();
        super.onCleared();
    }

    void openCity(City city) {
        cityOpenEvent.postValue(city);
    }

    void checkForUpdates() {
        // version1 is the stored version, and version2 the newest known from the city record or
        // remote config. majorVersion1 and majorVersion2 are the stored and remote major versions.
        long version1 = AppSettings.getDbCurrentVersion(selectedCity.getId());
        long version2 = Math.max(selectedCity.getDbVersion(),
                AppConfig.getDbVersionFor(selectedCity.getId(), true));
        long majorVersion1 = AppSettings.getDbMajorVersion(selectedCity.getId());
        long majorVersion2 = AppConfig.getDbVersionFor(selectedCity.getId(), false);

        // The city's recorded latest version is only ever raised, to the larger of version2 and
        // majorVersion2, never lowered.
        long latestVersion = Math.max(version2, majorVersion2);
        if (selectedCity.getDbVersion() < latestVersion) {
            selectedCity.setDbVersion(latestVersion);
            CityBusApplication.getDataManager().putCity(selectedCity);
        }

        // A newer remote major version forces a full download instead of an incremental upgrade.
        // Otherwise a newer version2 upgrades from version1 to version2. Example: stored major 1
        // and remote major 2 means a full download, whatever version2 is.
        if (majorVersion2 > majorVersion1) {
            upgradeState = 1;
            // Progress from a major download is not reported, so downloadProgress keeps its value.
            CityBusApplication.getInstance().getDatabaseUpdater().downloadCity(selectedCity, 0, (downloaded, total, totalDownloaded) -> {}, (success, version) -> onUpgradeFinished(version1, success, version));
        } else if (version2 > version1) {
            upgradeState = 1;
            CityBusApplication.getInstance().getDatabaseUpdater().upgradeCity(selectedCity, version1, version2,
                    0, (success, version) -> onUpdateFinished(version1, success, version));
        } else {
            // Nothing newer: 404 makes the detail page show the upgrade error toast, and posting
            // version1 triggers that redraw.
            upgradeState = 404;
            storedDbVersion.postValue(version1);
        }
    }

    void startDownload(long delay) {
        // The city is captured so the completion callback reports the city actually downloaded,
        // even if selectedCity changes later.
        final City city = selectedCity;
        downloadProgress.setValue(-1);
        downloadState = 1;
        // Redraws the page with downloadState 1, so the loading panel and cancel button appear
        // before any progress arrives.
        storedDbVersion.refresh();
        CityBusApplication.getInstance().getDatabaseUpdater().downloadCity(city, delay, this::onDownloadProgress, (success, version) -> onDownloadFinished(city, success, version));
    }

    void cancelDownload() {
        // Does nothing when no download is running, so it can be called on teardown. Clearing
        // autoDownload stops the page from restarting the flow.
        if (downloadState == 1) {
            CityBusApplication.getInstance().getDatabaseUpdater().cancelCityDownload();
            downloadState = 0;
            downloadProgress.setValue(-1);
            autoDownload = false;
            storedDbVersion.refresh();
        }
    }

    void cancelUpgrade() {
        if (upgradeState == 1) {
            CityBusApplication.getInstance().getDatabaseUpdater().cancelUpgrade();
            upgradeState = 0;
            autoDownload = false;
            storedDbVersion.refresh();
        }
    }

    private void onDownloadProgress(long totalDownloaded, long totalBytes, boolean success) {
        if (totalBytes > 0) {
            // Bytes are multiplied by 100 before dividing, in long arithmetic: 3,000,000 of
            // 4,000,000 gives 75. A total of 0 is skipped to avoid dividing by zero.
            downloadProgress.postValue((int) (totalDownloaded * 100 / totalBytes));
        }
    }

    private void onDownloadFinished(City city, boolean success, long version) {
        if (success) {
            downloadState = 200;
            // The new version redraws the page as loaded. In the auto flow the city is then
            // opened.
            storedDbVersion.postValue(version);
            Bundle bundle = new Bundle();
            bundle.putString("city", city.getUrl());
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("city_db_loaded", bundle);

            if (autoDownload) {
                openCity(city);
            }
        } else {
            downloadState = 404;
            // No new version, but the redraw lets the page show the 404 download toast.
            storedDbVersion.refresh();
        }
    }

    private void onUpgradeFinished(long oldVersion, boolean success, long newValue) {
        // On failure, oldVersion goes back into storedDbVersion so the page shows the data that is
        // still stored. Auto flow opens the city either way.
        upgradeState = success ? 0 : 404;
        storedDbVersion.postValue(success ? newValue : oldVersion);
        if (success) {
            Bundle bundle = new Bundle();
            bundle.putLong("value", newValue);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("db_update_major", bundle);
        }
        if (autoDownload) {
            openCity(selectedCity);
        }
    }

    private void onUpdateFinished(long oldVersion, boolean success, long newValue) {
        // Same as the major-upgrade path, except no analytics event is logged.
        upgradeState = success ? 0 : 404;
        storedDbVersion.postValue(success ? newValue : oldVersion);
        if (autoDownload) {
            openCity(selectedCity);
        }
    }

    private void onCitiesReloaded(boolean result, long version) {
        if (result) {
            // Refilled in place; setting 200 then tells the list page to redraw its adapter.
            cities.clear();
            cities.addAll(CityBusApplication.getDataManager().getCitiesSorted());
            dbUpdateResult.setValue(200);
        } else {
            dbUpdateResult.setValue(404);
        }
    }
}
