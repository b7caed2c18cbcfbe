// Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps; see
// GoogleMap): how a circle is made; the radius is in metres on the ground. By default the stroke
// is black and the fill transparent.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.BLACK;
    private float zIndex;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    LatLng getCenter() {
        return center;
    }

    double getRadius() {
        return radius;
    }

    int getFillColor() {
        return fillColor;
    }

    int getStrokeColor() {
        return strokeColor;
    }

    float getZIndex() {
        return zIndex;
    }
}
