/*
 * Wraps a user and a changeable coordinate as an item for the maps clustering library. Its
 * position comes from that coordinate, and it has no title or snippet; the boost and bump items
 * extend it.
 */
package com.veldator.android.ui.main.pages.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BaseClusterItem implements ClusterItem {

    final User user;
    private Coord coord;

    BaseClusterItem(User user, Coord coord) {

        this.user = user;
        this.coord = coord;
    }

    void setCoord(Coord coord) {

        this.coord = coord;
    }

    @Override
    public LatLng getPosition() {

        // A new LatLng is built from the current coordinate on each call, so a coordinate set
        // through setCoord shows up on the next read.
        return new LatLng(coord.lat, coord.lon);
    }

    @Override
    public String getTitle() {

        return null;
    }

    @Override
    public String getSnippet() {

        return null;
    }

}
