/*
 * Draws one route on a Google map inside the route dialog, with path lines, stop markers, and a
 * forward/backward toggle. onCreateView inflates the layout and wires the two direction buttons.
 * onResume puts a new SupportMapFragment into the container and requests the map. onMapReady
 * styles the map, builds the marker icons, draws the lines and markers, and fits the camera around
 * them. setDirection then changes the emphasis between directions by changing colours, z-order and
 * alpha on the objects that onMapReady stored in fields.
 */
package ua.in.citybus.routeinfo;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.PathPoint;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteCatalog;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    public static RouteMapFragment newInstance(long routeId) {
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    private Route route;
    private View directionButtons;
    private ImageView forwardButton;
    private ImageView backwardButton;

    /**
     * Full and dimmed line colours; each dim colour is its full colour with alpha 64 out of 255,
     * set in onMapReady.
     */
    private int forwardColor;
    private int backwardColor;
    private int forwardDimColor;
    private int backwardDimColor;
    /**
     * backwardPolyline and backwardMarkers are only assigned for two-direction routes.
     */
    private Polyline forwardPolyline;
    private Polyline backwardPolyline;
    private BitmapDescriptor forwardStopIcon;
    private BitmapDescriptor backwardStopIcon;
    private BitmapDescriptor firstStopIcon;
    private BitmapDescriptor lastStopIcon;
    private List<Marker> forwardMarkers;
    private List<Marker> backwardMarkers;

    private void setDirection(boolean forward) {
        // Does nothing until the view exists and onMapReady has drawn the forward line.
        if (forwardPolyline == null || forwardButton == null) {
            return;
        }

        forwardButton.setSelected(forward);
        backwardButton.setSelected(!forward);

        // The chosen direction gets its full colour and z-index 10 so it is drawn above the other,
        // which is dimmed at z-index 1.
        forwardPolyline.setColor(forward ? forwardColor : forwardDimColor);
        forwardPolyline.setZIndex(forward ? 10 : 1);
        backwardPolyline.setZIndex(forward ? 1 : 10);
        backwardPolyline.setColor(forward ? backwardDimColor : backwardColor);

        // Markers follow the same rule: opaque and on top for the active direction, alpha 0.25 and
        // below for the other.
        for (Marker marker : forwardMarkers) {
            marker.setZIndex(forward ? 10 : 1);
            marker.setAlpha(forward ? 1 : 0.25f);
        }

        for (Marker marker : backwardMarkers) {
            marker.setZIndex(forward ? 1 : 10);
            marker.setAlpha(forward ? 0.25f : 1);
        }
    }

    /**
     * Builds a camera update that fits every given point with 32 pixels of padding.
     * LatLngBounds.Builder.build fails on an empty set, which onMapReady prevents by returning
     * early for an empty path.
     */
    private CameraUpdate buildBounds(List<LatLng> points) {
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            latLngBuilder.include(points.get(i));
        }

        return CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 32);
    }

    private Polyline drawRoute(GoogleMap map, List<PathPoint> points, int color) {
        PolylineOptions options = new PolylineOptions();
        // The line width scales with the value from MapUtils.getDisplayDensity.
        options.width(MapUtils.getDisplayDensity(null) * 2);
        options.color(color);
        for (int i = 0; i < points.size(); i++) {
            options.add(points.get(i).getPosition());
        }
        return map.addPolyline(options);
    }

    /**
     * Adds one marker per stop in the order returned by findStopsSorted. Forward markers start
     * opaque at z-index 10 and backward ones start faded at z-index 1, which matches
     * setDirection(true).
     */
    private List<Marker> addStopMarkers(GoogleMap map, ArrayList<Long> stopIds, boolean oneDirection, boolean forward) {
        List<Stop> stops = CityBusApplication.getDataManager().findStopsSorted(stopIds);
        List<Marker> markers = new ArrayList<>(stops.size());

        BitmapDescriptor stopIcon = forward ? forwardStopIcon : backwardStopIcon;
        for (int i = 0, last = stops.size() - 1; i <= last; i++) {
            Stop stop = stops.get(i);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .anchor(.5f, .5f)
                    .alpha(forward ? 1 : 0.25f)
                    .zIndex(forward ? 10 : 1)
                    .icon(i == 0 ? firstStopIcon : !oneDirection && i == last ? lastStopIcon : stopIcon)
                    .title(stop.getName()));
            markers.add(marker);
        }

        return markers;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously, so the fragment's view may already be gone.
        if (getView() == null) {
            return;
        }

        int resId = AppSettings.isMapPoiEnabled() ?
                R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi;

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), resId));
        map.setMapType(AppSettings.getMapType());
        map.setTrafficEnabled(AppSettings.isMapTrafficEnabled());
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(AppSettings.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(AppSettings.isMapRotationEnabled());
        // Returning true consumes the click, so the map skips its default handling; instead the
        // code shows the info window and pans to the marker.
        map.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return true;
        });

        backwardColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor3);
        backwardDimColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backwardColor, 64);
        forwardColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor1);
        forwardDimColor = androidx.core.graphics.ColorUtils.setAlphaComponent(forwardColor, 64);

        // One LayerDrawable is reused for all four icons: each recolouring of the circle layer
        // must be turned into a bitmap before the next setColor.
        LayerDrawable shape = (LayerDrawable) androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable circle = (GradientDrawable) shape.findDrawableByLayerId(R.id.circle);

        circle.setColor(forwardColor);
        forwardStopIcon = MapUtils.toBitmapDescriptor(shape, 10, 10);

        circle.setColor(backwardColor);
        backwardStopIcon = MapUtils.toBitmapDescriptor(shape, 10, 10);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor2));
        firstStopIcon = MapUtils.toBitmapDescriptor(shape, 10, 10);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor0));
        lastStopIcon = MapUtils.toBitmapDescriptor(shape, 10, 10);

        RouteCatalog stops = route.getStops();
        // Lists 1 and 2 are used as the forward and backward stops below.
        ArrayList<Long> stopsForward = stops.getStopIds(1);
        ArrayList<Long> stopsBackward = stops.getStopIds(2);

        List<PathPoint> pathPoints = route.getPath().getPoints();

        // With an empty path nothing is drawn and the camera stays put; this also keeps get(0) and
        // buildBounds from running on no points.
        if (pathPoints.size() == 0) {
            return;
        }

        if (route.isOneDirection()) {
            directionButtons.setVisibility(View.GONE);
            // Appending the first point closes the loop of a one-direction route.
            pathPoints.add(pathPoints.get(0));
            forwardPolyline = drawRoute(map, pathPoints, forwardColor);

            // Falls back to the second list when the first is empty.
            if (stopsForward.size() == 0) {
                stopsForward = stopsBackward;
            }
            forwardMarkers = addStopMarkers(map, stopsForward, true, true);
        } else {

            forwardButton.setSelected(true);

            // The forward line includes the midpoint and the backward line starts at it, so the
            // lines meet. For example, with 12 points and midpoint 5 the forward line is points 0
            // to 5 and the backward line is points 5 to 11.
            forwardPolyline = drawRoute(map, pathPoints.subList(0, route.getMidpoint() + 1), forwardColor);
            forwardPolyline.setZIndex(10);

            List<PathPoint> backwardPoints = pathPoints.subList(route.getMidpoint(), pathPoints.size());
            // Adding to a subList inserts into the backing list at the sublist's end, here the end
            // of pathPoints, closing the backward line at the start point.
            backwardPoints.add(pathPoints.get(0));
            backwardPolyline = drawRoute(map, backwardPoints, backwardDimColor);
            backwardPolyline.setZIndex(1);

            forwardMarkers = addStopMarkers(map, stopsForward, false, true);
            backwardMarkers = addStopMarkers(map, stopsBackward, false, false);

        }

        // The camera is fitted to both directions when a backward line exists.
        List<LatLng> latLngPoints = forwardPolyline.getPoints();
        if (backwardPolyline != null) {
            latLngPoints.addAll(backwardPolyline.getPoints());
        }

        map.moveCamera(buildBounds(latLngPoints));
    }

    @Override
    public void onClick(View v) {
        // A click on the already selected button changes nothing; otherwise forward is chosen only
        // for the forward button's id.
        if (!v.isSelected()) {
            setDirection(v.getId() == R.id.route_info_btn_forward);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Same lookup as RouteInfoFragment: route stays null without arguments, and onMapReady
            // dereferences it.
            route = CityBusApplication.getInstance()
                    .getRouteCache()
                    .getRoute(args.getLong("route_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_routes_info_map, container, false);
        directionButtons = view.findViewById(R.id.route_info_btn_container);
        forwardButton = view.findViewById(R.id.route_info_btn_forward);
        backwardButton = view.findViewById(R.id.route_info_btn_backward);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the map container's content with a new map, and onMapReady runs
        // again for it, drawing everything anew.
        SupportMapFragment map = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container, map, "routes_info_map")
                .commit();
        map.getMapAsync(this);
    }
}
