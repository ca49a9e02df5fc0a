/*
 * Keeps one BusMarker per vehicle id on a GoogleMap, together with the bitmaps the markers draw.
 * updateVehicles adds, updates, replaces or drops markers from each batch of reports. updateRoutes
 * recolors and rebuilds icons for the ordered route list, and that order also sets draw order.
 * setViewport records the expanded view and the zoom, which updateMarkerStates uses to prune
 * markers and set frame skipping. When quick filters are on and any listed route is selected, only
 * markers of selected routes are shown.
 */
package ua.in.citybus.model;

import android.graphics.Bitmap;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;

public class BusMarkerManager
{
    /**
     * Keyed by vehicle id.
     */
    private final LongSparseArray<BusMarker> markers = new LongSparseArray<>();
    /**
     * Base icons per route id, ordinary and low-floor; BusMarker decorates them without recycling
     * them.
     */
    private final LongSparseArray<Bitmap> icons = new LongSparseArray<>();
    private final LongSparseArray<Bitmap> lowFloorIcons = new LongSparseArray<>();
    /**
     * Ordered route list; earlier entries draw above later ones.
     */
    private final ArrayList<Long> routeIds = new ArrayList<>();
    /**
     * Vehicle id of the selected marker.
     */
    private long selectedId = 0;
    private LatLngBounds viewport;
    private float zoom;
    private boolean markersVisible = false;
    private IconFactory iconFactory;
    /**
     * True when quick filters are on and a listed route is selected; markers of unselected routes
     * are then hidden.
     */
    private boolean anyAccessible;

    private void addMarker(Vehicle vehicle, GoogleMap gMap, long now)
    {
        // A missing time becomes 5 s ago, the same default BusMarker.update uses.
        if(vehicle.getTimeMs() == 0) vehicle.setTimeMs(now - 5000);

        RouteCache cache = CityBusApplication.getInstance().getRouteCache();
        Route route = cache.getRoute(vehicle.getRouteId());
        // Vehicles on a route the route cache does not know get no marker.
        if(route == null) return;

        VehicleTracker trip = new VehicleTracker(vehicle);
        long routeId = route.getId();
        trip.setRoute(route);

        BusMarker busMarker = new BusMarker(trip);

        Bitmap busIcon = getIcon(routeId, trip.isLowFloor());
        Marker marker = gMap.addMarker(new MarkerOptions()
                .rotation(AppSettings.isSmoothAnimationEnabled() ? 0.000000001f : 0)
                .position(trip.getPosition())
                .icon(BitmapDescriptorFactory.fromBitmap(busIcon))
                .anchor(0.5f, 0.5f)
                .zIndex(computeZIndex(trip))
        );

        marker.setTag(trip);
        // Attached before update so the animator exists when the first report starts tracking.
        busMarker.attachMarker(marker);
        busMarker.setVisible(!anyAccessible || route.isSelected());
        busMarker.setIcon(busIcon);
        busMarker.update(vehicle);

        // Stored only after setup, so a vehicle whose route is unknown leaves no entry.
        markers.put(vehicle.getId(), busMarker);
    }

    private boolean hasAccessibleRoute(ArrayList<Long> routeIds)
    {
        if (AppSettings.isQuickFiltersEnabled())
        {
            RouteCache cache = CityBusApplication.getInstance().getRouteCache();

            for (Long routeId : routeIds)
            {
                Route route = cache.getRoute(routeId);
                if (route != null && route.isSelected())
                    return true;
            }
        }

        return false;
    }

    private float computeZIndex(VehicleTracker trip)
    {
        Route tripRoute = trip.getRoute();
        int index = routeIds.indexOf(tripRoute.getId());

        int value = 0;

        if (tripRoute.isSelected()) value += 1000;
        if (trip.getVehicleId() == selectedId) value += 10000;

        // Earlier routes rank higher: with 3 routes, index 0 gives 3 and index 2 gives 1. A
        // selected route adds 1000 and the selected vehicle 10000, so index 1 of 3 on the selected
        // vehicle gives 10002. Routes not in the list get 0 whatever their bonuses.
        return index >= 0 ? routeIds.size() - index + value : 0;
    }

    public static LatLngBounds expandBounds(LatLngBounds bounds)
    {
        double expandLat = bounds.northeast.latitude - bounds.southwest.latitude;
        double expandLng = bounds.northeast.longitude - bounds.southwest.longitude;
        // Each side grows by a quarter of the span, so a latitude span of 0.04 becomes 0.06.
        expandLat *= 0.25d;
        expandLng *= 0.25d;

        return bounds.including(new LatLng(bounds.northeast.latitude + expandLat, bounds.northeast.longitude + expandLng)).
                including(new LatLng(bounds.southwest.latitude - expandLat, bounds.southwest.longitude - expandLng));
    }

