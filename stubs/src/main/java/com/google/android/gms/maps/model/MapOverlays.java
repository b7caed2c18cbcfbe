// Part of the stand-in for the Google Maps Android API (play-services-maps; see GoogleMap), with
// no counterpart in the real library: the markers and circles of one stand-in map, kept in memory,
// drawn on the map view and hit-tested for taps. Markers are drawn above circles, each kind in
// zIndex order (later added on top among equals); the marker whose info window is shown is tracked
// here.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MapOverlays {

    public interface Host {
        /** Something drawn changed. */
        void onOverlaysChanged();

        /** The marker whose info window shows now, or null for none. */
        void onInfoWindowChanged(Marker marker);
    }

    private static final double METRES_PER_DEGREE_LATITUDE = 111320.0;

    private final Host host;
    private final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Marker infoWindowMarker;
    private long nextOrder;

    public MapOverlays(Host host, float density) {
        this.host = host;
        this.density = density;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(this, nextOrder++, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        if (options.getCenter() == null) {
            throw new NullPointerException("center must not be null.");
        }
        Circle circle = new Circle(this, options);
        circles.add(circle);
        changed();
        return circle;
    }

    /** Removes every marker and circle, as their remove() does. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        for (Circle circle : new ArrayList<>(circles)) circle.remove();
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public void hideInfoWindow() {
        if (infoWindowMarker != null) hideInfoWindow(infoWindowMarker);
    }

    /**
     * A style is a JSON array of objects each with a "stylers" array; anything else is refused.
     */
    public static boolean isValidStyle(MapStyleOptions style) {
        if (style == null) return true;
        try {
            JSONArray array = new JSONArray(style.json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.getJSONObject(i);
                rule.getJSONArray("stylers");
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void draw(Canvas canvas, Projection projection) {
        List<Circle> sortedCircles = new ArrayList<>(circles);
        Collections.sort(sortedCircles, new Comparator<Circle>() {
            @Override
            public int compare(Circle a, Circle b) {
                return Float.compare(a.zIndex, b.zIndex);
            }
        });
        for (Circle circle : sortedCircles) {
            Point center = projection.toScreenLocation(circle.center);
            Point north = projection.toScreenLocation(new LatLng(
                    circle.center.latitude + circle.radius / METRES_PER_DEGREE_LATITUDE, circle.center.longitude));
            float radius = (float) Math.hypot(north.x - center.x, north.y - center.y);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.fillColor);
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
            paint.setColor(circle.strokeColor);
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markersBottomUp()) {
            RectF bounds = markerBounds(projection, marker);
            BitmapDescriptor icon = marker.icon();
            if (icon != null) {
                canvas.drawBitmap(icon.bitmap, null, bounds, paint);
            } else {
                // The default marker: a red dot.
                paint.setColor(Color.rgb(234, 67, 53));
                canvas.drawOval(bounds, paint);
            }
        }
    }

    /**
     * The topmost marker whose icon covers the point, or null.
     */
    public Marker markerAt(Projection projection, float x, float y) {
        List<Marker> sorted = markersBottomUp();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            if (markerBounds(projection, marker).contains(x, y)) return marker;
        }
        return null;
    }

    /**
     * Where the marker's icon lies on the view.
     */
    public RectF markerBounds(Projection projection, Marker marker) {
        Point point = projection.toScreenLocation(marker.getPosition());
        float width;
        float height;
        BitmapDescriptor icon = marker.icon();
        if (icon != null) {
            width = icon.bitmap.getWidth();
            height = icon.bitmap.getHeight();
        } else {
            width = height = 20 * density;
        }
        float left = point.x - marker.anchorU() * width;
        float top = point.y - marker.anchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    private List<Marker> markersBottomUp() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                int byZ = Float.compare(a.zIndex(), b.zIndex());
                return byZ != 0 ? byZ : Long.compare(a.order(), b.order());
            }
        });
        return sorted;
    }

    void changed() {
        host.onOverlaysChanged();
    }

    void remove(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            host.onInfoWindowChanged(null);
        }
        changed();
    }

    void remove(Circle circle) {
        circles.remove(circle);
        changed();
    }

    void showInfoWindow(Marker marker) {
        // One info window at a time; showing it again renders it again.
        infoWindowMarker = marker;
        host.onInfoWindowChanged(marker);
        changed();
    }

    void hideInfoWindow(Marker marker) {
        if (infoWindowMarker != marker) return;
        infoWindowMarker = null;
        host.onInfoWindowChanged(null);
        changed();
    }
}
