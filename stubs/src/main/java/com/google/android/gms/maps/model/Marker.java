// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps; see GoogleMap): a
// marker the stand-in map keeps in memory and draws. Calls on a removed marker change nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MapOverlays overlays;
    private final long order;
    private LatLng position;
    private BitmapDescriptor icon;
    private float zIndex;
    private final float anchorU;
    private final float anchorV;
    /**
     * Title and snippet are fixed when the marker is made: this stub has no setTitle or
     * setSnippet, which the library's Marker has.
     */
    private final String title;
    private final String snippet;
    private Object tag;
    private boolean removed;

    Marker(MapOverlays overlays, long order, MarkerOptions options) {
        this.overlays = overlays;
        this.order = order;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.zIndex = options.getZIndex();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        if (removed) return;
        position = latlng;
        overlays.changed();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        if (removed) return;
        icon = iconDescriptor;
        overlays.changed();
    }

    public void setZIndex(float zIndex) {
        if (removed) return;
        this.zIndex = zIndex;
        overlays.changed();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        if (removed) return;
        overlays.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (removed) return;
        overlays.hideInfoWindow(this);
    }

    public void remove() {
        if (removed) return;
        removed = true;
        overlays.remove(this);
    }

    long order() {
        return order;
    }

    float zIndex() {
        return zIndex;
    }

    BitmapDescriptor icon() {
        return icon;
    }

    float anchorU() {
        return anchorU;
    }

    float anchorV() {
        return anchorV;
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", z=" + zIndex + (removed ? ", removed" : "") + "}";
    }
}