    private Bitmap getIcon(Long routeId, boolean lowFloor)
    {
        // Icons are built lazily and cached per route id. The flag picks the low-floor cache.
        Bitmap icon = (lowFloor ? lowFloorIcons : icons).get(routeId);
        if(icon == null)
        {
            IconFactory factory = getIconFactory();
            factory.setColorIndex(-1); // reset color
            icon = lowFloor ? factory.createLowFloorIcon(getRouteName(routeId), -2659)
                    : factory.createIcon(getRouteName(routeId));
            (lowFloor ? lowFloorIcons : icons).put(routeId, icon);
        }
        return icon;
    }

    private IconFactory getIconFactory()
    {
        if(iconFactory == null) iconFactory = new IconFactory(CityBusApplication.getInstance());
        return iconFactory;
    }

    private String getRouteName(Long routeId)
    {
        Route route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
        return route != null ? route.getName() : "";
    }

    private void refreshMarkers()
    {
        anyAccessible = hasAccessibleRoute(routeIds);

        for (int i = 0; i < markers.size(); i++)
        {
            BusMarker busMarker = markers.valueAt(i);
            VehicleTracker trip = busMarker.getTrip();
            Route tripRoute = trip.getRoute();

            // Fetches the icon again because updateIcons may have replaced the cached bitmap.
            Bitmap busIcon = getIcon(tripRoute.getId(), trip.isLowFloor());
            busMarker.setIcon(busIcon);
            busMarker.setVisible(!anyAccessible || tripRoute.isSelected());

            Marker marker = busMarker.getMarker();
            if(marker != null) marker.setZIndex(computeZIndex(trip));
        }
    }

    private void updateIcons(ArrayList<Long> routeIds)
    {
        final int scheme = AppSettings.getMarkerColoringScheme();
        RouteCache database = CityBusApplication.getInstance().getRouteCache();
        Bitmap busIcon;

        IconFactory iconFactory = getIconFactory();

        for(int i = 0; i < routeIds.size(); i++)
        {
            Long id = routeIds.get(i);

            Route route = database.getRoute(id);
            if(route != null)
            {
                // The color slot is the list position under scheme 0, else the route type, wrapped
                // to 12 slots: position 13 gives slot 1.
                int index = (scheme == 0 ? i : route.getType()) % 12;
                route.setColor(iconFactory.getColor(index));
                iconFactory.setColorIndex(index);
            }

            // Icons are rebuilt for every listed route, so colors follow the new order.
            busIcon = iconFactory.createIcon(getRouteName(id));
            icons.put(id, busIcon);

            busIcon = iconFactory.createLowFloorIcon(getRouteName(id), -2659);
            lowFloorIcons.put(id, busIcon);
        }

        // Compares against the old list, so it must run before updateRoutes replaces it; dropped
        // routes lose their bitmaps, color and selection.
        for(int i = 0; i < this.routeIds.size(); i++)
        {
            Long id = this.routeIds.get(i);

            if(!routeIds.contains(id))
            {
                busIcon = icons.get(id);
                if(busIcon != null)
                {
                    busIcon.recycle();
                    icons.remove(id);
                }

                busIcon = lowFloorIcons.get(id);
                if(busIcon != null)
                {
                    busIcon.recycle();
                    lowFloorIcons.remove(id);
                }

                Route route = database.getRoute(id);
                if(route != null)
                {
                    route.setColor(iconFactory.getColor(-1));
                    route.setSelected(false);
                }
            }
        }
    }

    public void selectRoute(long tripId)
    {
        // tripId is a vehicle id, the key of markers.
        long oldId = selectedId;
        selectedId = tripId;

        BusMarker marker = markers.get(oldId);
        if(marker != null && marker.getMarker() != null)
        {
            marker.selected = false;
            // selectedId already holds the new id, so the old marker loses its 10000 bonus here.
            marker.getMarker().setZIndex(computeZIndex(marker.getTrip()));
            marker.redrawIcon();
        }

        marker = markers.get(tripId);
        if(marker != null && marker.getMarker() != null)
        {
            marker.selected = true;
            marker.redrawIcon();
            marker.getMarker().setZIndex(computeZIndex(marker.getTrip()));
        }
    }

    public void removeAllMarkers()
    {
        for(int i = 0; i < markers.size(); i ++)
        {
            BusMarker marker = markers.valueAt(i);
            // Removes map markers but keeps the entries, so rebuildMarkers can recreate them.
            marker.removeMarker();
        }
    }

    public LongSparseArray<Integer> countVehiclesPerRoute()
    {
        LongSparseArray<Integer> vehiclesPerRoute = new LongSparseArray<>();

        for(int i= 0; i < markers.size(); i++)
        {
            BusMarker marker = markers.valueAt(i);

            VehicleTracker trip = marker.getTrip();
            Route route = trip.getRoute();

            long id = route.getId();
            Integer count = vehiclesPerRoute.get(id);
            count = count == null ? 1 : (count + 1);
            vehiclesPerRoute.put(id, count);
        }

        return vehiclesPerRoute;
    }

    public void onBearingChanged(float bearing)
    {
        boolean changed = BusMarker.setMapBearing(bearing);

        // Redraws only on a whole-degree change.
        if (!changed) return;

        for(int i = 0; i < markers.size(); i++)
        {
            BusMarker marker = markers.valueAt(i);
            marker.redrawIcon(); // adjust rotation index
        }
    }

