/*
 * Shows a Google map of tracked vehicles and stop markers, and drives it from view models and
 * EventBus events. onCreate takes the view models, onCreateView builds the panels and calls
 * initMapView, and getMapAsync later calls onMapReady, which binds LiveData observers to map
 * settings and builds a camera-position Observable. That Observable updates stop markers and,
 * after a one-second debounce, saves the camera and refreshes vehicle markers. Bus, database and
 * route-selection events arrive between onStart and onStop and feed busRegistry and
 * trackingViewModel. onDestroyView disposes the subscriptions and removes every marker, so the
 * next view rebuilds them.
 */
package ua.in.citybus.tracking;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.CompositeDisposable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.events.BusesUpdateEvent;
import ua.in.citybus.events.CameraMovedEvent;
import ua.in.citybus.events.DbUpdateEvent;
import ua.in.citybus.events.RoutesSelectedEvent;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.BusMarker;
import ua.in.citybus.model.BusMarkerManager;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.fragments.SmartStopFragment;
import ua.in.citybus.fragments.StopsSmartFragment;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.MapScaleView;

/**
 * Map screen with the tracked vehicles and stops.
 */
public class TrackingMapFragment extends BaseFragment implements OnMapReadyCallback {

    private Snackbar snackbar;

    private View menuButton;
    private View configButton;

    private RecyclerView routesRecycler;
    private View infoView;
    private View statusContainer;
    private View mapContainer;

    private MapControls routesPanel;
    private VehicleInfoCard infoPanel;
    private StatusController statusPanel;

    /**
     * Cache of stop markers keyed by stop id, filled by updateStopMarkers and emptied in
     * onDestroyView so a recreated view starts with no stale markers.
     */
    private final androidx.collection.ArrayMap<Long, Marker> stopMarkers = new androidx.collection.ArrayMap<>();
    /**
     * Holds the startup timer and the camera subscription; cleared in onDestroyView so no callback
     * reaches a map whose markers are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Stays null until loadFavStops runs. onMapReady calls it whenever favourite or all-stop
     * markers are on, before either marker method can use this list.
     */
    private ArrayList<Long> favStopIds;
    /**
     * Null until onMapReady, which is why onBusesUpdate and onDestroyView check it first.
     */
    private GoogleMap googleMap;
    private MapScaleView scaleView;
    private TrackingSessionViewModel stopsViewModel;
    private MapStateViewModel mapViewModel;
    private TrackingViewModel trackingViewModel;

    /**
     * Taken from trackingViewModel in onCreate, so the registry outlives a recreated view and only
     * its markers are rebuilt.
     */
    private BusMarkerManager busRegistry;
    private BitmapDescriptor favIcon;
    private BitmapDescriptor stopIcon;

    /**
     * Below zoom 15 it passes null, which hides every stop marker; at zoom 15 or more it shows the
     * stops inside the enlarged visible bounds. For example, zoom 14.9 hides them all and zoom
     * 15.0 shows them.
     */
    private void updateStopMarkersForZoom(GoogleMap map, CameraPosition position) {
        LatLngBounds bounds = BusMarkerManager.expandBounds(map.getProjection().getVisibleRegion().latLngBounds);
        updateStopMarkers(position.zoom >= 15.0F ? bounds : null);
    }

    /**
     * Runs only for positions that pass the one-second debounce. It saves the camera for the next
     * start, gives busRegistry the new viewport and zoom, and posts a sticky event for later
     * subscribers.
     */
    private void onCameraIdle(GoogleMap map, CameraPosition position) {
        AppSettings.saveMapCamera(position);
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        busRegistry.setViewport(bounds, position.zoom);
        busRegistry.updateMarkerStates(true);

        LatLng loc = trackingViewModel.location.getValue();
        // True when there is no tracked location, or when the camera target is more than 10 metres
        // from it; a target 12 m away gives true, one 8 m away gives false.
        boolean locationChanged = loc == null || com.google.maps.android.SphericalUtil.computeDistanceBetween(position.target, loc) > 10.0;
        EventBus.getDefault().postSticky(new CameraMovedEvent(bounds, busRegistry.areMarkersVisible(), locationChanged));
    }

