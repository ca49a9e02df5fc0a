/*
 * Shows a found trip of one or two legs on a Google map inside a dialog. onCreate reads the trip
 * and the points A and B from the fragment arguments. Each onResume attaches a new
 * SupportMapFragment whose callback, onMapReady, styles the map, builds the marker icons, draws
 * each leg with drawRouteSegment (which uses projectOntoPath to meet the path), fits the camera,
 * adds dotted connectors, and places stop markers. The five marker icon fields are shared state:
 * loadMarkerIcons fills them, onDestroyView clears them, and addStopMarkers can run only after
 * they are filled.
 */
package ua.in.citybus.search;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FoundRoute;
import ua.in.citybus.model.PathPoint;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopIndex;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;

public class RouteMapFragment extends BaseDialogFragment
    implements com.google.android.gms.maps.OnMapReadyCallback, View.OnClickListener
{
    /**
     * The trip to show, read from the "route_found" argument; positionA is joined to the first
     * boarding stop and positionB to the last alighting stop.
     */
    private FoundRoute route;
    private LatLng positionA;
    private LatLng positionB;

    /**
     * Screen density read once in onCreate; it scales every line width and the faded marker size.
     */
    private float displayScale;

    /**
     * Stop icons: markerAlt uses markerColor1 (first leg), markerTransfer uses markerColor2,
     * markerDefault uses markerColor3, and the two faded ones are smaller, ringless,
     * half-transparent versions of the first two colours. They are null between onDestroyView and
     * the next loadMarkerIcons.
     */
    private BitmapDescriptor markerAlt;
    private BitmapDescriptor markerTransfer;
    private BitmapDescriptor markerDefault;
    private BitmapDescriptor markerFaded;
    private BitmapDescriptor markerFadedEnd;

    /**
     * Fits every given point with 40 px of padding. An empty list would make builder.build()
     * throw, but onMapReady always passes at least positionA and positionB.
     */
    private com.google.android.gms.maps.CameraUpdate buildBounds(List<LatLng> positions) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < positions.size(); i++) {
            builder.include(positions.get(i));
        }
        return CameraUpdateFactory.newLatLngBounds(builder.build(), 40);
    }

    /**
     * Dotted straight line drawn at zIndex 1, above the faded path lines at the default zIndex 0;
     * color is a resource id resolved here.
     */
    private PolylineOptions buildPolyline(LatLng position1, LatLng position2, int color) {
        return new PolylineOptions()
            .add(position1).add(position2)
            .pattern(Collections.singletonList((PatternItem) new Dot()))
            .zIndex(1f)
            .color(ContextCompat.getColor(getContext(), color))
            .width(3f * displayScale);
    }

    // Finds point on route path to draw from / to
    private LatLng projectOntoPath(LatLng position, RoutePath path, int index) {
        PathPoint p1 = path.getPoint(index);        // point on path
        PathPoint p2 = path.getNextPoint(index);    // next point on path

        // Angle between the segment heading and the heading to the stop
        double angle = RoutePath.angleDifference(p1.getBearing(), SphericalUtil.computeHeading(p1.getPosition(), position));

        // the stop lies behind the start of the segment
        if (angle >= 90)
            return p1.getPosition();

        // cos(angle) turns the distance into its part along the segment heading, so at 60° a
        // value of 100 gives 50. Angles of 90° or more return above, so distance is never negative
        // here.
        double distance = Math.cos(Math.toRadians(angle)) * SphericalUtil.computeDistanceBetween(p1.getPosition(), position);
        // Past the segment end the result clamps to the next path point; otherwise it is offset
        // from p1 along the segment bearing, so a projected 50 m on a 120 m segment lands 50 m
        // along it.
        if (distance >= p1.getSegmentLength())
            return p2.getPosition();
        else
            return SphericalUtil.computeOffset(p1.getPosition(), distance, p1.getBearing());
    }

    /**
     * Draws every stop of leg index in its direction; the icon depends on the leg, on whether the
     * stop lies between boarding and alighting, and on whether it is shared with the other leg.
     * The loop uses one i for both stops and ids, so findStopsSorted must return stops in the
     * order of ids. lastIndexOf for the alight stop gives the widest span when a stop appears
     * twice.
     */
    public void addStopMarkers(GoogleMap googleMap, int index, List<Long> commonIds) {
        boolean isFirstLeg = (index == 0);
        Route r = route.getRoute(index);
        List<Long> ids = r.getStopIds(route.getDirection(index));
        List<Stop> stops = CityBusApplication.getDataManager().findStopsSorted(ids);
        int indexFirst = ids.indexOf(route.getStopFrom(index).getId());
        int indexLast = ids.lastIndexOf(route.getStopTo(index).getId());

        for (int i = 0; i < stops.size(); i++) {
            BitmapDescriptor marker;
            Stop stop = stops.get(i);
            boolean isCommon = commonIds.contains(stop.getId());
            // On the first leg shared stops are skipped so that the second leg draws them once.
            if (isFirstLeg && isCommon) {
                continue;               // common stops are drawn with the second route
            } else if (i >= indexFirst && i <= indexLast) {
                if (i == indexFirst) {      // first stop
                    if (isFirstLeg)
                        marker = markerAlt;
                    else
                        marker = markerDefault;
                } else if (i == indexLast) {    // last stop
                    // The alighting stop gets the transfer icon on the second leg or when
                    // isFirstLegLast() holds; otherwise the default icon.
                    if (route.isFirstLegLast() || (index == 1))
                        marker = markerTransfer;
                    else
                        marker = markerDefault;
                } else {    // on the way from/to
                    // Intermediate stops: first leg uses markerAlt, second leg uses
                    // markerTransfer, except stops shared with the first leg, which use
                    // markerDefault.
                    if (isFirstLeg)
                        marker = markerAlt;
                    else if (isCommon)
                        marker = markerDefault;
                    else
                        marker = markerTransfer;
                }
            } else {
                // Stops outside the ridden span are faded, except shared stops on the second leg,
                // which keep markerDefault.
                if (isFirstLeg) {
                    marker = markerFaded;
                } else if (!isCommon) {
                    marker = markerFadedEnd;
                } else {    // common stop not on the way from and to
                    marker = markerDefault;
                }
            }

            // The value is a z-index, not a size: faded icons at 1, full icons at 2, and the A and
            // B markers at 3, so full icons draw over faded ones.
            float scale = marker.equals(markerFaded) || marker.equals(markerFadedEnd) ? 1f : 2f;
            googleMap.addMarker(new MarkerOptions()
                .position(stop.getPosition())
                .anchor(.5f, .5f)
                .icon(marker)
                .zIndex(scale)
                .title(stop.getName()));
        }
    }

    /**
     * Renders one LayerDrawable five times, recolouring between renders. Order matters because
     * colour and alpha changes persist on the drawable: the ring is made opaque for the three full
     * icons, then hidden with the fill set to half alpha for the two faded ones.
     */
    public void loadMarkerIcons() {
        float density = displayScale;

        LayerDrawable layerDrawable = (LayerDrawable)AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable marker = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.circle);
        GradientDrawable markerStroke = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.ring);
        markerStroke.setAlpha(255);

        int regularSize = 10;
        // Shrinks faded icons more on low-density screens: density 1 gives 8 - 2 = 6, density 2 or
        // 3 gives 8 - 1 = 7.
        int fadedSize = 8 - (int)Math.ceil(2f / density);

        marker.setColor(ContextCompat.getColor(getContext(), R.color.markerColor1));
        markerAlt = MapUtils.toBitmapDescriptor(layerDrawable, regularSize, regularSize);

        marker.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        markerTransfer = MapUtils.toBitmapDescriptor(layerDrawable, regularSize, regularSize);

        marker.setColor(ContextCompat.getColor(getContext(), R.color.markerColor3));
        markerDefault = MapUtils.toBitmapDescriptor(layerDrawable, regularSize, regularSize);

        // From here the ring is invisible and the fill is half transparent for the faded icons.
        markerStroke.setAlpha(0);
        marker.setAlpha(128);

        marker.setColor(ContextCompat.getColor(getContext(), R.color.markerColor1));
        markerFaded = MapUtils.toBitmapDescriptor(layerDrawable, fadedSize, fadedSize);

        marker.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        markerFadedEnd = MapUtils.toBitmapDescriptor(layerDrawable, fadedSize, fadedSize);
    }

    /**
     * Draws one leg in three lines: faded from the section start to stopA, faded from stopB to the
     * section end, and solid from stopA along the path to stopB. It returns the solid line, and
     * onMapReady builds the camera bounds from its getPoints() list and appends to that list.
     */
    public PolylineOptions drawRouteSegment(GoogleMap googleMap, int index) {
        Route r = route.getRoute(index);
        RoutePath path = r.getPath();
        Stop stopA = route.getStopFrom(index);
        Stop stopB = route.getStopTo(index);
        LongSparseArray<StopIndex> stopsIndex = r.getStopsByDirection(route.getDirection(index));
        // Path indexes of the boarding and alighting stops within this direction's stop index.
        int indexA = stopsIndex.get(r.startsWithStop(stopA.getId()) ? 0L : stopA.getId()).getIndex();
        int indexB = stopsIndex.get(stopB.getId()).getIndex();

        if (indexB < indexA) {      // adjust indexes for circle route (path end == path start)
            if (indexA == path.size() - 1) {
                indexA = 0;
            } else {
                indexB = path.size() - 1;
            }
        }

        // Points on the path where the solid line meets it near each stop.
        LatLng position1 = projectOntoPath(stopA.getPosition(), path, indexA);
        LatLng position2 = projectOntoPath(stopB.getPosition(), path, indexB);

        // A two-way route stores both directions in one path split at getMidpoint(): direction 1
        // uses points 0..midpoint, the other midpoint..last point. These bounds limit the faded
        // lines.
        int startIndex = 0;
        int endIndex = path.size();
        if (!r.isOneDirection()) {
            startIndex = route.getDirection(index) == 1 ? 0 : r.getMidpoint();
            endIndex = route.getDirection(index) == 1 ? r.getMidpoint() : path.size() - 1;
        }

        // Stripe pattern: gaps twice and dashes three times the stroke width, so at density 2 a 3
        // px line has 6 px gaps and 9 px dashes.
        float strokeWidth = displayScale * 1.5f;
        List<PatternItem> stripePattern = Arrays.asList(
            (PatternItem) new com.google.android.gms.maps.model.Gap(strokeWidth * 2),
            (PatternItem) new com.google.android.gms.maps.model.Dash(strokeWidth * 3)
        );
        int colorId = (index == 0) ? R.color.markerColor1 : R.color.markerColor2;
        // The leg colour with alpha 128 of 255, about half transparent, for the faded lines.
        int fadedColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), colorId), 128);

        // Draw fading line at the start of a path
        PolylineOptions segment = new PolylineOptions()
            .width(strokeWidth).pattern(stripePattern).color(fadedColor);
        // Faded line from the start of this direction's range up to the projected boarding point.
        for (int i = startIndex; i <= indexA; i++)
            segment.add(path.getPoint(i).getPosition());
        segment.add(position1);
        googleMap.addPolyline(segment);

        // Draw fading line at the end of a path
        segment = new PolylineOptions()
            .width(strokeWidth).pattern(stripePattern).color(fadedColor);
        segment.add(position2);
        // Faded line from the projected alighting point to the end of the range.
        for (int i = indexB + 1; i <= endIndex; i++)
            segment.add(path.getPoint(i).getPosition());
        googleMap.addPolyline(segment);

        // Draw a solid line
        segment = new PolylineOptions()
            .width(3f * displayScale).zIndex(1f).color(ContextCompat.getColor(getContext(), colorId));
        // The solid line begins and ends at the stops themselves, so it visibly leaves the path at
        // both ends; zIndex 1 keeps it above the faded lines.
        segment.add(stopA.getPosition());
        segment.add(position1);
        for (int i = indexA + 1; i <= indexB; i++)
            segment.add(path.getPoint(i).getPosition());
        segment.add(position2);
        segment.add(stopB.getPosition());
        googleMap.addPolyline(segment);

        return segment;
    }

    /**
     * Returns the ids of stops both legs share next to the transfer. Starting at the first leg's
     * alighting stop and the second leg's boarding stop, it walks both stop lists backward, then
     * forward, in step, while the ids match. The start stops themselves are not added. Without a
     * second leg the list is empty.
     */
    public List<Long> findCommonStops() {
        List<Long> result = new ArrayList<>();
        if (!route.hasSecondRoute())
            return result;

        int i;
        ArrayList<Long> stops1 = route.getFirstRoute().getStopIds(route.getDirection(0));
        ArrayList<Long> stops2 = route.getSecondRoute().getStopIds(route.getDirection(1));

        int index1 = stops1.indexOf(route.getFirstAlightStop().getId());
        int index2 = stops2.indexOf(route.getSecondBoardStop().getId());

        // Example: stops1 [5,7,8,9] alighting at 8 (index1 2), stops2 [7,8,9,4] boarding at 8
        // (index2 1). Backward adds 7, then index2 - 2 is negative; forward adds 9, then index1 +
        // 2 is out of range. Result [7, 9].
        for (i = -1; (index1 + i >= 0) && (index2 + i >= 0); i--) {
            if (!stops1.get(index1 + i).equals(stops2.get(index2 + i)))
                break;
            result.add(stops1.get(index1 + i));
        }

        for (i = 1; (index1 + i < stops1.size()) && (index2 + i < stops2.size()); i++) {
            if (!stops1.get(index1 + i).equals(stops2.get(index2 + i)))
                break;
            result.add(stops1.get(index1 + i));
        }

        return result;
    }

    // Called once the map is ready
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map callback can arrive after the dialog's view is gone; then nothing is drawn.
        if (getView() == null)
            return;

        // The POI setting chooses one of two raw JSON map styles.
        MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(),
            AppSettings.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi);
        googleMap.setMapStyle(style);
        googleMap.setMapType(AppSettings.getMapType());
        googleMap.setTrafficEnabled(AppSettings.isMapTrafficEnabled());
        googleMap.getUiSettings().setCompassEnabled(AppSettings.isMapRotationEnabled());
        googleMap.getUiSettings().setRotateGesturesEnabled(AppSettings.isMapRotationEnabled());
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Returning true consumes the click, so this code shows the stop name and centres the
        // camera itself.
        googleMap.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return true;
        });

        // Must run before addStopMarkers, which reads the icon fields.
        loadMarkerIcons();

        // The camera fits the solid lines of every leg plus points A and B.
        List<LatLng> positions = drawRouteSegment(googleMap, 0).getPoints();
        if (route.hasSecondRoute()) {
            positions.addAll(drawRouteSegment(googleMap, 1).getPoints());
        }
        positions.add(positionA);
        positions.add(positionB);
        googleMap.moveCamera(buildBounds(positions));

        // A and B icons come from IconFactory colour indexes 1 and 2 with letters from string
        // resources.
        IconFactory iconFactory = new IconFactory(CityBusApplication.getInstance());
        iconFactory.setColorIndex(1);
        BitmapDescriptor markerA = BitmapDescriptorFactory.fromBitmap(iconFactory.createIcon(getString(R.string.search_marker_name_a)));
        iconFactory.setColorIndex(2);
        BitmapDescriptor markerB = BitmapDescriptorFactory.fromBitmap(iconFactory.createIcon(getString(R.string.search_marker_name_b)));

        // Add marker to map
        googleMap.addPolyline(buildPolyline(positionA, route.getFirstBoardStop().getPosition(), R.color.markerColor1));
        googleMap.addMarker(new MarkerOptions()
            .position(positionA).anchor(.5f, .5f)
            .zIndex(3f).icon(markerA));

        // Point B is joined to the last alighting stop: the second leg's if there is one, else the
        // first leg's.
        Stop stop = route.hasSecondRoute() ? route.getSecondAlightStop() : route.getFirstAlightStop();
        googleMap.addPolyline(buildPolyline(positionB, stop.getPosition(), R.color.markerColor2));
        googleMap.addMarker(new MarkerOptions()
            .position(positionB).anchor(.5f, .5f)
            .zIndex(3f).icon(markerB));

        // A connector in markerColor3 joins the transfer stops only when the legs change at two
        // different stops.
        if (route.hasSecondRoute() && !route.getFirstAlightStop().equals(route.getSecondBoardStop())) {
            googleMap.addPolyline(buildPolyline(
                route.getFirstAlightStop().getPosition(),
                route.getSecondBoardStop().getPosition(),
                R.color.markerColor3
            ));
        }

        // Computed once and passed to both calls; the first leg skips these stops and the second
        // leg draws them.
        List<Long> commonStops = findCommonStops();
        addStopMarkers(googleMap, 0, commonStops);
        if (route.hasSecondRoute())
            addStopMarkers(googleMap, 1, commonStops);
    }

    @Override
    public void onClick(View v) {
        // Only the positive button dismisses the dialog; other views are ignored.
        switch (v.getId()) {
            case android.R.id.button1:
                dismiss();
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold these three Parcelable entries; points A and B are kept as
        // LatLng.
        route = getArguments().getParcelable("route_found");
        positionA = getArguments().getParcelable("position_a");
        positionB = getArguments().getParcelable("position_b");

        displayScale = MapUtils.getDisplayDensity(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onDestroyView() {
        // The icons are dropped together with the view and rebuilt by loadMarkerIcons in the next
        // onMapReady().
        markerAlt = null;
        markerTransfer = null;
        markerDefault = null;
        markerFaded = null;
        markerFadedEnd = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume replaces the map in map_container with a new one, and its onMapReady redraws
        // everything from scratch.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        getChildFragmentManager().beginTransaction()
            .replace(R.id.map_container, mapFragment, "routes_map_dialog_map").commit();
        mapFragment.getMapAsync(this);
    }
}
