/*
 * Builds the stops map screen in two stages. onCreateView inflates the controls, starts the search
 * streams and asks for the map asynchronously; onMapReady later styles the map, fills the cluster
 * manager with every stop and wires the marker, camera and tap listeners. A stop picked from a
 * marker, a search suggestion, the arguments or the tutorial is written to the view model's
 * selectedStop, and its observer moves one reused highlight marker, fills the sheet and loads the
 * routes grid. Favourites load once in onCreate into a map keyed by stop id, and the favourite
 * button keeps that map and the data manager in step.
 */
package ua.in.citybus.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.MapScaleView;

/**
 * Map screen for stops: clustered stop markers, a search field with suggestions, and a bottom
 * sheet showing the selected stop and its routes. Selection, sheet state, camera and control
 * visibility live in StopsMapStateViewModel, so the map and views are driven by its observers
 * and keep their state when the view is recreated.
 */
public class StopsMapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Favourite records keyed by stop id, filled in onCreate and updated by the favourite button;
     * a key being present marks the stop as favourite when the markers are filled.
     */
    private androidx.collection.LongSparseArray<FavStop> favourites;

    private StopsMapStateViewModel viewModel;
    private com.google.maps.android.clustering.ClusterManager<StopClusterRenderer.StopItem> clusterManager;
    /**
     * One marker reused to highlight the current stop: it is hidden at z-index -1 and shown at
     * 0.01 rather than being recreated.
     */
    private Marker selectedMarker;

    private RecyclerView routesList;
    private TextView nameView;
    private ImageView favouriteButton;
    private MapScaleView scaleView;
    private View mapContainer, mapButtonsContainer, locationContainer;
    private AutoCompleteTextView searchInput;
    private com.google.android.gms.maps.GoogleMap map;
    /**
     * firstLaunch is true when the view was created without saved state; destroyed becomes true in
     * onDestroyView and is never reset here, and onMapReady applies the launch arguments only
     * while both allow it.
     */
    private boolean firstLaunch, destroyed;
    /**
     * Holds the search subscriptions; onDestroyView calls clear, which, unlike dispose, leaves the
     * container usable for the next view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Bound to the search button: the first tap focuses the field and opens the keyboard, and the
     * next tap hides the keyboard and drops focus.
     */
    private void toggleSearchFocus(View view) {
        if (searchInput.isFocused()) {
            MapUtils.hideKeyboard(searchInput);
            searchInput.clearFocus();
        } else {
            searchInput.requestFocus();
            MapUtils.showKeyboard(searchInput);
        }
    }

    /**
     * Called from the mapVisible observer with the full offset, which a visible map resets to 0 so
     * the panels slide back. When hidden, the button panel moves right by the offset, the search
     * panel and the map's buttons move left, and the scale moves down.
     */
    private void animatePanels(View btnContainer, float offset, View searchContainer, Boolean isVisible) {
        MapUtils.hideKeyboard(searchInput);
        searchInput.clearFocus();
        // No animation starts while the panel has not been laid out and has no width yet.
        if (btnContainer.getWidth() != 0) {
            if (isVisible) offset = 0;
            btnContainer.animate()
                    .setDuration(300)
                    .translationX(offset);
            searchContainer.animate()
                    .setDuration(300)
                    .translationX(-offset);
            scaleView.animate()
                    .setDuration(300)
                    .translationY(offset);
            if (mapButtonsContainer != null) {
                mapButtonsContainer.animate()
                        .setDuration(300)
                        .translationX(-offset);
            }
        }
        Activity activity = getActivity();
        // Fullscreen is the inverse of visibility, and it is left alone while the activity is
        // being recreated or is finishing.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            MapUtils.setFullscreen(activity.getWindow(), !isVisible);
        }
    }

    private void updateScale(com.google.android.gms.maps.GoogleMap googleMap) {
        scaleView.update(googleMap.getCameraPosition());
    }

    /**
     * Runs when the camera stops moving: it stores the position so it survives view recreation,
     * then lets the cluster manager recluster. The cameraPosition observer compares against the
     * map's own position, so this write starts no new animation.
     */
    private void onCameraChanged(com.google.android.gms.maps.GoogleMap googleMap, boolean isScaleVisible) {
        CameraPosition cameraPosition = googleMap.getCameraPosition();
        if (isScaleVisible) {
            scaleView.update(cameraPosition);
        }
        viewModel.cameraPosition.setValue(cameraPosition);
        clusterManager.onCameraIdle();
    }

    private boolean isSelectableMarker(Marker marker) {
        // Taps on the highlight marker are consumed with no further action; other markers go to
        // the cluster manager, which passes them to the cluster and item listeners set in
        // onMapReady.
        return marker.equals(selectedMarker) || clusterManager.onMarkerClick(marker);
    }

    public void openStopDetails(long stopId) {
        // Returns early when no view exists; stops with a tracker id open StopsSmartFragment and
        // others open SmartStopFragment, each under its own back-stack tag.
        if (nameView == null) return;
        Stop s = CityBusApplication.getDataManager().getStop(stopId);

        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");

        Fragment fragment;
        String tag;
        if (s.hasTrackerId()) {
            fragment = new StopsSmartFragment();
            tag = "stops_smart_native_fragment";
        } else {
            fragment = new SmartStopFragment();
            tag = "stops_smart_fragment";
        }
        fragment.setArguments(args);

        View nameContainer = (View) nameView.getParent();
        // Committing after the manager has saved its state would throw, so the navigation is
        // skipped in that case.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            String nameTransition = nameView.getContext().getString(R.string.transition_stops_name_container);
            // The name container gets a transition name so it animates as a shared element into
            // the replacing fragment.
            ViewCompat.setTransitionName(nameContainer, nameTransition);
            getParentFragmentManager()
                    .beginTransaction()
                    .addSharedElement(nameContainer, nameTransition)
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * A map tap flips control visibility, and animatePanels reacts through the mapVisible
     * observer.
     * It also hides the sheet, since this listener replaces hideSheet on the map.
     */
    private void toggleControlsVisibility(LatLng point) {
        hideSheet(point);
        // The flip unboxes the current value, so mapVisible must hold a non-null Boolean here.
        viewModel.mapVisible.setValue(!viewModel.mapVisible.getValue());
    }

    private void hideSheet(LatLng point) {
        viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onStopSelected(Stop selectedStop) {
        // Observer of selectedStop; the null written when the sheet hides is ignored here.
        if (selectedStop == null) return;
        showSelectedStop();
    }

    private boolean onClusterItemClick(StopClusterRenderer.StopItem item) {
        Stop selectedStop = item.getStop();
        // Only the view model is written, and showSelectedStop runs through the observer;
        // returning true consumes the marker click.
        viewModel.selectedStop.setValue(selectedStop);
        return true;
    }

    private boolean fitClusterBounds(com.google.android.gms.maps.GoogleMap googleMap, Cluster<StopClusterRenderer.StopItem> cluster) {
        // Zooms to the smallest box holding all of the cluster's stops, padded by a tenth of the
        // screen width, e.g. 108 px on a 1080 px wide screen; returning true consumes the click.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        int padding = getResources().getDisplayMetrics().widthPixels / 10;
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, padding));
        return true;
    }

    /**
     * Writes to the behavior only when the state differs. The callback in setupBottomSheet writes
     * resting states back into sheetState, so an unconditional write would loop.
     */
    private void onSheetStateChanged(BottomSheetBehavior behavior, Integer newSheetState) {
        if (behavior.getState() != newSheetState) {
            behavior.setState(newSheetState);
        }
        // Hiding the sheet also pushes the highlight marker below the others, hides it, and clears
        // the selection.
        if (newSheetState == BottomSheetBehavior.STATE_HIDDEN) {
            if (selectedMarker != null) {
                selectedMarker.setVisible(false);
                selectedMarker.setZIndex(-1);
            }
            viewModel.selectedStop.setValue(null);
        }
    }

    /**
     * Two-way link between sheetState and the sheet. Dragging and settling are transient, so only
     * resting states are stored.
     */
    private void setupBottomSheet(View containerView) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(containerView);
        // map next state change to bottom sheet state
        viewModel.sheetState.observe(getViewLifecycleOwner(), newSheetState -> onSheetStateChanged(behavior, newSheetState));
        // map bottom sheet state change to next state
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The state passed on equals the behavior's own, so the guard in
                // onSheetStateChanged stops the echo.
                if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    viewModel.sheetState.setValue(newState);
                }
            }
        });
    }

    private void setupRoutesList() {
        // Starts empty and is filled for each stop by showSelectedStop; tapping a route hands the
        // route id and the tapped view to the dialog manager.
        routesList.setAdapter(new RoutesAdapter(new ArrayList<>(0), (view, position, route) -> {
            if (route != null) {
                Bundle extras = BaseDialogFragment.createArguments(view);
                extras.putLong("route_id", route.getId());
                extras.putBoolean("show_neutral_button", true);
                DialogManager.getInstance().showIfIdle(70, extras);
            }
        }));
        float routeCellMaxWidth = 520;
        float routeCellWidth = 56;
        float routeListPadding = 16;
        // Columns fit 56 dp cells into the screen width, capped at 520 dp, minus 16 dp of padding:
        // 360 dp gives (360 - 16) / 56 = 6 and 600 dp gives (520 - 16) / 56 = 9.
        int spanCount = (int) ((Math.min(MapUtils.getScreenWidthDp(getContext()), routeCellMaxWidth) - routeListPadding) / routeCellWidth);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows (type 1) span the full row so each route group starts on a new line,
                // and route cells take one column.
                return routesList == null || routesList.getAdapter().getItemViewType(position) != 1 ? 1 : spanCount;
            }
        });
        routesList.setLayoutManager(layoutManager);
    }

    private void showSelectedStop() {
        Stop selectedStop = viewModel.selectedStop.getValue();
        if (selectedStop == null) {
            return;
        }
        // Needs selectedMarker and map from onMapReady; this holds because the selectedStop
        // observer is registered only there.
        selectedMarker.setVisible(true);
        selectedMarker.setZIndex(0.01F);
        selectedMarker.setPosition(selectedStop.getPosition());
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(selectedStop.getPosition()));

        nameView.setText(selectedStop.getName());
        favouriteButton.setImageResource(selectedStop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);

        // change sheet state when new stop is selected
        if (viewModel.sheetState.getValue() == BottomSheetBehavior.STATE_HIDDEN) {
            // An already collapsed or expanded sheet is left as it is, so switching stops while
            // expanded keeps the sheet expanded.
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // The stop's routes are grouped by type into a SparseArray, which the adapter flattens
        // into header and route rows.
        SparseArray<List<Route>> routeGroups = CityBusApplication.getDataManager().routesByType(selectedStop.getRouteIds(), null);
        ((RoutesAdapter) routesList.getAdapter()).setRoutesByGroup(routeGroups);
    }

    /**
     * Selects the city's default stop only when the tutorial asks for stops. The activity must be a
     * MainActivity.
     */
    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        TutorialHelper tutorialHelper = ((MainActivity) getActivity()).getTutorialHelper();
        if (tutorialHelper.shouldShowStops()) {
            Stop selectedStop = CityBusApplication.getDataManager().getStop(CityBusApplication.getCurrentCity().getDefaultStopId());
            viewModel.selectedStop.setValue(selectedStop);

            // The tutorial is attached to the view two levels above the name view, i.e. the sheet
            // content.
            tutorialHelper.showStops((ViewGroup) nameView.getParent().getParent(), this);
        }
    }

    private void setupSearchItemClicks(final AutoCompleteTextView searchInput) {
        // Each suggestion tap maps to the Stop at that position in whatever adapter is set at that
        // moment; errors are swallowed.
        Observable<Stop> clickStream = com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView.itemClickEvents(searchInput)
                .map(event -> (Stop) searchInput.getAdapter().getItem(event.position()))
                .share();

        disposables.add(clickStream.subscribe(
                selectedStop -> onSearchStopPicked(searchInput, selectedStop),
                throwable -> {
                }));
    }

    private void setupSearchSuggestions(final AutoCompleteTextView searchInput) {
        // A search waits for 750 ms with no typing and must pass isSearchQueryValid; it then runs
        // on the io scheduler.
        Observable<List<Stop>> searchStream = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(searchInput)
                .debounce(750, TimeUnit.MILLISECONDS)
                .filter(this::isSearchQueryValid)
                .map(CharSequence::toString)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((keywords) -> Observable.just(CityBusApplication.getDataManager().searchStops(keywords)))
                // deliver results on the main thread
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .share();

        // An error dismisses the dropdown and, as with any Rx stream, ends this subscription.
        disposables.add(searchStream.subscribe(
                stops -> showSearchSuggestions(searchInput, stops),
                (throwable) -> searchInput.dismissDropDown()));
    }

    private void onSearchStopPicked(AutoCompleteTextView searchInput, Stop selectedStop) {
        viewModel.selectedStop.setValue(selectedStop);
        MapUtils.hideKeyboard(searchInput);
    }

    private boolean isSearchQueryValid(CharSequence query) {
        // Needs at least four characters, so "abc" is ignored and "abcd" searches; text changes
        // while the field has no focus never search.
        return query.length() > 3 && searchInput.isFocused();
    }

    private void showSearchSuggestions(AutoCompleteTextView searchInput, List<Stop> stops) {
        // A new adapter is set for each result list, and setupSearchItemClicks reads from it, so
        // positions refer to the latest results.
        searchInput.setAdapter(new StopsAdapter(getContext(), R.layout.fragment_stops_predictions_list_item, stops));
        String selectedStop = searchInput.getText().toString();
        // Skip dropdown opening, if the entered text already equals the first suggestion
        if (stops.size() >= 1 && selectedStop.equals(stops.get(0).getName())) {
            searchInput.dismissDropDown();
        } else {
            searchInput.showDropDown();
        }
    }

    // Widen the search field while it has focus
    private void setSearchFocusWidth(View buttonView, boolean hasFocus) {
        ViewGroup.LayoutParams buttonLayout = buttonView.getLayoutParams();
        // A focused field fills its parent and an unfocused one shrinks back to the control size;
        // the parent's CHANGING transition animates the change.
        buttonLayout.width = hasFocus ? ViewGroup.LayoutParams.MATCH_PARENT : (int) getResources().getDimension(R.dimen.map_controls_size);
        buttonView.setLayoutParams(buttonLayout);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // The map arrives asynchronously, and the view may be gone by then.
        if (getView() == null) return;
        map = googleMap;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), AppSettings.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        googleMap.setMapType(AppSettings.getMapType());
        googleMap.setTrafficEnabled(AppSettings.isMapTrafficEnabled());

        boolean isMapRotationEnabled = AppSettings.isMapRotationEnabled();
        googleMap.getUiSettings().setCompassEnabled(isMapRotationEnabled);
        googleMap.getUiSettings().setRotateGesturesEnabled(isMapRotationEnabled);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (isMapRotationEnabled && mapContainer != null) {
            // The top padding clears the top panel and the status bar, so the map's own controls
            // sit below them.
            int toolbarMarginPx = (int) (getResources().getDimension(R.dimen.map_controls_size) + getResources().getDimension(R.dimen.map_controls_borderless_margin));
            googleMap.setPadding(0,
                    toolbarMarginPx + MapUtils.getStatusBarHeight(),
                    0, 0);
            // control view created by the map itself
            mapButtonsContainer = mapContainer.findViewById(5);
        }

        // Either fine or coarse permission enables the location layer and shows the location
        // button; otherwise both are requested with code 1, which onRequestPermissionsResult
        // checks.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            locationContainer.setVisibility(View.VISIBLE);
        } else {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 1);
        }

        CameraPosition cameraPosition = viewModel.cameraPosition.getValue();
        // The camera held in the view model is applied without animation, so a recreated view
        // opens where it was left.
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        // toggleControlsVisibility replaces this listener once the stops have been filled below.
        googleMap.setOnMapClickListener(this::hideSheet);

        viewModel.cameraPosition.observe(getViewLifecycleOwner(), cameraPos -> {
            if (cameraPos != null && !googleMap.getCameraPosition().equals(cameraPos)) {
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPos));
            }
        });

        clusterManager = new com.google.maps.android.clustering.ClusterManager<>(getContext(), googleMap);
        StopClusterRenderer clusterRenderer = new StopClusterRenderer(CityBusApplication.getInstance(), googleMap, clusterManager);
        // Groups of fewer than 6 stops are drawn as single markers.
        clusterRenderer.setMinClusterSize(6);
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .icon(clusterRenderer.getSelectedIcon())
                .anchor(0.5f, 0.5f)
                .zIndex(-1.0F)
                .visible(false));

        viewModel.selectedStop.observe(getViewLifecycleOwner(), this::onStopSelected);
        Bundle args = getArguments();
        // Launch arguments apply only on a first creation without saved state and before any view
        // teardown, so restored state is not overwritten.
        if (firstLaunch && !destroyed && args != null) {
            long stopId = args.getLong("stop_id");
            // A stop id of 0 or less, including a missing key, selects nothing.
            if (stopId > 0) {
                Stop selectedStop = CityBusApplication.getDataManager().getStop(stopId);
                viewModel.selectedStop.setValue(selectedStop);
            }
            if (args.getBoolean("expanded")) {
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        clusterManager.setRenderer(clusterRenderer);
        clusterManager.setOnClusterItemClickListener(this::onClusterItemClick);
        clusterManager.setOnClusterClickListener(cluster -> fitClusterBounds(googleMap, cluster));

        boolean isScaleEnabled = AppSettings.isMapScaleEnabled();
        // The scale follows every camera move only when it is enabled; onCameraChanged gets the
        // same flag.
        if (isScaleEnabled) {
            scaleView.update(googleMap.getCameraPosition());
            googleMap.setOnCameraMoveListener(() -> updateScale(googleMap));
        }
        googleMap.setOnCameraIdleListener(() -> onCameraChanged(googleMap, isScaleEnabled));

        googleMap.setOnMarkerClickListener(this::isSelectableMarker);

        // Fill stops
        for (Stop stop : CityBusApplication.getDataManager().getAllStops()) {
            // Each stop's favourite flag is set from the favourites map before the stop is added
            // as a cluster item.
            stop.setFavourite(favourites.indexOfKey(stop.getId()) >= 0);
            clusterManager.addItem(new StopClusterRenderer.StopItem(stop));
        }
        googleMap.setOnMapClickListener(this::toggleControlsVisibility);

        showTutorial();
    }

    @Override
    public int getPageIndex() {
        return 5;
    }

    @Override
    public boolean handleBackPressed() {
        // Back first closes an open sheet and consumes the press.
        if (viewModel.sheetState.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            // Hide the sheet first
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            FragmentManager fm = getParentFragmentManager();
            // With more than two entries, the stack is popped down to the tracking fragment; flag
            // 0 keeps that named entry on the stack.
            if (fm.getBackStackEntryCount() > 2) {
                // Pop back to the tracking fragment
                fm.popBackStack("tracking_fragment", 0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Stop selectedStop = viewModel.selectedStop.getValue();
        int id = v.getId();
        if (id == R.id.stops_smart) {
            if (selectedStop != null) {
                openStopDetails(selectedStop.getId());
            }
        } else if (id == R.id.add_favourite) {
            if (selectedStop != null) {
                FavStop favourite = favourites.get(selectedStop.getId());
                // A stop is saved when it is not flagged favourite or has no record; only a
                // flagged stop with a record is removed, so the flag and the record end up in
                // agreement.
                boolean save = !selectedStop.isFavourite() || favourite == null;
                if (save) {
                    favourite = new FavStop(selectedStop.getName(), selectedStop.getId());
                    CityBusApplication.getDataManager().addFavStop(favourite);
                    favourites.put(favourite.getStopId(), favourite);
                } else {
                    // Removal uses the record's own id, while the local map is keyed by stop id.
                    CityBusApplication.getDataManager().removeFavStopById(favourite.getId());
                    favourites.remove(favourite.getStopId());
                }
                selectedStop.setFavourite(save);
                ((ImageView) v).setImageResource(save ? R.drawable.ic_fav : R.drawable.ic_fav_add);
                Toast.makeText(getContext(), save ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();

                Bundle extras = new Bundle();
                extras.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedStop.getName());
                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                        .logEvent(save ? "stops_save" : "stops_delete", extras);
            }
        } else if (id == R.id.btn_location) {
            FragmentActivity activity = getActivity();
            // The location button acts only when a permission is already granted and never
            // requests one.
            if (activity != null &&
                    (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                MapUtils.moveToMyLocation(activity, map);
            }
        } else if (id == R.id.btn_zoom_in) {
            // The zoom buttons do nothing until the map is ready.
            if (map == null) return;
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out) {
            if (map == null) return;
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(StopsMapStateViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            LatLng position = args.getParcelable("position");
            if (position != null) {
                // A position argument sets the starting camera at zoom 15, which onMapReady moves
                // to.
                viewModel.cameraPosition.setValue(CameraPosition.fromLatLngZoom(position, 15));
            }
        }
        List<FavStop> favouriteList = CityBusApplication.getDataManager().getFavStops();
        favourites = new androidx.collection.LongSparseArray<>();
        for (FavStop favouriteStop : favouriteList) {
            favourites.put(favouriteStop.getStopId(), favouriteStop);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null saved state means a fresh screen rather than a restore; onMapReady uses this to
        // decide whether the arguments apply.
        firstLaunch = savedInstanceState == null;
        AppConfig.logScreenView(getContext(), "stops");
        View rootView = inflater.inflate(R.layout.fragment_stops_map, container, false);

        mapContainer = rootView.findViewById(R.id.map_container);
        locationContainer = rootView.findViewById(R.id.btn_location_container);
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("stops_map_fragment");
        // After recreation the map fragment is found again by its tag, so a second one is not
        // added.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction()
                    .replace(R.id.map_container, mapFragment, "stops_map_fragment")
                    .commit();
        }
        mapFragment.getMapAsync(this);

        searchInput = rootView.findViewById(R.id.stops_search);
        searchInput.setOnFocusChangeListener(this::setSearchFocusWidth);
        rootView.findViewById(R.id.stops_search_button).setOnClickListener(this::toggleSearchFocus);
        // animate size changes of the search field
        ((ViewGroup) searchInput.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        setupSearchSuggestions(searchInput);
        setupSearchItemClicks(searchInput);

        rootView.findViewById(R.id.btn_location).setOnClickListener(this);
        rootView.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        rootView.findViewById(R.id.btn_zoom_out).setOnClickListener(this);

        nameView = rootView.findViewById(R.id.name);
        rootView.findViewById(R.id.stops_smart).setOnClickListener(this);
        favouriteButton = rootView.findViewById(R.id.add_favourite);
        favouriteButton.setOnClickListener(this);

        routesList = rootView.findViewById(R.id.stops_routes);
        setupRoutesList();
        setupBottomSheet(rootView.findViewById(R.id.stops_bottom_sheet));

        scaleView = rootView.findViewById(R.id.map_scale);

        View btnContainer = rootView.findViewById(R.id.map_btn_container);
        View searchContainer = rootView.findViewById(R.id.stops_search_container);
        // The panels slide out by one control size plus two margins.
        float visibilityOffset = getResources().getDimension(R.dimen.map_controls_size) +
                getResources().getDimension(R.dimen.map_controls_borderless_margin) * 2F;
        viewModel.mapVisible.observe(getViewLifecycleOwner(), isVisible -> animatePanels(btnContainer, visibilityOffset, searchContainer, isVisible));
        // When restored with hidden controls, the panels are offset at once without animation.
        if (!viewModel.mapVisible.getValue()) {
            btnContainer.setTranslationX(visibilityOffset);
            searchContainer.setTranslationX(-visibilityOffset);
            if (mapButtonsContainer != null) {
                mapButtonsContainer.setTranslationX(-visibilityOffset);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Marks the view as gone, so a later onMapReady for this instance ignores the launch
        // arguments.
        destroyed = true;
        disposables.clear();
        if (map != null) {
            // Removes every marker, including the highlight marker; onMapReady makes a new one for
            // the next view.
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in onMapReady.
        if (requestCode == 1) {
            if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                            grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!viewModel.mapVisible.getValue()) {
            // Writing false again still notifies the mapVisible observer, because LiveData
            // notifies on every setValue, so animatePanels reapplies fullscreen after the fragment
            // restarts.
            viewModel.mapVisible.setValue(false);
        }
    }

    /**
     * Suggestion adapter that shows only each stop's name; setupSearchItemClicks reads the picked
     * Stop back through getItem.
     */
    private static class StopsAdapter extends ArrayAdapter<Stop> {
        private final Context context;
        private final int layoutRes;
        private final List<Stop> stops;

        StopsAdapter(Context context, int textViewResourceId, List<Stop> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.layoutRes = textViewResourceId;
            this.stops = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;
            // A recycled row is reused, and a new row is inflated from the given layout only when
            // none is supplied.
            if (rootView == null) {
                rootView = LayoutInflater.from(this.context).inflate(this.layoutRes, parent, false);
            }
            Stop stop = stops.get(position);
            ((TextView) rootView.findViewById(R.id.name)).setText(stop.getName());
            return rootView;
        }
    }
}
