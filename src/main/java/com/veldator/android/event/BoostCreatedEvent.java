/*
 * Immutable event for a newly created Boost; unlike BoostAppearEvent, its constructor takes user
 * first, then boost, then coord.
 */
package com.veldator.android.event;

import com.veldator.android.model.Boost;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BoostCreatedEvent {

    final public Boost boost;
    final public User user;
    final public Coord coord;

    public BoostCreatedEvent(User user, Boost boost, Coord coord) {
        this.user = user;
        this.boost = boost;
        this.coord = coord;
    }
}
