// Stand-in for com.google.android.gms.maps.LocationSource (play-services-maps; see GoogleMap): the
// source of the my-location layer's fixes. The map activates it while the layer is on.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
