// Stand-in for the Google Maps SDK's CameraUpdateFactory: each update computes the new camera
// from the map's current one and its view size (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> withZoom(map.getCameraPosition(), map.getCameraPosition().zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(map -> withZoom(map.getCameraPosition(), map.getCameraPosition().zoom - 1));
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate(map -> camera);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(target).zoom(zoom).build());
    }

    /** Fits the bounds into the map view less its padding; the view must have been laid out. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            if (map.getWidth() == 0 || map.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            int[] mapPadding = map.getPadding();
            return fit(map, bounds, map.getWidth() - mapPadding[0] - mapPadding[2],
                    map.getHeight() - mapPadding[1] - mapPadding[3], padding);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition withZoom(CameraPosition camera, float zoom) {
        return CameraPosition.builder(camera).zoom(zoom).build();
    }

    /** The largest zoom at which the bounds fit into width × height pixels less padding on each side, north up. */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / Projection.worldSize(0, map.getDensity()) / (east - west)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / Projection.worldSize(0, map.getDensity()) / (south - north)) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
    }
}
