/*
 * Wires the tracking map's on-screen controls: a route list whose taps select or deselect routes,
 * the more, location and zoom buttons, and a slide-in/out of the control panels. Selected routes
 * are drawn as polylines and, optionally, stop markers, which are created once per route ID,
 * cached in sparse arrays and afterwards only hidden, shown or recoloured. The view model's route
 * list, vehicle counts, enabled and started values drive the list and buttons through observers
 * registered in the constructor. The map arrives later through onMapReady; until then highlighting
 * and zoom or location taps do nothing, and onMapReady replays the highlights of routes already
 * selected.
 */
package ua.in.citybus.tracking;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import androidx.collection.LongSparseArray;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.BusMarkerManager;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.fragments.StopsMapFragment;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.util.RouteCache;

public class MapControls implements View.OnClickListener, View.OnLongClickListener {

    private final RouteListAdapter adapter;

    private final View rootView;

    private GoogleMap map;

    private final TrackingMapFragment host;

    private final TrackingViewModel viewModel;

    private View neutralView;

    /**
     * Polylines already added to the map, keyed by route ID; they are kept when hidden, so
     * selecting a route again only toggles visibility.
     */
    private final LongSparseArray<Polyline> polylinesByRoute = new LongSparseArray<>();

    /**
     * Stop markers per route ID, created the first time a route is highlighted while stops are
     * shown, then reused.
     */
    private final LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();

    /**
     * Last colour applied to each route's polyline and markers; highlightRoute compares against it
     * to skip recolouring when the colour is unchanged.
     */
    private final LongSparseArray<Integer> routeColors = new LongSparseArray<>();

    /**
     * Current route IDs shown in the list; adapter positions index into it, and onRoutesChanged
     * replaces the whole list.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();

    /**
     * The view must contain btn_container with the more, location and zoom buttons, and
     * btn_menu_container; the view model must already hold a value for enabled, since it is
     * unboxed below.
     */
    @SuppressLint("ResourceType")
    MapControls(TrackingMapFragment fragment, View view, RecyclerView recyclerView) {
        this.rootView = view;

        View container = view.findViewById(R.id.btn_container);
        ViewGroup wrapper = view.findViewById(R.id.btn_menu_container);

        host = fragment;
        viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);

        adapter = new RouteListAdapter(routeIds, new RouteListAdapter.RouteItemListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Guards against a position beyond the current ID list, which would otherwise
                // throw on get.
                if (position >= routeIds.size()) {
                    return;
                }

                RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
                Route route = routeCache.getRoute(routeIds.get(position));
                if (route != null) {
                    BusMarkerManager busRegistry = host.getBusRegistry();

                    // Map work happens first: a selected route is hidden, an unselected one drawn;
                    // the toggle below then flips the flag in either case.
                    if (route.isSelected()) {
                        unhighlightRoute(route.getId());
                    } else {
                        // Single-path mode: every other selected route in the list is deselected,
                        // its row redrawn, its bus z-index refreshed and its path hidden before
                        // the new path is drawn. The clicked route is still unselected here, so
                        // the loop skips it.
                        if (!AppSettings.isMultiplePathsEnabled()) {
                            // mutually exclusive with any active path
                            for (int i = 0; i < routeIds.size(); i++) {
                                Route activeRoute = routeCache.getRoute(routeIds.get(i));
                                if (activeRoute != null && activeRoute.isSelected()) {
                                    activeRoute.toggleSelected();

                                    adapter.notifyItemChanged(i);
                                    busRegistry.refreshRouteZIndex(activeRoute);
                                    unhighlightRoute(activeRoute.getId());
                                }
                            }
                        }

                        if (AppSettings.isZoomToFit()) {
                            highlightRoute(route, true);
                        } else {
                            highlightRoute(route, false);
                        }
                    }

                    route.toggleSelected();

                    adapter.notifyItemChanged(position);
                    // Called after the flag flips, so the bus markers' z-order is computed from
                    // the new selection state.
                    busRegistry.refreshRouteZIndex(route);

                    if (AppSettings.isQuickFiltersEnabled()) {
                        busRegistry.refreshAccessibility();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (position >= routeIds.size()) {
                    return;
                }

                // show menu
                Bundle arguments = BaseDialogFragment.createArguments(view);
                // The dialog gets the tapped route's ID and a flag to show its neutral button, on
                // top of the arguments built from the pressed view.
                arguments.putLong("route_id", routeIds.get(position));
                arguments.putBoolean("show_neutral_button", true);

                DialogManager.getInstance().showIfIdle(70, arguments);
            }
        });
        recyclerView.setAdapter(adapter);

