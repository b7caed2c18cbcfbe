/*
 * Immutable event that wraps a single Android Location.
 */
package com.veldator.android.event;

import android.location.Location;

public class LocationFetchedEvent {

    final public Location location;

    public LocationFetchedEvent(Location location) {
        this.location = location;
    }
}