    /**
     * The marker tag chooses the action: a vehicle becomes the selection, and a stop opens its
     * detail fragment. The method always returns true, which tells the map the click is handled,
     * so its default marker behaviour does not run.
     */
    private boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof VehicleTracker) {
            VehicleTracker vehicle = (VehicleTracker) marker.getTag();
            trackingViewModel.selectedVehicle.setValue(vehicle);
            trackingViewModel.refreshing.setValue(true);
            if (trackingViewModel.expanded.getValue()) {
                // While the card is expanded, setting location triggers the observer from
                // onMapReady, which moves the camera to the vehicle.
                trackingViewModel.location.setValue(vehicle.getPosition());
            }
        } else if (marker.getTag() instanceof Stop) {
            Stop stop = (Stop) marker.getTag();
            Bundle args = new Bundle();
            args.putLong("stop_id", stop.getId());
            // Stops with a tracker id open StopsSmartFragment under the native tag; other stops
            // open SmartStopFragment. The tag is also the back-stack name.
            Fragment fragment = stop.hasTrackerId() ? new StopsSmartFragment() : new SmartStopFragment();
            fragment.setArguments(args);
            String tag = stop.hasTrackerId() ?
                    "stops_smart_native_fragment" :
                    "stops_smart_fragment";
            // When not added, or when the state is saved, no fragment opens, but the click is still
            // consumed.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, tag)
                        .addToBackStack(tag)
                        .commit();
            }
        }
        return true;
    }

    /**
     * A map tap steps through a cycle: disabled becomes enabled, enabled and refreshing turns
     * refreshing off, and enabled and not refreshing becomes disabled.
     */
    private void toggleFollowMode(LatLng point) {
        if (!trackingViewModel.enabled.getValue()) {
            trackingViewModel.enabled.setValue(true);
        } else if (trackingViewModel.refreshing.getValue()) {
            trackingViewModel.refreshing.setValue(false);
        } else {
            trackingViewModel.enabled.setValue(!trackingViewModel.enabled.getValue());
        }
    }

    /**
     * A null location, such as the initial LiveData value, does nothing.
     */
    private void moveCameraTo(GoogleMap map, LatLng point) {
        if (point == null) return;

        VehicleTracker vehicle = trackingViewModel.selectedVehicle.getValue();
        // The camera turns to the vehicle's heading at the current zoom only when the card is
        // expanded, rotation and borderless controls are both on, and a vehicle is selected;
        // otherwise it only pans.
        map.animateCamera(trackingViewModel.expanded.getValue() && AppSettings.isMapRotationEnabled()
                && AppSettings.useBorderlessMapControls() && vehicle != null
                ? CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                    .target(point)
                    .zoom(map.getCameraPosition().zoom)
                    .bearing(vehicle.getHeading())
                    .build())
                : CameraUpdateFactory.newLatLng(point));
    }

    private void updateControlBackground(GoogleMap map, boolean isNight, Integer type) {
        map.setMapType(type);
        // Hybrid maps and night mode give the buttons the selector background; resource 0 removes
        // the background.
        int background = (type == GoogleMap.MAP_TYPE_HYBRID || isNight) ? R.drawable.map_btn_selector : 0;
        if (menuButton != null) menuButton.setBackgroundResource(background);
        if (configButton != null) configButton.setBackgroundResource(background);
    }

    private void updateScale(GoogleMap map) {
        scaleView.update(map.getCameraPosition());
    }

    /**
     * The map holds one camera-move listener, so passing null here detaches the scale updater.
     * When shown, the scale is updated at once so it is correct before the first move.
     */
    private void setScaleVisible(GoogleMap map, Boolean isVisible) {
        scaleView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        GoogleMap.OnCameraMoveListener listener;
        if (isVisible) {
            scaleView.update(map.getCameraPosition());
            listener = () -> updateScale(map);
        } else {
            listener = null;
        }
        map.setOnCameraMoveListener(listener);
    }

    /**
     * The style is chosen from AppSettings, not from the observed value, which only triggers a
     * reload. The POI setting and the all-stops setting together select one of four raw styles.
     */
    private void applyMapStyle(GoogleMap map, Boolean poiEnabled) {
        int mapStyle = AppSettings.isMapPoiEnabled()
                ? AppSettings.isShowAllStops() ? R.raw.map_style_no_stops : R.raw.map_style_default
                : AppSettings.isShowAllStops() ? R.raw.map_style_no_stops_no_poi : R.raw.map_style_default_no_poi;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), mapStyle));
    }

    /**
     * On SUCCESS the map fragment is looked up by tag in the child manager, so a recreated view
     * reuses it instead of adding a second one. getMapAsync then calls onMapReady.
     */
    private void initMapView() {
        CityBusApplication app = CityBusApplication.getInstance();
        com.google.android.gms.common.GoogleApiAvailability api = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        final int status = api.isGooglePlayServicesAvailable(app);

        switch (status) {
            case ConnectionResult.SUCCESS:
                FragmentManager fm = getChildFragmentManager();
                SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("tracking_map_fragment");
                if (mapFragment == null) {
                    mapFragment = SupportMapFragment.newInstance();
                    fm.beginTransaction().replace(R.id.map_container, mapFragment, "tracking_map_fragment").commit();
                }
                mapFragment.getMapAsync(this);
                break;

            default:
                // Any nonzero status shows the dialog from getErrorDialog with request code 9001, and no
                // map is created.
                android.app.Dialog dialog = api.getErrorDialog(getActivity(), status, 9001);
                // An error that cannot be resolved has no dialog, and then nothing is shown.
                if (dialog == null) break;
                dialog.show();
        }
    }

    /**
     * The one-shot 1000 ms timer runs only on the first start with fast init on, and it requests a
     * bus update on the main thread. started is set true on every call, and the observer in
     * onMapReady turns that into the my-location layer.
     */
    private void startPolling() {
        if (!trackingViewModel.started.getValue() && AppSettings.isFastInitEnabled()) {
            disposables.add(
                    Observable.timer(1000, TimeUnit.MILLISECONDS)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::refreshBuses));
        }
        trackingViewModel.started.setValue(true);
    }

    /**
     * These markers are not cached in stopMarkers; googleMap.clear in onDestroyView removes them.
     * The stop tag lets onMarkerClick open the stop.
     */
    private void addFavoriteMarkers() {
        List<Stop> favStops = CityBusApplication.getDataManager().findStopsSorted(favStopIds);
        for (Stop stop : favStops) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .zIndex(-3.0F)
                    .anchor(0.5f, 0.5f)
                    .icon(favIcon));
            marker.setTag(stop);
        }
    }

    /**
     * The dialog is queued only when updateWhatsNewVersion returns true for the resource version;
     * activate runs either way so already queued dialogs can show.
     */
    private void showWhatsNew() {
        DialogManager dialogManager = DialogManager.getInstance();
        if (AppSettings.updateWhatsNewVersion(getResources().getInteger(R.integer.whats_new_version))) {
            Bundle args = new Bundle();
            args.putInt("resource_icon", R.drawable.ic_new_releases);
            args.putInt("resource_title", R.string.whats_new);
            args.putString("neutral_button_name", getString(R.string.whats_new_change_history));
            args.putString("neutral_button_url", getString(R.string.about_release_notes_url));
            args.putString("message", getString(R.string.whats_new_text));
            dialogManager.enqueue(40, args, 1);
        }
        dialogManager.activate();
    }

    /**
     * The tutorial counts as running until it is skipped. While it runs the dialog manager is
     * marked busy, and the scale offset is set without animation.
     */
    private void setupRouteLoading() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        TutorialHelper tutorial = activity.getTutorialHelper();
        trackingViewModel.tutorialRunning = !TutorialHelper.isSkipped();
        if (trackingViewModel.tutorialRunning) {
            DialogManager.getInstance().setBusy(true);
            if (tutorial.shouldShowTrackingMenu()) {
                tutorial.showTracking(this, menuButton, routesRecycler, infoView);
            } else if (getView() != null) {
                tutorial.showErrors(this, statusContainer);
            }

        } else {
            showWhatsNew();
        }

    }

    /**
     * Builds favStopIds and both stop icons; it must run before addFavoriteMarkers or
     * updateStopMarkers.
     */
    private void loadFavStops() {
        List<FavStop> fav = CityBusApplication.getDataManager().getFavStops();
        favStopIds = new ArrayList<>(fav.size());
        for (FavStop stop : fav) {
            favStopIds.add(stop.getStopId());
        }

        Drawable favOriginal = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_fav);
        DrawableCompat.setTint(favOriginal, getResources().getColor(R.color.colorAccent));
        // The favourite icon is tinted with the accent colour and converted at 16 by 16. The plain
        // stop icon is a layered background whose circle layer gets the stops colour, converted at
        // 10 by 10.
        favIcon = MapUtils.toBitmapDescriptor(favOriginal, 16, 16);
        LayerDrawable wrapper = (LayerDrawable)androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        ((GradientDrawable)wrapper.findDrawableByLayerId(R.id.circle))
                .setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.stopsColor));
        stopIcon = MapUtils.toBitmapDescriptor(wrapper, 10, 10);
    }

    /**
     * Every cached marker is hidden first, and only stops inside bounds are shown again. A
     * null bounds therefore stops after the first loop. Each stop gets at most one marker, cached
     * by id in stopMarkers.
     */
    private void updateStopMarkers(LatLngBounds bounds) {
        for(Marker stopMarker : stopMarkers.values()) {
            if (stopMarker.isVisible()) {
                stopMarker.setVisible(false);
            }
        }

        boolean showFav = AppSettings.isShowFavStops();
        // Reached only with non-null bounds, so a zoom below 15 leaves every cached marker hidden.
        if (bounds == null) return;

        List<Stop> stops = CityBusApplication.getDataManager().findStopsInBounds(bounds);

        for (Stop stop : stops) {
            long stopId = stop.getId();
            // A cached stop is only made visible again, never recreated.
            if (stopMarkers.containsKey(stopId)) {
                Marker stopMarker = stopMarkers.get(stopId);
                if (stopMarker != null) {
                    stopMarker.setVisible(true);
                }
                continue;
            }

            // When the favourite layer is on, favourites already have markers from
            // addFavoriteMarkers and are skipped here. They are not cached, so they are checked
            // again on every call. With that layer off they get favIcon.
            boolean isFav = favStopIds.contains(stopId);
            if (showFav && isFav) {
                continue;
            }

            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .zIndex(-3.0F)
                    .anchor(0.5f, 0.5f)
                    .icon(isFav ? favIcon : stopIcon));
            marker.setTag(stop);
            stopMarkers.put(stopId, marker);
        }
    }
    
    /**
     * Opens the activity's drawer; the fragment must be attached to a MainActivity.
     */
    private void openMenu(View view) {
        ((MainActivity)getActivity()).setDrawerOpen(true);
    }
    
    /**
     * Worked offset in dp before density: tracking off gives 100, on and not refreshing 54, on and
     * refreshing 0. On screens at least 640 dp wide, 54 comes off any nonzero value, so 100
     * becomes 46 and 54 becomes 0. At density 2.0 a narrow screen with tracking off moves the
     * scale 200 px. The duration is 0 in the tutorial, so the first placement does not animate.
     */
    private void updateScaleOffset(Boolean show) {  
        float scale = getResources().getDisplayMetrics().density;
        float width  = getResources().getDisplayMetrics().widthPixels;

        boolean isWideScreen = width >= (640 * scale);

        float delta = trackingViewModel.enabled.getValue()
                ? trackingViewModel.refreshing.getValue() ? 0 : 54
                : 100;
        if (isWideScreen && delta > 0) {
            delta -= 54;
        }

        scaleView.clearAnimation();
        scaleView.animate()
                .setDuration(trackingViewModel.tutorialRunning ? 0 : 200)
                .translationY(delta * scale);
    }

    /**
     * Finishes the activity and starts a new MainActivity, with no transition animation either
     * way, so the reload after a database update looks instant.
     */
    private void restartActivity(FragmentActivity activity, View v) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Called by the startup timer; the tick value is the timer's single emission.
     */
    private void refreshBuses(Long tick) {
        MapUtils.requestBusesUpdate(getActivity(), googleMap);
    }

    /**
     * The scale follows the camera only while scaleEnabled is true, the same flag that makes it
     * visible in setScaleVisible.
     */
    private void moveScaleView(GoogleMap map, ObservableEmitter emitter) {
        CameraPosition position = map.getCameraPosition();
        // The bearing goes to busRegistry so vehicle markers follow map rotation, and the info
        // card is refreshed for the new camera.
        busRegistry.onBearingChanged(position.bearing);
        infoPanel.updateViews();

        if (mapViewModel.scaleEnabled.getValue() && scaleView != null) {
            scaleView.update(position);
        }
        // Pushes the position into the Observable built in onMapReady.
        emitter.onNext(position);
    }

    /**
     * Installs an idle listener, replacing any earlier one, so each camera idle emits one position
     * into the stream.
     */
    private void onCameraMove(GoogleMap map, ObservableEmitter emitter) {
        map.setOnCameraIdleListener(() -> moveScaleView(map, emitter));
    }

    /**
     * Status slot 2 records the blocked state; iconState.refresh recomputes the status icon from
     * the slots.
     */
    public void setAdBlocked(boolean blocked) {
        trackingViewModel.setStatus(2, blocked);
        trackingViewModel.iconState.refresh();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The view can be gone by the time the map arrives; then nothing is bound.
        if (getView() == null) return;

        googleMap = map;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        routesPanel.onMapReady(googleMap);
        // Markers were removed in onDestroyView while the registry kept its vehicles, so they are
        // recreated on the new map.
        busRegistry.rebuildMarkers(googleMap);

        if (AppSettings.isShowFavStops() || AppSettings.isShowAllStops()) {
            loadFavStops();
        }
       
        boolean isNight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        // Permission is requested only when neither fine nor coarse location is granted. The
        // answer comes back through onRequestPermissionsResult with code 1, which starts polling.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            startPolling();
        }

        // LiveData hands current values to new observers, so saved settings are applied to the map
        // as soon as each observer is registered.
        trackingViewModel.started.observe(getViewLifecycleOwner(), v -> map.setMyLocationEnabled(v));
        trackingViewModel.location.observe(getViewLifecycleOwner(), loc -> moveCameraTo(map, loc));

        // isNight is read once here; a UI mode change reaches the buttons only through a new
        // onMapReady.
        mapViewModel.mapType.observe(getViewLifecycleOwner(), type -> updateControlBackground(map, isNight, type));
        mapViewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);
        mapViewModel.scaleEnabled.observe(getViewLifecycleOwner(), enabled -> setScaleVisible(map, enabled));
        mapViewModel.poiEnabled.observe(getViewLifecycleOwner(), enabled -> applyMapStyle(map, enabled));
        mapViewModel.compassEnabled.observe(getViewLifecycleOwner(), enabled -> {
            map.getUiSettings().setCompassEnabled(enabled);
            map.getUiSettings().setRotateGesturesEnabled(enabled);
        });

        Resources r;
        if (mapContainer != null && AppSettings.useBorderlessMapControls()) {
            // built-in map control with view id 5
            View btnMyLocation = mapContainer.findViewById(5);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btnMyLocation.getLayoutParams();
            r = getContext().getResources();

            float margin = r.getDimension(R.dimen.map_controls_borderless_margin);
            float size = r.getDimension(R.dimen.map_controls_size);
            float statusBarHeight = MapUtils.getStatusBarHeight();
            params.topMargin = (int)(size * 2 + margin * 3 + statusBarHeight);
            params.leftMargin = (int)(margin - (r.getDisplayMetrics().density * 1));
            btnMyLocation.setLayoutParams(params);
        }

        // When the stops layer is on, stop markers follow every emitted position. onCameraIdle
        // only gets what passes the one-second debounce.
        Observable<CameraPosition> camera = Observable.create(emitter -> onCameraMove(map, emitter));
        // Subscription happens on the main thread, where GoogleMap listeners must be set.
        camera = camera.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        if (AppSettings.isShowAllStops()) {
            camera = camera.doOnNext(position -> updateStopMarkersForZoom(map, position));
        }
        // Only a position followed by one second without another is passed on. The empty error
        // handler means an error ends the stream without throwing.
        disposables.add(camera
                .debounce(1, TimeUnit.SECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((CameraPosition pos) -> onCameraIdle(map, pos), (Throwable e) -> {}));

        // Restores the camera saved by onCameraIdle; the move ends in an idle that feeds the
        // stream.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(AppSettings.getMapCameraPosition()));
        map.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        map.setOnMapClickListener(latLng -> toggleFollowMode(latLng));
        
        // Favourite markers are drawn once per map, not per camera move.
        if (AppSettings.isShowFavStops()) {
            addFavoriteMarkers();
        }
        setupRouteLoading();
    }

    @Override
    public int getPageIndex() {
        return 1;
    }

    public BusMarkerManager getBusRegistry() {
        return busRegistry;
    }

    /**
     * Priority 100 makes EventBus deliver this before lower-priority subscribers of the same
     * event. Markers change only for code 200, but every code is stored so the status panel also
     * sees failures.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(BusesUpdateEvent event) {
        if (event.getCode() == 200) {
            if (googleMap != null) {
                List<Vehicle> activeBuses = event.getVehicles();
                busRegistry.updateVehicles(activeBuses, googleMap);
                if (AppSettings.isShowVehiclesCount()) {
                    trackingViewModel.vehicleCounts.setValue(busRegistry.countVehiclesPerRoute());
                }

                VehicleTracker current = trackingViewModel.selectedVehicle.getValue();
                // While the card is expanded, the selected vehicle's new position updates
                // location, and the camera follows it.
                if (trackingViewModel.expanded.getValue() && current != null) {
                    trackingViewModel.location.setValue(current.getPosition());
                }
            }
        }
        trackingViewModel.statusCode.setValue(event.getCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marker animation settings are static and are set before any BusMarker is built for this
        // fragment.
        BusMarker.setAnimationMode(AppSettings.getDrawMode());
        BusMarker.setMinFrameSkip(AppSettings.getAnimationFramerate());

        // mapViewModel is scoped to the activity, and trackingViewModel to this fragment, so both
        // outlive the view.
        ViewModelProvider vmp = new ViewModelProvider(getActivity());
        mapViewModel = vmp.get(MapStateViewModel.class);

        ViewModelProvider vmp2 = new ViewModelProvider(this);
        trackingViewModel = vmp2.get(TrackingViewModel.class);
        busRegistry = trackingViewModel.registry;
    }

    // Called to have the fragment instantiate its user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Logs the screen view each time the view is created.
        AppConfig.logScreenView(getContext(), "tracking");

        View rootView = inflater.inflate(R.layout.fragment_tracking_map,
                container, false);

        menuButton = rootView.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this::openMenu);
        configButton = rootView.findViewById(R.id.btn_map_config);
        configButton.setOnClickListener(view -> {
            DialogManager dialogManager = DialogManager.getInstance();
            Bundle args = BaseDialogFragment.createArguments(view);
            // The map settings dialog opens only when the dialog manager is idle.
            dialogManager.showIfIdle(60, args);
        });

        routesRecycler = rootView.findViewById(R.id.map_routes_recycler);
        infoView = rootView.findViewById(R.id.info);
        statusContainer = rootView.findViewById(R.id.status_container);
        mapContainer = rootView.findViewById(R.id.map_container);

        routesPanel = new MapControls(this, rootView, routesRecycler);
        infoPanel = new VehicleInfoCard(this, infoView);
        statusPanel = new StatusController(this, statusContainer);
        scaleView = rootView.findViewById(R.id.map_scale);
        // Every mediator change moves the scale bar through updateScaleOffset.
        trackingViewModel.mediator.observe(getViewLifecycleOwner(), this::updateScaleOffset);

        View crosshair = rootView.findViewById(R.id.crosshair);
        // The card is the first child of the info view; its selected state follows expanded.
        View infoCard = ((ViewGroup)infoView).getChildAt(0);
        trackingViewModel.expanded.observe(getViewLifecycleOwner(), expanded -> {
            crosshair.setVisibility(expanded.booleanValue() ? View.VISIBLE : View.GONE);
            infoCard.setSelected(expanded.booleanValue());
        });

        // init map
        initMapView();
        return rootView;
    }

    @Subscribe
    public void onDBUpdate(DbUpdateEvent event) {
        // retainAll narrows the event's own list to the selected routes. For example, changed [1,
        // 2, 5] and selected [2, 7] leave [2], so changes is 1.
        CityBusApplication app = CityBusApplication.getInstance();
        ArrayList<Long> dbRoutes = app.getSelectedRoutes();
        event.changedRoutes.retainAll(dbRoutes);
        FragmentActivity activity = getActivity();

        // No snackbar is shown while the activity is missing, changing configuration or finishing.
        if (activity == null ||
                activity.isChangingConfigurations() ||
                activity.isFinishing()) {

            return;
        }

        int changes = event.changedRoutes.size();
        snackbar = Snackbar.make(getView(),
                getString(R.string.db_updated),
                changes == 0 ? 3500 : 10_000);
        if (changes > 0) {
            snackbar.setAction(R.string.db_update_apply, v -> restartActivity(activity, v));
        }
        snackbar.show();
    }

    @Override
    public void onDestroyView() {
        // Subscriptions go first so no camera callback runs against markers being removed.
        disposables.clear();
        infoPanel.stop();
        statusPanel.stopListening();

        // clean vehicle markers
        busRegistry.removeAllMarkers();

        // clean bus stops map markers
        if (googleMap != null) {
            // clear removes every marker on the map, including favourites, and stopMarkers is then
            // emptied so the cache holds no removed markers.
            googleMap.clear();
        }
        for (Marker stopMarker : stopMarkers.values()) {
            stopMarker.remove();
        }
        stopMarkers.clear();

        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 matches the request made in onMapReady. Granting either permission starts
        // polling; a denial leaves started unchanged.
        switch (requestCode) {
            case 1: // Check if the request is granted or not
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                                grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    startPolling();
                    return;
                }
        }
    }

    /**
     * Sticky delivery hands the last selection to this fragment as soon as it registers in
     * onStart.
     */
    @Subscribe(priority = 1, sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
        ArrayList<Long> routes = event.getSelectedRouteIds();

        busRegistry.updateRoutes(routes);
        trackingViewModel.routeIds.setValue(routes);
        // Slot 7 marks an empty selection and slot 3 a selection above 30 routes: 31 routes sets
        // it, while 30 clears it.
        trackingViewModel.setStatus(7, routes.isEmpty());
        trackingViewModel.setStatus(3, routes.size() > 30);
        trackingViewModel.iconState.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts until onStop, so events arrive only while the fragment is started.
        EventBus.getDefault().register(this);
        ViewModelProvider vmp = new ViewModelProvider(this);
        stopsViewModel = vmp.get(TrackingSessionViewModel.class);
        stopsViewModel.start();

        // Setting the same false value again still dispatches it to active observers.
        if (!trackingViewModel.enabled.getValue()) {
            trackingViewModel.enabled.setValue(false);
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart: unregisters from the bus and stops the session view model.
        EventBus.getDefault().unregister(this);
        stopsViewModel.stop();
        super.onStop();
    }
}
