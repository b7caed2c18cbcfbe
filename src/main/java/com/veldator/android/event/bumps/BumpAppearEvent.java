/*
 * Immutable holder of a bump, its user and a coordinate array, all set once in the constructor.
 */
package com.veldator.android.event.bumps;

import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.User;

public class BumpAppearEvent {
    public final Bump bump;
    public final User user;
    public final Coord[] coords;

    public BumpAppearEvent(Bump bump, User user, Coord[] coords) {
        this.bump = bump;
        this.user = user;
        this.coords = coords;
    }
}
