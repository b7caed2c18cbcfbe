// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps; see GoogleMap): a
// circle the stand-in map keeps in memory and draws. Calls on a removed circle change nothing.
package com.google.android.gms.maps.model;

public final class Circle {
    private final MapOverlays overlays;
    LatLng center;
    final double radius;
    int fillColor;
    final int strokeColor;
    final float zIndex;
    private boolean removed;

    Circle(MapOverlays overlays, CircleOptions options) {
        this.overlays = overlays;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.zIndex = options.getZIndex();
    }

    public void setCenter(LatLng center) {
        if (center == null) throw new NullPointerException("center must not be null.");
        if (removed) return;
        this.center = center;
        overlays.changed();
    }

    public void setFillColor(int color) {
        if (removed) return;
        this.fillColor = color;
        overlays.changed();
    }

    public void remove() {
        if (removed) return;
        removed = true;
        overlays.remove(this);
    }
}
