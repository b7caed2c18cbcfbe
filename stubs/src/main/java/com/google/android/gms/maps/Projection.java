// Stand-in for com.google.android.gms.maps.Projection (play-services-maps; see GoogleMap): a
// snapshot of the camera and the view's size, mapping between the ground and the view with the
// Web Mercator projection. The world is 256 dp wide at zoom 0 and doubles with each zoom level;
// the camera target is the centre of the view. Safe to use from any thread.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = worldX(camera.target, worldSize);
        this.centerY = worldY(camera.target, worldSize);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(LatLng latLng, double worldSize) {
        return (latLng.longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(LatLng latLng, double worldSize) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    static LatLng fromWorld(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location, worldSize) - centerX;
        // The shorter way round the world.
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = worldY(location, worldSize) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    LatLng fromScreen(double x, double y) {
        return fromWorld(centerX + x - width / 2.0, centerY + y - height / 2.0, worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, height);
        LatLng northeast = fromScreen(width, 0);
        if (width >= worldSize) {
            // The view shows the whole world's width.
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