    public void updateRoutes(ArrayList<Long> routeIds)
    {
        // updateIcons needs the old list, so it runs first; updateMarkerStates(false) then drops
        // markers of removed routes that are not shown, ignoring age.
        updateIcons(routeIds);
        this.routeIds.clear();
        this.routeIds.addAll(routeIds);
        updateMarkerStates(false);
        refreshMarkers();
    }

    public void updateVehicles(List<Vehicle> vehicles, GoogleMap map)
    {
        final int timeFilterThresholdMs = AppSettings.getTimeFilterThresholdMs();

        final long now = MapUtils.currentTimeMillis();

        for (int i = 0; i < vehicles.size(); i++)
        {
            Vehicle vehicle = vehicles.get(i);
            final long id = vehicle.getId();
            boolean contains = markers.indexOfKey(id) >= 0;
            // A report with no time never expires here.
            boolean expired = vehicle.getTimeMs() != 0 && now - vehicle.getTimeMs() >= timeFilterThresholdMs;

            if (expired)
            {
                if (contains)
                {
                    BusMarker busMarker = markers.get(id);
                    busMarker.removeMarker();
                    markers.remove(id);
                }
            }
            else
            {
                if (contains)
                {
                    final BusMarker busMarker = markers.get(id);
                    if (busMarker.getTrip().getRoute().getId() == vehicle.getRouteId())
                    {
                        busMarker.update(vehicle);
                    }
                    else
                    {
                        // A vehicle that changed route gets a new tracker and marker, and the old
                        // tracker's route is cleared and its entry dropped.
                        busMarker.removeMarker();
                        busMarker.getTrip().setRoute(null);
                        markers.remove(id);
                        addMarker(vehicle, map, now);
                    }
                }
                else
                {
                    addMarker(vehicle, map, now);
                }
            }
        }

        // The forced pass also drops markers whose tracker is older than the threshold.
        updateMarkerStates(true);
    }

    public synchronized void rebuildMarkers(GoogleMap map)
    {
        for (int i = 0; i < markers.size(); i++)
        {
            BusMarker busMarker = markers.valueAt(i);
            VehicleTracker trip = busMarker.getTrip();

            Bitmap busIcon = getIcon(trip.getRoute().getId(), trip.isLowFloor());
            // The new marker is added before the old one is removed; reports are not reapplied, so
            // each tracker keeps its state.
            Marker newMarker = map.addMarker(new MarkerOptions()
                    .rotation(AppSettings.isSmoothAnimationEnabled() ? 0.000000001f : 0)
                    .position(trip.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(busIcon))
                    .anchor(0.5f, 0.5f)
                    .zIndex(computeZIndex(trip))
            );

            newMarker.setTag(trip);
            if(busMarker.getMarker() != null) busMarker.getMarker().remove();
            busMarker.attachMarker(newMarker);
            busMarker.setVisible(!anyAccessible || trip.getRoute().isSelected());
            busMarker.setIcon(busIcon);
        }
    }

    public boolean areMarkersVisible()
    {
        return markersVisible;
    }

    public void updateMarkerStates(boolean force)
    {
        int timeFilterThresholdMs = AppSettings.getTimeFilterThresholdMs();

        for(int i = 0; i < markers.size(); i++)
        {
            BusMarker marker = markers.valueAt(i);

            // viewport is null before setViewport, which counts as in bounds.
            boolean inBounds = marker.isInBounds(viewport);
            boolean shouldRemove = marker.shouldRemove(routeIds, markersVisible, inBounds, force, timeFilterThresholdMs);

            if(shouldRemove)
            {
                marker.removeMarker();
                // Stepping i back keeps the next entry from being skipped after removeAt.
                markers.removeAt(i--);
            }
            else
            {
                marker.updateFrameSkip(inBounds, zoom);
            }
        }
    }

    public void setViewport(LatLngBounds viewport, float zoom)
    {
        this.viewport = expandBounds(viewport);
        this.zoom = zoom;
        // markersVisible holds whether AppSettings allows tracking at this zoom.
        this.markersVisible = AppSettings.shouldTrackAtZoom(zoom);
    }

    public void refreshAccessibility()
    {
        // Same visibility rule as addMarker and refreshMarkers, without touching icons or order.
        anyAccessible = hasAccessibleRoute(routeIds);

        for(int i = 0; i < markers.size(); i++)
        {
            BusMarker marker = markers.valueAt(i);
            Route route = marker.getTrip().getRoute();
            marker.setVisible(!anyAccessible || route.isSelected());
        }
    }

    public void refreshRouteZIndex(Route route)
    {
        for(int i = 0; i < markers.size(); i++)
        {
            BusMarker marker = markers.valueAt(i);
            VehicleTracker trip = marker.getTrip();

            // Only markers on the given route get a new z-index.
            if(route.equals(trip.getRoute()))
            {
                Marker busm = marker.getMarker();
                if(busm != null)
                {
                    busm.setZIndex(computeZIndex(trip));
                }
            }
        }
    }
}