        // setup recycler view padding to prevent hiding route instances under menu button
        int paddingBottom = (int) (recyclerView.getPaddingTop() + fragment.getResources().getDimension(R.dimen.map_controls_size));
        // For example a top padding of 8 px and a controls size of 56 px give a bottom padding of
        // 64 px; setPadding is skipped when the value already matches.
        if (recyclerView.getPaddingBottom() != paddingBottom) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), paddingBottom);
        }

        // -- more
        View moreButton = container.findViewById(R.id.btn_more);
        // Tap and long press open different dialogs through DialogManager, which shows them only
        // when idle; the long press returns true so no click follows it.
        moreButton.setOnClickListener(v ->
                DialogManager.getInstance().showIfIdle(80,
                        BaseDialogFragment.createArguments(v)));
        moreButton.setOnLongClickListener(v -> {
            DialogManager.getInstance().showIfIdle(20,
                    BaseDialogFragment.createArguments(v));
            return true;
        });

        // accommodate bottom container with recycler view padding
        LinearLayout moreContainer = (LinearLayout) moreButton.getParent();
        // The bottom padding of the button's container is set to the list's top padding and its
        // sides to the list's sides, so the button lines up with the list rows.
        if (moreContainer.getPaddingBottom() != recyclerView.getPaddingTop()) {
            moreContainer.setPadding(recyclerView.getPaddingLeft(), 0, recyclerView.getPaddingRight(),
                    recyclerView.getPaddingTop());
        }

        // Observers are bound to the fragment's view lifecycle, so they stop when the view is
        // destroyed.
        viewModel.routeIds.observe(fragment.getViewLifecycleOwner(), this::onRoutesChanged);

        // Counts are observed only if the setting is on when the controls are built; switching it
        // on later has no effect on this instance.
        if (AppSettings.isShowVehiclesCount()) {
            viewModel.vehicleCounts.observe(fragment.getViewLifecycleOwner(), this::updateVehicleCounts);
        }

        Resources resources = fragment.getResources();
        // Slide distance: controls size plus two borderless margins, e.g. 48 + 2 × 8 = 64 px,
        // which moves the panels fully off screen.
        final float margin = resources.getDimension(R.dimen.map_controls_size) +
                2 * resources.getDimension(R.dimen.map_controls_borderless_margin);
        viewModel.enabled.observe(fragment.getViewLifecycleOwner(), (Boolean enabled) -> {
            animateControls(margin, container, wrapper, enabled);
        });

        // Applies the hidden state at once, with no animation, so the controls start off screen
        // instead of sliding away.
        if (!viewModel.enabled.getValue()) {
            container.setTranslationX(margin);
            wrapper.setTranslationX(-margin);

            if (neutralView != null) { // in case of map controls are initially hidden and onMapReady is called after this block
                neutralView.setTranslationX(-margin);
            }
        }

        View locationContainer = container.findViewById(R.id.btn_location_container);
        // The location buttons are shown only while started is true and removed from layout
        // otherwise.
        viewModel.started.observe(fragment.getViewLifecycleOwner(), (Boolean started) -> {
            if (started.booleanValue()) {
                locationContainer.setVisibility(View.VISIBLE);
            } else {
                locationContainer.setVisibility(View.GONE);
            }
        });

        // This class handles location clicks and long presses itself; onClick and onLongClick
        // dispatch by view ID.
        ImageView locationButton = container.findViewById(R.id.btn_location);
        locationButton.setOnClickListener(this);
        locationButton.setOnLongClickListener(this);

        LinearLayout zoomButton = container.findViewById(R.id.btn_zoom);

        View zoomInButton = zoomButton.findViewById(R.id.btn_zoom_in);
        View zoomOutButton = zoomButton.findViewById(R.id.btn_zoom_out);
        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    /**
     * Bounds grow to include every point; LatLngBounds.Builder.build throws if the list is empty.
     * Padding is a tenth of the display width, e.g. 108 px on a 1080 px wide screen, and the full
     * display size is used rather than the map view's size.
     */
    private CameraUpdate buildBoundsCamera(List<LatLng> positions) {
        // compose location bounds
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < positions.size(); i++) {
            boundsBuilder.include(positions.get(i));
        }
        LatLngBounds bounds = boundsBuilder.build();

        // fit the bounds into the display size
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return CameraUpdateFactory.newLatLngBounds(bounds, width, height, width / 10);
    }

    /**
     * Loads the layered marker drawable, tints its circle layer with the route colour and converts
     * it through MapUtils.toBitmapDescriptor with arguments 10 and 10.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor createStopIcon(int color) {
        LayerDrawable canvas = (LayerDrawable) androidx.appcompat.content.res.AppCompatResources.getDrawable(host.getContext(), R.drawable.bg_marker_stops);
        GradientDrawable circle = (GradientDrawable) canvas.findDrawableByLayerId(R.id.circle);
        circle.setColor(color);
        return MapUtils.toBitmapDescriptor(canvas, 10, 10);
    }

    /**
     * Hides every cached polyline and stop marker without removing them or changing any route's
     * selected flag.
     */
    private void clearHighlights() {
        // clear previously highlighted routes
        for (int i = 0; i < polylinesByRoute.size(); i++) {
            Polyline polyline = polylinesByRoute.valueAt(i);
            polyline.setVisible(false);
        }

        // clear previously highlighted stops
        for (int i = 0; i < stopMarkers.size(); i++) {
            List<Marker> markers = stopMarkers.valueAt(i);
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Does nothing for a route that was never drawn, since both lookups return null.
     */
    private void unhighlightRoute(long routeId) {
        Polyline polyline = polylinesByRoute.get(routeId);
        if (polyline != null) {
            polyline.setVisible(false);
        }
        List<Marker> markers = stopMarkers.get(routeId);
        if (markers != null) {
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Called when list of visible routes is changed.
     *
     * @param ids new Route IDs.
     */
    private void onRoutesChanged(ArrayList<Long> ids) {
        // The field is replaced first so that list taps index the new IDs; everything is then
        // hidden and only selected routes of the new list are shown again, so routes that left the
        // list stay hidden.
        routeIds = ids;
        adapter.setRouteIds(ids);
        adapter.notifyDataSetChanged();

        clearHighlights();

        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        for (Long id : routeIds) { // re-highlight previously highlighted routes
            Route route = routeCache.getRoute(id);
            if (route == null) {
                continue;
            }

            // With multiple paths and auto-show both on, every route in the new list is marked
            // selected and therefore drawn.
            if (AppSettings.isMultiplePathsEnabled()) {
                if (AppSettings.isPathsAutoShow()) {
                    route.setSelected(true);
                }
            }

            if (route.isSelected()) {
                // Re-highlighting never moves the camera.
                highlightRoute(route, false);
            }
        }
    }

    private void updateVehicleCounts(LongSparseArray<Integer> counts) {
        // Skipped once the activity is gone or finishing; the ID list is read from the view model
        // rather than the field.
        Activity activity = host.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ArrayList<Long> routeIds = viewModel.routeIds.getValue();
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        for (int i = 0; i < routeIds.size(); i++) {
            Long routeId = routeIds.get(i);
            Route route = routeCache.getRoute(routeId);
            // A route missing from the map gets count 0. Only rows whose count actually changed
            // are redrawn.
            Integer count = counts.get(routeId, 0);

            if (route != null && route.getCount() != count) {
                route.setCount(count);
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void animateControls(float margin, View controlsContainer, ViewGroup wrapper, Boolean controlsShown) {
        // While the tutorial runs, the new position is applied without animation.
        int duration = viewModel.tutorialRunning ? 0 : 300;

        // Shown puts both panels back at 0; hidden moves the button container right by margin and
        // the menu wrapper and neutral view left by the same amount.
        margin = controlsShown ? 0 : margin;
        controlsContainer.animate().setDuration(duration).translationX(margin);
        wrapper.animate().setDuration(duration).translationX(-margin);

        if (neutralView != null) {
            neutralView.animate().setDuration(duration).translationX(-margin);
        }

        // toggle status bar visibility
        Activity activity = host.getActivity();
        // Hidden controls switch the window to fullscreen, but not while the activity is being
        // recreated or finishing.
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            MapUtils.setFullscreen(activity.getWindow(), !controlsShown);
        }
    }

    /**
     * On success opens the stops screen at the device position, added to the back stack so Back
     * returns here; otherwise shows a toast and checks the location settings.
     */
    private void onLocationResult(androidx.fragment.app.FragmentActivity activity, Task task) {
        if (host == null) {
            // in case user has leaved current screen
            return;
        }

        // A successful task can still carry no location, which is handled the same as a failure.
        if (task.isSuccessful() && task.getResult() != null) {
            // got location
            Location location = (Location) task.getResult();

            // open stops screen around the current position
            Bundle args = new Bundle();
            args.putParcelable("position", new LatLng(location.getLatitude(), location.getLongitude()));

            Fragment fragment = new StopsMapFragment();
            fragment.setArguments(args);

            // Replaces whatever is in fragment_container; the tag and back-stack name are both
            // stops_fragment.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        } else {
            // unable to determine current location
            MapUtils.showToast(activity,
                    host.getString(R.string.message_location_not_available), 0);

            MapUtils.checkLocationSettings(host.getActivity());
        }
    }

    /**
     * Does nothing before the map is ready; a later onMapReady or onRoutesChanged draws the route
     * again if it is still selected.
     */
    private void highlightRoute(Route route, boolean zoomToFit) {
        if (map == null) {
            return;
        }

        long routeId = route.getId();
        boolean colorChanged = true;

        Integer oldColor = routeColors.get(routeId);
        // Example: cached colour equals the route's current colour, so setColor and icon
        // rebuilding are skipped; a missing entry counts as changed.
        if (oldColor != null && oldColor == route.getColor()) {
            colorChanged = false;
        }
        routeColors.put(routeId, route.getColor());

        Polyline polyline;
        polyline = polylinesByRoute.get(routeId);
        if (polyline != null) {
            if (colorChanged) {
                polyline.setColor(route.getColor());
            }
            polyline.setVisible(true);
        } else {
            // A new polyline takes its colour from the route's polyline options, so it needs no
            // setColor.
            polyline = map.addPolyline(route.getPolylineOptions());
            polylinesByRoute.put(routeId, polyline);
        }

        if (zoomToFit) {
            // Zooming uses the polyline's points, so it works for both a reused and a newly added
            // path.
            map.animateCamera(buildBoundsCamera(polyline.getPoints()));
        }

        // Stop markers are created or shown only while showStops is on. Otherwise only the path
        // is drawn.
        if (viewModel.showStops) {
            List<Marker> markers = stopMarkers.get(routeId);
            if (markers != null) {
                com.google.android.gms.maps.model.BitmapDescriptor iconDescriptor = null;
                // One icon is built and shared by all the route's markers, and only when the
                // colour changed.
                if (colorChanged) {
                    iconDescriptor = createStopIcon(route.getColor());
                }
                for (Marker marker : markers) {
                    marker.setVisible(true);
                    if (colorChanged) {
                        marker.setIcon(iconDescriptor);
                    }
                }
            } else {
                // expand route's stops
                ArrayList<Long> stopIds = new ArrayList<>();
                // Stop IDs for both keys passed to getStopIds are merged, then resolved to Stop
                // objects by the data manager.
                stopIds.addAll(route.getStopIds((byte) 0x01));
                stopIds.addAll(route.getStopIds((byte) 0x02));
                List<Stop> stops = CityBusApplication.getDataManager().findStopsSorted(stopIds);
                com.google.android.gms.maps.model.BitmapDescriptor iconDescriptor = createStopIcon(route.getColor());

                // create a marker for every stop
                markers = new ArrayList<>(stops.size());
                for (Stop stop : stops) {
                    // A z-index of -2 keeps stop markers under markers at the default z-index of
                    // 0; each marker's tag carries its Stop.
                    Marker marker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                            .position(stop.getPosition())
                            .zIndex(-2.0f)
                            .anchor(0.5f, 0.5f)
                            .icon(iconDescriptor));
                    marker.setTag(stop);
                    markers.add(marker);
                }

                stopMarkers.put(routeId, markers);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before onMapReady are ignored because every branch needs the map.
        if (map == null) {
            // map is not ready yet
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_location) {
            final androidx.fragment.app.FragmentActivity activity = host.getActivity();
            if (activity == null) {
                // in case user has leaved current screen
                return;
            }

            // Moves the camera only if fine or coarse location is granted; without either, the tap
            // does nothing.
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MapUtils.moveToMyLocation(activity, map);
            }
        } else if (id == R.id.btn_zoom_in) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Unlike onClick, the long press does not need the map, since it only fetches the last
     * location and opens the stops screen.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_location) {
            final androidx.fragment.app.FragmentActivity activity = host.getActivity();
            if (activity == null) {
                // in case user has leaved current screen
                return false;
            }

            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The last known location is requested from the fused provider; the listener is
                // bound to the activity so it is dropped when the activity stops.
                Task locationTask = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();
                if (locationTask == null) {
                    return false;
                }

                locationTask.addOnCompleteListener(activity, task ->
                        onLocationResult(activity, task));
                return true;
            }
        }
        // Only a press that asks for the location is consumed, so no click follows that one.
        return false;
    }

    @SuppressLint("ResourceType")
    void onMapReady(GoogleMap map) {
        this.map = map;
        if (rootView != null) {
            // view with the raw id 5 slides together with the menu container
            this.neutralView = this.rootView.findViewById(5);
        }

        // re-highlight all selected/highlighted routes
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
        // Same replay as onRoutesChanged, but without hiding first and without auto-selecting
        // routes.
        for (int i = 0; i < routeIds.size(); i++) {
            Route route = routeCache.getRoute(routeIds.get(i));
            if (route == null) {
                continue;
            }

            if (route.isSelected()) {
                highlightRoute(route, false);
            }
        }
    }
}
