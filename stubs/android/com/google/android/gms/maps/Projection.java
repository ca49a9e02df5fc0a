// Stand-in for the Google Maps SDK's Projection: a snapshot of the camera and the map view's size,
// with Web Mercator maths on 256 dp tiles (tilt is not modelled).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Offers only getVisibleRegion; the SDK's Projection also maps between screen points and LatLng
 * with toScreenLocation and fromScreenLocation.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    /** Pixels per world width (the world is 1 × 1 in x and y). */
    private final double scale;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.scale = worldSize(camera.zoom, density);
    }

    /** The nearest corners are the bottom ones; the bounds are the smallest that hold all four. */
    public VisibleRegion getVisibleRegion() {
        double[] nearLeft = toWorld(0, height);
        double[] nearRight = toWorld(width, height);
        double[] farLeft = toWorld(0, 0);
        double[] farRight = toWorld(width, 0);
        double minX = Math.min(Math.min(nearLeft[0], nearRight[0]), Math.min(farLeft[0], farRight[0]));
        double maxX = Math.max(Math.max(nearLeft[0], nearRight[0]), Math.max(farLeft[0], farRight[0]));
        double minY = Math.min(Math.min(nearLeft[1], nearRight[1]), Math.min(farLeft[1], farRight[1]));
        double maxY = Math.max(Math.max(nearLeft[1], nearRight[1]), Math.max(farLeft[1], farRight[1]));
        boolean wholeWorld = maxX - minX >= 1;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(latitude(maxY), wholeWorld ? -180 : longitude(minX)),
                new LatLng(latitude(minY), wholeWorld ? 179.999999 : longitude(maxX)));
        return new VisibleRegion(toLatLng(nearLeft), toLatLng(nearRight), toLatLng(farLeft), toLatLng(farRight), bounds);
    }

    /** A point of the view in pixels, turned by the bearing about the camera target. */
    private double[] toWorld(double screenX, double screenY) {
        double dx = screenX - (padding[0] + (width - padding[0] - padding[2]) / 2.0);
        double dy = screenY - (padding[1] + (height - padding[1] - padding[3]) / 2.0);
        double angle = Math.toRadians(camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new double[] {x(camera.target.longitude) + rx / scale, y(camera.target.latitude) + ry / scale};
    }

    private static LatLng toLatLng(double[] world) {
        return new LatLng(latitude(world[1]), longitude(world[0]));
    }

    static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double clamped = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
    }
}
