// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines, circles, the camera,
// the settings and the listeners so that what the code did can be read back; draws nothing.
// A camera change is applied at once; the move and idle listeners hear of it from the main looper.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Collection<Marker> markers = new LinkedHashSet<>();
    private final Collection<Polyline> polylines = new LinkedHashSet<>();
    private final Collection<Circle> circles = new LinkedHashSet<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2;
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private final int[] padding = new int[4];
    private boolean cameraNoticePending;

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)), next.tilt, next.bearing);
        if (!cameraNoticePending) {
            cameraNoticePending = true;
            handler.post(() -> {
                cameraNoticePending = false;
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            });
        }
    }

    /** No animation: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** As in the SDK, turning it on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        // The setting is not kept and no location layer appears; only the SDK's permission check
        // is matched.
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, getWidth(), getHeight(), padding.clone(), getDensity());
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * Kept but never called, as no info window can be tapped here; the SDK calls it when an info
     * window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    /**
     * Kept but never asked for a view, unlike the SDK, which builds info windows with it.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // Always true and the style is ignored; the SDK parses it and gives false when it finds
        // problems.
        return true;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }

    // Not in the SDK: what tests read back and the taps they make.

    /** Not in the SDK: a copy of the markers on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Not in the SDK: a copy of the polylines on the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Not in the SDK: a copy of the circles on the map. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Not in the SDK: left, top, right and bottom padding. */
    public int[] getPadding() {
        return padding.clone();
    }

    /** Not in the SDK: a tap on the map at the point. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /**
     * Not in the SDK: a tap on the marker. Unless the listener consumes it, the map does what the
     * SDK does: it opens the marker's info window if it has a title and centres the camera on it.
     */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        if (marker.getTitle() != null) {
            marker.showInfoWindow();
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Not in the SDK: a long press on a draggable marker that drags it to the point. */
    public void performMarkerDrag(Marker marker, LatLng point) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(point);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        // The listener hears a single onMarkerDrag between start and end, where a real drag gives
        // one per move.
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
