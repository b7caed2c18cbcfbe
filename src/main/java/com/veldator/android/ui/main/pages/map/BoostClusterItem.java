/*
 * A cluster item that pairs a user's position with the boost it belongs to, for the boost
 * renderer.
 */
package com.veldator.android.ui.main.pages.map;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

class BoostClusterItem extends BaseClusterItem {

    final Boost boost;

    BoostClusterItem(User user, Coord coord, Boost boost) {

        super(user, coord);

        this.boost = boost;
    }

}
