/*
 * Immutable event that bundles a Boost, a User and a Coord; the constructor takes boost, then
 * user, then coord.
 */
package com.veldator.android.event;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BoostAppearEvent {
    final public Boost boost;
    final public User user;
    final public Coord coord;

    public BoostAppearEvent(Boost boost, User user, Coord coord) {
        this.boost = boost;
        this.user = user;
        this.coord = coord;
    }
}
