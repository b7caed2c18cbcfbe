// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps; see GoogleMap). The
// stand-in map draws no buttons or compass; of these settings only the gestures change what it
// does: with gestures off a drag no longer pans the map (taps still work).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    boolean gesturesEnabled() {
        return gesturesEnabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + myLocationButtonEnabled + ", compass=" + compassEnabled
                + ", mapToolbar=" + mapToolbarEnabled + ", gestures=" + gesturesEnabled + "}";
    }
}
